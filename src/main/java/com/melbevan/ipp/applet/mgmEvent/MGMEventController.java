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

	//Listener class, resolved by name on first use.
	static Class mgmEventListenerClass;
	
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
	    try
	    {
			// The listener Class is looked up once and cached in a static field. Add, remove and
			// fire must all use the same Class object because fireMGMEvent compares by identity.
			// EventListenerList ignores a null listener.
			oEventListenerList.add((mgmEventListenerClass == null) 
					? (mgmEventListenerClass = Class.forName("com.melbevan.ipp.applet.mgmEvent.MGMEventListener")) 
					: mgmEventListenerClass,
					oMGMEventListener);
	    }
	    catch (ClassNotFoundException ex)
	    {
	    	// A missing listener class becomes an unchecked Error, so callers need no throws
	    	// clause.
	    	throw new NoClassDefFoundError(ex.getMessage());
	    }
	}
	
	/**
	* This method removes an MGMEventListener from the listener list.
	*
	* @param	oMGMEventListener		MGMEventListener to remove.
	*/
	synchronized public void removeMGMEventListener(MGMEventListener oMGMEventListener)
	{
	    try
	    {
			oEventListenerList.remove((mgmEventListenerClass == null) 
					? (mgmEventListenerClass = Class.forName("com.melbevan.ipp.applet.mgmEvent.MGMEventListener")) 
					: mgmEventListenerClass,
					oMGMEventListener);
	    }
	    catch (ClassNotFoundException ex)
	    {
	    	throw new NoClassDefFoundError(ex.getMessage());
	    }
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
		    try
		    {
			    // Only entries registered under MGMEventListener are notified. A listener that
			    // throws ends the loop, and later listeners are not called.
			    if (oListeners[i] == ((mgmEventListenerClass == null) 
						? (mgmEventListenerClass = Class.forName("com.melbevan.ipp.applet.mgmEvent.MGMEventListener")) 
						: mgmEventListenerClass))
	            {
			    	((MGMEventListener)oListeners[i+1]).MGMEventOccurred(oMGMEvent);
	            }
		    }
		    catch (ClassNotFoundException ex)
		    {
		    	throw new NoClassDefFoundError(ex.getMessage());
		    }
		}
	}
}
