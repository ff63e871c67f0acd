package com.melbevan.ipp.applet.mgmEvent;

import java.util.EventObject;

/**
* This class models a Manage My Media event.
**/
public class MGMEvent extends EventObject
{
	/**
	 * Not checked against the constants below; any string, including null, is stored as given.
	 */
	private String sMGMEventName;
	/**
	 * InstallModel passes the caught exception here on a failed download and null on success.
	 */
	private Object oMGMEventParm;

	/**
	* Constants used with the sMGMEventName property to indicate all of the
	* possible UI events that have occurred.  The public constants are exposed 
	* to MGMEventListeners to identify the event that has occurred.
	*/
    public static final String MGM_EVENT_DOWNLOAD_SUCCESSFUL		= "DownloadSuccessful";
    public static final String MGM_EVENT_DOWNLOAD_FAILED			= "DownloadFailed";
    public static final String MGM_EVENT_UPLOAD_SUCCESSFUL			= "UploadSuccessful";
    public static final String MGM_EVENT_UPLOAD_FAILED				= "UploadFailed";
    
	/**
	* This constructor creates an instance of this class.
	* 
	* @param	oSource						object generating the event.
	* @param	sMGMEventName				indicates the Manage My Media event that has occurred; this can be one of the following:
	*									MGM_EVENT_DOWNLOAD_SUCCESSFUL, MGM_EVENT_DOWNLOAD_FAILED,
	*									MGM_EVENT_UPLOAD_SUCCESSFUL, MGM_EVENT_UPLOAD_FAILED
	* @param	oMGMEventParm				optional object (which may be null) identifying
	*									the Manage My Media event parameters.
	*/
	public MGMEvent(Object oSource, String sMGMEventName, Object oMGMEventParm)
	{
		// EventObject throws IllegalArgumentException for a null source, so every event needs a
		// non-null oSource.
		super(oSource);
		this.sMGMEventName = sMGMEventName;
	    this.oMGMEventParm = oMGMEventParm;
	}

    /**
	* This method returns the sMGMEventName property.
	* 
	* @return	String	the sMGMEventName property.
	*/
    public String getSMGMEventName()
    {
    	return sMGMEventName;
    }
    	
    /**
	* This method returns the oMGMEventParm property.
	* 
	* @return	Object	the oMGMEventParm property.
	*/
    public Object getOMGMEventParm()
    {
    	return oMGMEventParm;
    }
}
