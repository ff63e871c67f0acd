package com.melbevan.ipp.applet.mgmEvent;

import java.util.EventListener;

/**
* This interface must be implemented by any class that is to be notified of 
* an MGMEvent.
**/
public interface MGMEventListener extends EventListener
{
	/**
	* This method is called when one of the possible MGMEvents has occurred.
	*
	* @param oMGMEvent		MGMEvent that has occurred.
	*/
	public void MGMEventOccurred(MGMEvent oMGMEvent);
}
