package com.melbevan.ipp.applet.models;

import com.melbevan.ipp.applet.mgmEvent.MGMEvent;
import com.melbevan.ipp.applet.mgmEvent.MGMEventController;
import com.melbevan.ipp.applet.utils.AppletUtils;
import com.melbevan.ipp.applet.utils.HTTPFileXferUtils;
import com.melbevan.ipp.applet.utils.MGMException;

import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

/**
*
* This class models the software install capability.  All of the information
* needed to perform the installation process is captured in class instance variables.  The run
* method downloads the install package, then the cached static files listed in the transfer
* manifest, and finally notifies the service of the transfer state.  On completion, it fires an
* MGMEvent indicating the final download status.
**/
public class InstallModel extends HTTPFileXferUtils implements Runnable
{	
	private File oInstallDirectory;					//Install Directory on the client.
	private String sCookies;						//Cookies for authentication.
	private Vector vInstallPackageValidCacheURLs;	//Vector of valid cache URLs.
	private URL oInstallPackageURL;					//Install Package URL.
	private String sInstallPackageDirectory;		//Location where the Install Packages are to be stored on the client.
	/**
	 * 0 means unset, and run() stops with a failure while this is 0. So 0 cannot be configured on
	 * purpose.
	 */
	private long lInstallPackageMaxDownloadSize = 0;		//Maximum size that the Install Package Download Manager should download.
	/**
	 * 0 means unset, as with the size above.
	 */
	private int iInstallPackageBufferSize = 0;		//Buffer size used for the Install Package transfer.
	private URL oTransferStateURL;					//Final destination for notification of successful transfer.
	private URL oStaticFileURL;//URL of the static (policies) file.
	private String sStaticFilePath;//The location to store the static file.
	private MGMEventController oMGMEventController;	//MGMEventController instance
	private AccessControlContext oAccessControlContext;	//Applet AccessControlContext object.

	/**
	 * volatile, so a thread polling isBInstallDone sees the value written by the worker thread.
	 */
	private volatile boolean bInstallDone = false;
	/**
	 * Written before bInstallDone is set to true. A thread that reads bInstallDone as true
	 * therefore also sees this value.
	 */
	private	Exception oInstallException = null;
	
	/**
	* This method downloads the files.
	*/
	public void run()
	{
		AppletUtils.debug("Method Entry: InstallModel.run");
		
		// Cleared on entry so that a value left from an earlier run cannot suppress this run's
		// completion event.
		bStopThread = false;
		String sInstallResult = MGMEvent.MGM_EVENT_DOWNLOAD_SUCCESSFUL;

		bInstallDone = false;
		oInstallException = null;
		// This overwrites any value from setLDownloadSizeBytes. While the run is in progress,
		// getIDownloadSizeKiloBytes reports 9999999999 / 1024 = 9765624.
		lDownloadSize = 9999999999L;//Set transfer size to be very large
		try
		{
			// These checks sit inside the try, so any Exception they raise becomes a
			// DownloadFailed result.
			AppletUtils.assertCondition(sCookies != null, "Must first call setSCookies()");
			AppletUtils.assertCondition(oInstallPackageURL != null, "Must first call setOInstallPackageURL()");
			AppletUtils.assertCondition(vInstallPackageValidCacheURLs != null, "Must first call setVInstallPackageValidCacheURLs()");
			AppletUtils.assertCondition(oInstallDirectory != null, "Must first call setOInstallDirectory()");
			AppletUtils.assertCondition(sInstallPackageDirectory != null, "Must first call setSInstallPackageDirectory()");
			AppletUtils.assertCondition(lInstallPackageMaxDownloadSize != 0, "Must first call setLInstallPackageMaxDownloadSize()");
			AppletUtils.assertCondition(iInstallPackageBufferSize != 0, "Must first call setIInstallPackageBufferSize");
			AppletUtils.assertCondition(oTransferStateURL != null, "Must first call setOTransferStateURL()");
			AppletUtils.assertCondition(oMGMEventController != null, "Must first call setOMGMEventController()");
			AppletUtils.assertCondition(oAccessControlContext != null, "Must first call setOAccessControlContext()");	
			
			//Download the install package.
			AccessController.doPrivileged(new PrivilegedExceptionAction()
					{
						public Object run() throws Exception
						{
							// The steps run in order, and any exception skips the rest. The
							// transfer state is sent only after the package and every cached file
							// have downloaded.
							downloadDynamicZipped(sCookies, oInstallPackageURL, oInstallDirectory, 
									sInstallPackageDirectory, lInstallPackageMaxDownloadSize, 
									iInstallPackageBufferSize);
							return null;
						}
					}, oAccessControlContext
					);
			
			//Get the Static file - policies
			//Get the URL from the Static File Manifest.
			if (sTransferManifest != null && sTransferManifest.length() > 0)
			{
				// With a null or empty manifest there are no static files, and the run goes
				// straight to the transfer-state update.
				TransferManifestModel oTransferManifestModel = new TransferManifestModel();
				oTransferManifestModel.setSTransferManifest(sTransferManifest);
				oTransferManifestModel.parseTransferManifest();
	
				for (int i = 0; i < oTransferManifestModel.getINbrTransferItems(); i++)
				{
					TransferItem oTransferItem = oTransferManifestModel.getOTransferItem(i);
					
					// Only items of type "CACHED" are downloaded, matched case-sensitively. Other
					// types are skipped.
					if (oTransferItem.getSXferType().equals(TransferItem.XFER_TYP_CACHED))
					{
						// Held in fields because the anonymous action can only read final locals.
						// Each CACHED item overwrites them, and a malformed URL fails the run.
						oStaticFileURL = new URL(oTransferItem.getSXferLocation());
						sStaticFilePath = oTransferItem.getSXferFile();//Get the filePath.
						
						//Download the Static file
						AccessController.doPrivileged(new PrivilegedExceptionAction()
								{
									public Object run() throws Exception
									{
										downloadStaticFile(oStaticFileURL, vInstallPackageValidCacheURLs, 
												oInstallDirectory, sStaticFilePath, sInstallPackageDirectory, 
												lInstallPackageMaxDownloadSize, iInstallPackageBufferSize);
										return null;
									}
								}, oAccessControlContext
								);
					}
				}
			}
			
			//Update software transfer state - upload a zero length message.
			AccessController.doPrivileged(new PrivilegedExceptionAction()
					{
						public Object run() throws Exception
						{
							updateSoftwareTransferState();
							return null;
						}
					}, oAccessControlContext
					);
		}
		catch (Exception oException)
		{
			if (oException instanceof PrivilegedActionException)
			{
				// doPrivileged wraps checked exceptions in PrivilegedActionException, while
				// runtime exceptions pass through unwrapped. Unwrapping here gives listeners and
				// getOInstallException the real cause.
				oException = ((PrivilegedActionException)oException).getException();
			}
			
			sInstallResult = MGMEvent.MGM_EVENT_DOWNLOAD_FAILED;
			oInstallException = oException;
		}
		finally
		{
			// When a stop was requested, no event fires and bInstallDone stays false. Listeners
			// run synchronously before bInstallDone turns true.
			if (bStopThread == false)
			{
				MGMEvent oMGMEvent = new MGMEvent(this, sInstallResult, oInstallException);
				// Without a controller the failure is still reported through bInstallDone and
				// getOInstallException.
				if (oMGMEventController != null)
				{
					oMGMEventController.fireMGMEvent(oMGMEvent);
				}
				bInstallDone = true;
			}
			
			// Cleared in every case so that the next run starts without a stop request.
			bStopThread = false;
		}

		AppletUtils.debug("Method Exit: InstallModel.run");
	}

