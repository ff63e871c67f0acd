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

/*
 * This class controls the installation of software.
 */
public class InstallModel extends HTTPFileXferUtils implements Runnable {

	/**
	 * Every field below must be set through its setter before run(). run() checks each one and
	 * reports a failed install instead of starting when one is missing.
	 */
	private URL oInstallPackageURL;
	private Vector vInstallPackageValidCacheURLs;
	private String sInstallPackageDirectory;
	private long lInstallPackageMaxDownloadSize = 0;
	private int iInstallPackageBufferSize = 0;
	private URL oTransferStateURL;
	private File oInstallDirectory;
	private URL oStaticFileURL;
	private String sStaticFilePath;
	private MGMEventController oMGMEventController;
	private AccessControlContext oAccessControlContext;
	/**
	 * Volatile so that a thread polling isBInstallDone() sees the value written by the install
	 * thread.
	 */
	private volatile boolean bInstallDone = false;
	private Exception oInstallException = null;
	
	public InstallModel() {
		super();
	}
	
	/*
	 * Runs the install; meant to be run on its own java.lang.Thread.
	 */
	public void run() {
		AppletUtils.debug("Method Entry: InstallModel.run");
		
		// Reset bStopThread so that the result event is fired when done.
		bStopThread = false;

		String sInstallResult = "DownloadSuccessful";
		// Reset on each run so that a rerun does not report the previous run's outcome.
		bInstallDone = false;
		oInstallException = null;
		// Set lDownloadSize to be some huge value until the real size is known.
		lDownloadSize = 9999999999L;
				
		try {
			// These checks throw IllegalArgumentException inside the try. A missing setting
			// therefore ends as a "DownloadFailed" event, not as an exception out of run().
			AppletUtils.assertCondition(oInstallPackageURL != null, 
					"Must first call setOInstallPackageURL()");
			AppletUtils.assertCondition(vInstallPackageValidCacheURLs != null, 
					"Must first call setVInstallPackageValidCacheURLs()");
			AppletUtils.assertCondition(oInstallDirectory != null, 
					"Must first call setOInstallDirectory()");
			AppletUtils.assertCondition(sInstallPackageDirectory != null, 
					"Must first call setSInstallPackageDirectory()");
			// A size or buffer of zero counts as unset. A negative value passes this check.
			AppletUtils.assertCondition(lInstallPackageMaxDownloadSize != 0, 
					"Must first call setLInstallPackageMaxDownloadSize()");
			AppletUtils.assertCondition(iInstallPackageBufferSize != 0, 
					"Must first call setIInstallPackageBufferSize");
			AppletUtils.assertCondition(oTransferStateURL != null, 
					"Must first call setOTransferStateURL()");
			AppletUtils.assertCondition(oMGMEventController != null, 
					"Must first call setOMGMEventController()");
			AppletUtils.assertCondition(oAccessControlContext != null, 
					"Must first call setOAccessControlContext()");

			// The following "doPrivileged" block is required in order to access
			// user local disk space (FileOutputStream) 
			// and connect to other server (HttpURLConnection). 
			AccessController.doPrivileged
			(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					// Runs first. The manifest check below reads the inherited sTransferManifest
					// only after this step returns.
					downloadDynamicZipped(oInstallPackageURL, oInstallDirectory, 
							sInstallPackageDirectory, 
							lInstallPackageMaxDownloadSize, iInstallPackageBufferSize);
					return null; // nothing to return
				}
			}, oAccessControlContext);

