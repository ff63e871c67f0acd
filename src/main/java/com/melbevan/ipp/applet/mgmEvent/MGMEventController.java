package com.melbevan.ipp.applet.mgmEvent;

import javax.swing.event.EventListenerList;

/**
* This class represents an EventController for the MGMEvent class.
*
* This class also represents a listener list of interested MGMEventListeners.  
* Methods are provided to add or remove listeners to/from this list, and to
* notify all registered listeners of an MGMEvent.
**/
public class MGMEventController
{
	/**
	 * EventListenerList keeps listeners as a flat array of class/listener pairs, and fireMGMEvent
	 * depends on that layout.
	 */
	protected EventListenerList oEventListenerList = new EventListenerList();

	/**
	* Constructor.
	*/
	public MGMEventController()
	{
	}
	
	/**
	* This method adds an MGMEventListener to the listener list.
	*
	* @param	oMGMEventListener		MGMEventListener to add.
	*/
	synchronized public void addMGMEventListener(MGMEventListener oMGMEventListener)
	{
		// Add, remove and fire all use MGMEventListener.class, because fireMGMEvent compares by
		// identity. EventListenerList ignores a null listener.
		oEventListenerList.add(MGMEventListener.class, oMGMEventListener);
	}
	
	/**
	* This method removes an MGMEventListener from the listener list.
	*
	* @param	oMGMEventListener		MGMEventListener to remove.
	*/
	synchronized public void removeMGMEventListener(MGMEventListener oMGMEventListener)
	{
		oEventListenerList.remove(MGMEventListener.class, oMGMEventListener);
	}
	
	/**
	* This method checks for any active event listeners and if there are any, notifies
	* all of them of the occurrence of an MGMEvent.
	*
	* @param	oMGMEvent		MGMEvent to fire.
	*/
	synchronized public void fireMGMEvent(MGMEvent oMGMEvent)
	{
		// EventListenerList builds a new array on every add or remove, so this array does not
		// change while the loop runs.
		Object[] oListeners = oEventListenerList.getListenerList();
		// Step of 2: even slots hold the listener class and odd slots hold the listener.
		for (int i = 0; i < oListeners.length; i+=2)
		{
		    // Only entries registered under MGMEventListener are notified. A listener that
		    // throws ends the loop, and later listeners are not called.
		    if (oListeners[i] == MGMEventListener.class)
		    {
		    	((MGMEventListener)oListeners[i+1]).MGMEventOccurred(oMGMEvent);
		    }
		}
	}
}