	/**
	* This method sends a post transfer-state to the Remote Service.  It just sends a zero length
	* body to the service; this serves as acknowledgement that the install
	* packages were downloaded.
	* 
	* @throws Exception
	*/
	private void updateSoftwareTransferState() throws Exception
	{
		AppletUtils.debug("Method Entry: InstallModel.updateSoftwareTransferState");
		
		HttpURLConnection oHttpURLConnection = null;
		int iResponseCode = 0;
		String sResponseMessage = null;
		DataOutputStream oDataOutputStream = null;

		//Open the connection to the Service
		if (oTransferStateURL.getProtocol().equalsIgnoreCase("https"))
		{
			// An https URL yields an HttpsURLConnection, which is also an HttpURLConnection, so
			// both branches are handled the same way below.
			oHttpURLConnection = (HttpsURLConnection) oTransferStateURL.openConnection();
		}
		else
		{
			oHttpURLConnection = (HttpURLConnection) oTransferStateURL.openConnection();
		}
		oHttpURLConnection.setDoInput(true);
		// Requesting the output stream with doOutput set turns the request into a POST.
		oHttpURLConnection.setDoOutput(true);
		oHttpURLConnection.setUseCaches(false);
		oHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		//Add authentication tokens to Cookie field
		oHttpURLConnection.setRequestProperty("Cookie", sCookies);

		//Now send the zero-length transfer state to the remote service.
		oDataOutputStream = new DataOutputStream(oHttpURLConnection.getOutputStream());
		// Nothing is written. The request goes out with a zero-length body when the response code
		// is read.
		oDataOutputStream.flush();
		oDataOutputStream.close();

		//Get response code and message
		iResponseCode = oHttpURLConnection.getResponseCode();
		// getHeaderField returns null when the service sends no MGMError header.
		sResponseMessage = oHttpURLConnection.getHeaderField(STREAMER_HEADER_ATTRIBUTE_MGMERROR);
		// The answer has no body to read, so the connection is released here, on success and on 599.
		oHttpURLConnection.disconnect();
				
		//Print response code and message
		AppletUtils.debug("iResponseCode = " + iResponseCode);
		AppletUtils.debug("sResponseMessage = " + sResponseMessage);
		
		//A 599 response code reports a service error, carried in the MGMError header.
		if (iResponseCode == STREAMER_STATUS_CODE_USE_CASE_ERROR)
		{
			// Only 599 counts as failure. Any other status, such as 404 or 500, returns normally
			// and the run still succeeds.
			throw new MGMException(sResponseMessage);
		}
		
		AppletUtils.debug("Method Exit: InstallModel.updateSoftwareTransferState");
	}
	
