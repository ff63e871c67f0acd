package com.melbevan.ipp.applet.models;

import java.io.File;

/**
 * This class models a log file on the client device.  It contains the log file name,
 * as well as a flag indicating whether or not the log file has been selected for upload
 * and the upload status for the log file.
 **/
 public class LogFile
 {
	private String sLogFileName;
	private String sLogFilePath;
	/**
	 * Captured when the object is built and never updated, even if the file changes on disk later.
	 */
	private long lLogFileLength;
	private File oLogFileRoot;
	private boolean bLogFileSelectedForUpload;
	/**
	 * The constructor starts this at NotUploaded. setSLogFileStatus stores any string, null
	 * included, without checking it against the constants.
	 */
	private String sLogFileStatus;
	
	/**
	* Constants used with the sLogFileStatus property.
	*/
	public static final String LOGFILE_STATUS_NOT_UPLOADED			= "NotUploaded";
	public static final String LOGFILE_STATUS_NOT_UPLOADED_MAX_LENGTH_EXCEEDED = "NotUploadedMaxLengthExceeded";
	public static final String LOGFILE_STATUS_NOT_UPLOADED_MAX_FILES_EXCEEDED = "NotUploadedMaxFilesExceeded";
	/**
	 * Same text as MGMEvent.MGM_EVENT_UPLOAD_SUCCESSFUL, so the two cannot be told apart by value
	 * alone.
	 */
	public static final String LOGFILE_STATUS_UPLOAD_SUCCESSFUL		= "UploadSuccessful";
	public static final String LOGFILE_STATUS_UPLOAD_SUCCESSFUL_DELETED = "UploadSuccessfulDeleted";
	public static final String LOGFILE_STATUS_UPLOAD_SUCCESSFUL_NOT_DELETED	= "UploadSuccessfulNotDeleted";
	/**
	 * Same text as MGMEvent.MGM_EVENT_UPLOAD_FAILED.
	 */
	public static final String LOGFILE_STATUS_UPLOAD_FAILED			= "UploadFailed";
	
	/**
	 * Constructor
	 */
	public LogFile(String sLogFileName, String sLogFilePath, long lLogFileLength, File oLogFileRoot)
	{
		// Name and path are stored as given, and no file lookup happens here.
		this.sLogFileName = sLogFileName;
		this.sLogFilePath = sLogFilePath;
		this.lLogFileLength = lLogFileLength;
		this.oLogFileRoot = oLogFileRoot;

		// A new log file starts unselected with status NotUploaded. The same reset methods restore
		// that state later.
		resetBLogFileSelectedForUpload();
		resetSLogFileStatus();
	}
	
	/**
	 * This method gets the log file name.
	 * @return	String containing the log file name.
	 */
	public String getSLogFileName()
	{
		return sLogFileName;
	}
	
	/**
	 * This method gets the log file path.
	 * @return	String containing the log file path.
	 */
	public String getSLogFilePath()
	{
		return sLogFilePath;
	}

	/**
	 * This method gets the log file length.
	 * @return	long containing the log file length.
	 */
	public long getLLogFileLength()
	{
		return lLogFileLength;
	}
	
	/**
	 * This method gets the log file root.
	 * @return	File containing the log file root.
	 */
	public File getOLogFileRoot()
	{
		return oLogFileRoot;
	}
	
	/**
	 * This method gets an indication that the log file has been selected for upload.
	 * @return	boolean indicating whether or not the log file has been selected for upload.
	 */
	public boolean getBLogFileSelectedForUpload()
	{
		return bLogFileSelectedForUpload;
	}	
	
	/**
	 * This method sets an indication that the log file has been selected for upload.
	 * @param bLogFileSelectedForUpload	indicating whether or not the log file has been selected for upload.
	 */
	public void setBLogFileSelectedForUpload(boolean bLogFileSelectedForUpload)
	{
		this.bLogFileSelectedForUpload = bLogFileSelectedForUpload;
	}
	
	/**
	 * This method resets an indication that the log file has been selected for upload.
	 */
	public void resetBLogFileSelectedForUpload()
	{
		this.bLogFileSelectedForUpload = false;
	}
	
	/**
	 * This method gets the log file upload status.
	 * @return	String containing the log file upload status.
	 */
	public String getSLogFileStatus()
	{
		return sLogFileStatus;
	}
	
	/**
	 * This method sets the log file upload status.
	 * @param	sLogFileStatus		log file upload status.
	 */
	public void setSLogFileStatus(String sLogFileStatus)
	{
		this.sLogFileStatus = sLogFileStatus;
	}
	
	/**
	 * This method resets the log file upload status.
	 */
	public void resetSLogFileStatus()
	{
		this.sLogFileStatus = LOGFILE_STATUS_NOT_UPLOADED;
	}
}