			// If we have opened a transfer manifest, then we must download the
			// cached files listed in the manifest.
			if (sTransferManifest != null && sTransferManifest.length() > 0) {
				TransferManifestModel oTransferManifestModel = new TransferManifestModel();
				oTransferManifestModel.setSTransferManifest(sTransferManifest);
				oTransferManifestModel.parseTransferManifest();
				for (int i = 0; i < oTransferManifestModel.getINbrTransferItems(); i++) {
					TransferItem oTransferItem = oTransferManifestModel.getOTransferItem(i);
					// Only items of type "CACHED" are fetched and other types are skipped. A null
					// type throws NullPointerException, which fails the install.
					if (oTransferItem.getSXferType().equals("CACHED")) {
						// Kept in fields rather than locals because the anonymous action below can
						// only read final locals. Each cached item overwrites them before its own
						// download.
						oStaticFileURL = new URL(oTransferItem.getSXferLocation());
						sStaticFilePath = oTransferItem.getSXferFile();
						// The following "doPrivileged" block is required in order to access
						// user local disk space (FileOutputStream) 
						// and connect to other server (HttpURLConnection). 
						AccessController.doPrivileged
						(new PrivilegedExceptionAction() {
							public Object run() throws Exception {
								downloadStaticFile(oStaticFileURL, 
										vInstallPackageValidCacheURLs, oInstallDirectory, 
										sStaticFilePath, sInstallPackageDirectory, 
										lInstallPackageMaxDownloadSize, iInstallPackageBufferSize);
								return null; // nothing to return
							}
						}, oAccessControlContext);
					} // End if (oTransferItem.getSXferType().equals("CACHED"))
				} // End for (int i = 0; i < oTransferManifestModel.getINbrTransferItems(); i++)
			} // End if (sTransferManifest != null && sTransferManifest.length() > 0)
			
			
			// Update the server to say that the software has transferred.  Do this
			// only if the transfer is actually ok.  This runs inside a
			// "doPrivileged" block as well.
			AccessController.doPrivileged
			(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					// Reached only when every download step returned normally, since any exception
					// jumps to the catch.
					updateSoftwareTransferState();
					return null; // nothing to return
				}
			}, oAccessControlContext);
		} catch (Exception e) {
			Exception oException = e;
			// doPrivileged wraps checked exceptions in PrivilegedActionException. Unwrapping lets
			// listeners and getOInstallException() see the underlying cause. Unchecked exceptions
			// arrive unwrapped.
			if (oException instanceof PrivilegedActionException) {
				oException = ((PrivilegedActionException) oException).getException();
			}
			sInstallResult = "DownloadFailed";
			oInstallException = oException;
		} finally {
			// When bStopThread was set during the run, no event is fired and bInstallDone stays
			// false.
			if (!bStopThread) {
				MGMEvent oMGMEvent = new MGMEvent(this, sInstallResult, oInstallException);
				// Without a controller the failure is still reported through bInstallDone.
				if (oMGMEventController != null) {
					oMGMEventController.fireMGMEvent(oMGMEvent);
				}
				// Set only after the event has been handed to the controller.
				bInstallDone = true;
			} // if (!bStopThread)
			// Cleared so that a stop request for this run does not carry into the next one.
			bStopThread = false;
		} // End try catch block
		
		AppletUtils.debug("Method Exit: InstallModel.run");
	} // End public void run()

	// Posts to the transfer state URL to record that the software has transferred.
	private void updateSoftwareTransferState() throws Exception {
		// Posts an empty form body to the transfer state URL. Only status 599 is treated as
		// failure, with the "MGMError" header as the message; every other status returns normally.
		AppletUtils.debug("Method Entry: InstallModel.updateSoftwareTransferState");
		
		HttpURLConnection oHttpURLConnection = null;
		int iResponseCode = 0;
		String sResponseMessage = null;
		DataOutputStream oDataOutputStream = null;
		
	      if (oTransferStateURL.getProtocol().equalsIgnoreCase("https")) {
				// HttpsURLConnection is a subclass, so both branches fit the HttpURLConnection
				// variable.
				oHttpURLConnection = (HttpsURLConnection) oTransferStateURL.openConnection();
		  } else {
				oHttpURLConnection = (HttpURLConnection) oTransferStateURL.openConnection();
		  }
			// Set up the connection for a bi-directional HTTP connection
			// Turn off caching
	      oHttpURLConnection.setDoInput(true);
	      // Needed before getOutputStream(). Writing a request body makes this a POST.
	      oHttpURLConnection.setDoOutput(true);
	      oHttpURLConnection.setUseCaches(false);
	      // All we are going to do is post to the server, no return information.
			oHttpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			// Create a DataOutputStream to write information to the Server
			oDataOutputStream = new DataOutputStream (oHttpURLConnection.getOutputStream());			
			// Nothing is written; flush to send the request to the server
			oDataOutputStream.flush ();
			oDataOutputStream.close ();
			// Get the http return code
			iResponseCode = oHttpURLConnection.getResponseCode();
			// Get the error message from the "MGMError" header
			sResponseMessage = oHttpURLConnection.getHeaderField("MGMError");
			// No body to read; release the connection, on success and on 599 alike.
			oHttpURLConnection.disconnect();

			AppletUtils.debug("iResponseCode = " + iResponseCode);
			AppletUtils.debug("sResponseMessage = " + sResponseMessage);

			// sResponseMessage is null when the header is absent.
			if (iResponseCode == 599) {
				// The server reported an error.
				throw new MGMException(sResponseMessage);
			} // End if (iResponseCode == 599)

		AppletUtils.debug("Method Exit: InstallModel.updateSoftwareTransferState");
	} // End private void updateSoftwareTransferState() throws Exception
	
	public void setOInstallPackageURL(URL oInstallPackageURL) {
		this.oInstallPackageURL = oInstallPackageURL;
	} // End public void setOInstallPackageURL(URL oInstallPackageURL)

	/**
	 * Stored by reference. The same vector is handed to each cached download.
	 */
	public void setVInstallPackageValidCacheURLs(Vector vInstallPackageValidCacheURLs) {
		this.vInstallPackageValidCacheURLs = vInstallPackageValidCacheURLs;
	} // End public void setVInstallPackageValidCacheURLs(Vector vInstallPackageValidCacheURLs)

	public void setSInstallPackageDirectory(String sInstallPackageDirectory) {
		this.sInstallPackageDirectory = sInstallPackageDirectory;
	} // End public void setSInstallPackageDirectory(String sInstallPackageDirectory)

	public long getLInstallPackageMaxDownloadSize() {
		return lInstallPackageMaxDownloadSize;
	} // End public long getLInstallPackageMaxDownloadSize()

	public void setLInstallPackageMaxDownloadSize(long lInstallPackageMaxDownloadSize) {
		this.lInstallPackageMaxDownloadSize = lInstallPackageMaxDownloadSize;
	} // End public void setLInstallPackageMaxDownloadSize(long lInstallPackageMaxDownloadSize)

	public void setOTransferStateURL(URL oTransferStateURL) {
		this.oTransferStateURL = oTransferStateURL;
	} // End public void setOTransferStateURL(URL oTransferStateURL)

	public void setOInstallDirectory(File oInstallDirectory) {
		this.oInstallDirectory = oInstallDirectory;
	} // End public void setOInstallDirectory(File oInstallDirectory)
	
	public void setLDownloadSizeBytes(long lDownloadSize) {
		this.lDownloadSize = lDownloadSize;
	} // End public void setLDownloadSizeBytes(long lDownloadSize)

	// Returns how many bytes of software were downloaded.
	public long getLDownloadSizeBytes() {
		return lDownloadSize;
	} // End public long getLDownloadSizeBytes()
	
	// Note that the return type is an int.
	public int getIDownloadSizeKiloBytes() {
		// Integer division drops the remainder, so 1536 bytes gives 1. The placeholder 9999999999
		// set at the start of run() gives 9765624, which fits in an int.
		return new Long(lDownloadSize / 1024).intValue();		
	} // End public int getIDownloadSizeKiloBytes()
	
	public void setIInstallPackageBufferSize(int iInstallPackageBufferSize) {
		this.iInstallPackageBufferSize = iInstallPackageBufferSize;
	} // End public void setIInstallPackageBufferSize(int iInstallPackageBufferSize)

	
	public void setOMGMEventController(MGMEventController oMGMEventController) {
		this.oMGMEventController = oMGMEventController;
	} // End public void setOMGMEventController(MGMEventController oMGMEventController)
	
	public void setOAccessControlContext(AccessControlContext oAccessControlContext) {
		this.oAccessControlContext = oAccessControlContext;
	} // End public void setOAccessControlContext(AccessControlContext oAccessControlContext)
	
	/**
	 * True only after a run that fired its result event. It stays true until resetBInstallDone()
	 * or the next run().
	 */
	public boolean isBInstallDone() {
		return bInstallDone;
	} // End public boolean isBInstallDone()
	
	// Resets the bInstallDone flag before the install is run again.
	public void resetBInstallDone() {
		bInstallDone = false;
	} // End public void resetBInstallDone()
	
	/**
	 * The unwrapped exception of the latest run, or null if that run did not fail.
	 */
	public Exception getOInstallException() {
		return oInstallException;
	} // End public Exception getOInstallException()
	
} // End public class InstallModel extends HTTPFileXferUtils implements Runnable