	/**
	 * Method used to set the cookies which have been obtained from an earlier login.
	 * 
	 * @param sCookies String
	 */
	public void setSCookies(String sCookies)
	{
		this.sCookies = sCookies;
	}
	
	/**
	 * Method used to set the URL which points to the install packages.
	 * 
	 * @param oInstallPackageURL
	 */
	public void setOInstallPackageURL(URL oInstallPackageURL)
	{
		this.oInstallPackageURL = oInstallPackageURL;
	}
	
	/**
	 * Method used to set the valid cache URLs.
	 * 
	 * @param vInstallPackageValidCacheURLs
	 */
	public void setVInstallPackageValidCacheURLs(Vector vInstallPackageValidCacheURLs)
	{
		this.vInstallPackageValidCacheURLs = vInstallPackageValidCacheURLs;
	}
	
	/**
	 * Method used to set the location where the install packages will be stored.
	 * 
	 * @param sInstallPackageDirectory String
	 */
	public void setSInstallPackageDirectory(String sInstallPackageDirectory)
	{
		this.sInstallPackageDirectory = sInstallPackageDirectory;
	}
	
	/**
	 * Method used to get the maximum size of the install package download.
	 * 
	 * @return	long
	 */
	public long getLInstallPackageMaxDownloadSize()
	{
		return lInstallPackageMaxDownloadSize;
	}
	
	/**
	 * Method used to set the maximum size of the install package download.
	 */
	public void setLInstallPackageMaxDownloadSize(long lInstallPackageMaxDownloadSize)
	{
		this.lInstallPackageMaxDownloadSize = lInstallPackageMaxDownloadSize;
	}
	
	/**
	 * This method sets the Transfer State URL in this instance.
	 * 
	 * @param oTransferStateURL	URL for Transfer State notification.
	 */
	public void setOTransferStateURL(URL oTransferStateURL)
	{
		this.oTransferStateURL = oTransferStateURL;
	}
	

	/**
	 * This method sets the Install Directory in this instance.
	 *
	 * @param oInstallDirectory	Install Directory on the client.
	 */
	public void setOInstallDirectory(File oInstallDirectory)
	{
		this.oInstallDirectory = oInstallDirectory;
	}
	
	/**
	 * This method sets the Download Size in Bytes.  This is the estimated size of the download.
	 *
	 * @param lDownloadSize	lDownloadSize in bytes.
	 */
	public void setLDownloadSizeBytes(long lDownloadSize)
	{
		// run() overwrites this with 9999999999, so a value set before the run starts does not
		// survive it.
		this.lDownloadSize = lDownloadSize;		
	}

	/**
	 * This method returns lDownloadSize, the download size (in bytes).
	 *
	 * @return	lDownloadSize
	 */
	public long getLDownloadSizeBytes()
	{
		return lDownloadSize;
	}

	/**
	 * This method returns lDownloadSize, the download size (in kilo-bytes).
	 *
	 * @return	lDownloadSize (integer) in kilo-bytes.
	 */
	public int getIDownloadSizeKiloBytes()
	{
		// Integer division truncates, so 1535 bytes gives 1. A quotient above Integer.MAX_VALUE
		// wraps when narrowed to int.
		return (int) (lDownloadSize / 1024);
	}
	
	/**
	 * Method used to set the buffer size for each install package transfer.
	 * 
	 * @param iInstallPackageBufferSize int
	 */
	public void setIInstallPackageBufferSize(int iInstallPackageBufferSize)
	{
		this.iInstallPackageBufferSize = iInstallPackageBufferSize;
	}
	
	/**
	 * This method sets the MGMEventController instance in this instance.
	 * 
	 * @param oMGMEventController	MGMEventController instance.
	 */
	public void setOMGMEventController(MGMEventController oMGMEventController)
	{
		this.oMGMEventController = oMGMEventController;
	}
	
	/**
	 * This method sets the Applet AccessControlContext object in this instance.
	 * 
	 * @param oAccessControlContext	Applet AccessControlContext object.
	 */
	public void setOAccessControlContext(AccessControlContext oAccessControlContext)
	{
		this.oAccessControlContext = oAccessControlContext;
	}
	
	/**
	 * True only after a run that was not stopped has fired its event. It stays true until
	 * resetBInstallDone or the next run.
	 */
	public boolean isBInstallDone()
	{
		return bInstallDone;
	}
	
	public void resetBInstallDone()
	{
		bInstallDone = false;
	}
	
	/**
	 * Null after a successful run. Otherwise it holds the cause, already unwrapped from
	 * PrivilegedActionException.
	 */
	public Exception getOInstallException()
	{
		return oInstallException;
	}
}
