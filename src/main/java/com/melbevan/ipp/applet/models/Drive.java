package com.melbevan.ipp.applet.models;

import java.io.File;

/**
 * This class models the drives installed on the client device.  The following data
 * is captured for each drive:
 * 
 * sDriveName - name of the drive  
 * 
 * sDriveStatus - status of the drive.
 * 
 * bNewDrive - indicates whether the drive is newly-added in the current refresh.
 * Compares current drive list with the prior drive list.  Drives are flagged as new on 
 * application startup.
 * 
 * bSyncFootprint - indicates whether the drive contains the sync footprint directory.
 * 
 * oDriveRoot - root of the drive to be used for browsing and file transfer.
 * 
 * sDriveDescription - description of the drive for the user's benefit.
 **/ 
 public class Drive
 {
	/**
	 * Set from File.toString() of the root. DriveModel matches this exact string across refreshes
	 * to decide bNewDrive.
	 */
	private String sDriveName;
	/**
	 * For a root that exists, the characters < > " ' & have been replaced by spaces. Otherwise
	 * this is the raw path.
	 */
	private String sDriveDescription;
	/**
	 * DriveModel only assigns notReadable, notWritable or ok.
	 */
	private String sDriveStatus;
	/**
	 * True for every drive after the first refresh, because there is no earlier name list to match
	 * against.
	 */
	private boolean bNewDrive;
	private boolean bSyncFootprint;
	private File oDriveRoot;

	/**
	* Constants used with the SDriveStatus property.
	*/
	public static final String DRIVE_STATUS_NOT_READABLE		= "notReadable";
	public static final String DRIVE_STATUS_NOT_WRITABLE		= "notWritable";
	public static final String DRIVE_STATUS_INSUFFICIENT_SPACE	= "insufficientSpace";
	public static final String DRIVE_STATUS_OK					= "ok";
	
	/**
	 * Constructor
	 */
	public Drive(String sDriveName, String sDriveDescription, String sDriveStatus, boolean bNewDrive, boolean bSyncFootprint,  File oDriveRoot)
	{
		// There are no setters, so a Drive is fixed once built. A refresh replaces Drive objects
		// rather than updating them.
		this.sDriveName = sDriveName;
		this.sDriveDescription = sDriveDescription;
		this.sDriveStatus = sDriveStatus;
		this.bNewDrive = bNewDrive;
		this.bSyncFootprint = bSyncFootprint;
		this.oDriveRoot = oDriveRoot;
	}
	
	/**
	 * This method gets the drive name.
	 * @return	String containing the drive name.
	 */
	public String getSDriveName()
	{
		return sDriveName;
	}
	
	/**
	 * This method gets the drive description.
	 * @return	String containing the drive description.
	 */
	public String getSDriveDescription()
	{
		return sDriveDescription;
	}
	
	/**
	 * This method gets the drive status.
	 * @return	String containing the drive status.
	 */
	public String getSDriveStatus()
	{
		return sDriveStatus;
	}
	
	/**
	 * This method indicates whether the drive was newly-added in the current refresh.
	 * @return	boolean indicating whether or not the drive is a new drive.
	 */
	public boolean getBNewDrive()
	{
		return bNewDrive;
	}
	
	/**
	 * This method gets an indication that the drive contains a sync footprint.
	 * @return	boolean indicating whether or not the drive contains a sync footprint.
	 */
	public boolean getBSyncFootprint()
	{
		return bSyncFootprint;
	}	
	
	/**
	 * This method gets the drive root for browsing and upload/download activities.
	 * @return	File containing the drive root.
	 */
	public File getODriveRoot()
	{
		return oDriveRoot;
	}
}
