/*
 * Connects a host web page to four models: drive listing, install package download, local log file
 * listing and log file upload. init reads the settings for whichever environment's invoking URL
 * prefixes the page address, builds the models, and registers this applet as the listener on an
 * event controller shared with the download and upload models. The page calls the public methods,
 * grouped by the model they forward to, and polls the done flags and kilobyte counters while
 * downloads and uploads run on their own threads. Most failures pass through fatalException, which
 * leaves a CONTROL code in sControlStatus and a stack trace in sDebugInfo for the page to read.
 */
package com.melbevan.ipp.applet;

import com.melbevan.ipp.applet.mgmEvent.MGMEvent;
import com.melbevan.ipp.applet.mgmEvent.MGMEventController;
import com.melbevan.ipp.applet.mgmEvent.MGMEventListener;
import com.melbevan.ipp.applet.models.Drive;
import com.melbevan.ipp.applet.models.DriveModel;
import com.melbevan.ipp.applet.models.InstallModel;
import com.melbevan.ipp.applet.models.LogFile;
import com.melbevan.ipp.applet.models.LogFileModel;
import com.melbevan.ipp.applet.models.UploadModel;
import com.melbevan.ipp.applet.utils.AppletUtils;
import com.melbevan.ipp.applet.utils.MGMException;

import java.awt.Graphics;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JApplet;

/**
 * Transfer Applet.
 * <p/>
 * The Transfer applet provides an interface for storing install package
 * files to drives and for uploading log files from drives to a remote server.
 */
public class TransferApplet extends JApplet implements MGMEventListener {

    /**
     * Captured once in init and passed to doPrivileged and to the install and upload models, so
     * file and network work runs with the permissions of that context rather than those of the
     * current caller.
     */
    private AccessControlContext oAccessControlContext;

    /**
     * All four models stay null if init fails while reading the settings, so any later call that
     * reaches them throws.
     */
    private DriveModel oDriveModel;
    private InstallModel oInstallModel;
    private LogFileModel oLogFileModel;
    private UploadModel oUploadModel;

    /**
     * Holds one of the CONTROL_STATUS_* codes, or the message of an MGMException reported by a
     * failed download. volatile, as the worker threads write them and the page's thread reads them.
     */
    private volatile String sControlStatus;
    /**
     * Built by fatalException as the exception text followed by one stack frame per line,
     * separated by CRLF; it is empty while the status is OK.
     */
    private volatile String sDebugInfo;

    /**
     * A new Thread is made for each download or upload because a Java Thread can be started only
     * once; these fields only hold the latest one so its isAlive state can be checked.
     */
    private Thread oInstallModelThread;
    private Thread oUploadModelThread;

    /**
     * Created in init with this applet as a listener, then handed to the install and upload models
     * so their threads can report results back through MGMEventOccurred.
     */
    private MGMEventController oMGMEventController;

    /**
     * Status codes returned to the page; the getConstant methods expose them so page script can
     * compare statuses without copying the strings.
     */
    private static final String CONTROL_STATUS_OK = "CONTROL|0";
    private static final String CONTROL_STATUS_INVALID_PARAMETER = "CONTROL|11";
    private static final String CONTROL_STATUS_UNEXPECTED_INIT_ERROR = "CONTROL|12";
    private static final String CONTROL_STATUS_REFRESH_DRIVES_FAILED = "CONTROL|13";
    private static final String CONTROL_STATUS_DOWNLOAD_FAILED = "CONTROL|14";
    private static final String CONTROL_STATUS_REFRESH_LOGFILES_FAILED = "CONTROL|17";
    private static final String CONTROL_STATUS_UPLOAD_FAILED = "CONTROL|18";
    private static final String CONTROL_STATUS_UNEXPECTED_ERROR = "CONTROL|20";

    /**
     * Any exception while reading the settings sets INVALID_PARAMETER, and the models are built
     * only if the status is still OK afterwards. Anything thrown outside that inner block sets
     * UNEXPECTED_INIT_ERROR. Neither error is rethrown, so the page must read getSControlStatus to
     * learn whether init succeeded.
     */
    public void init() {

        this.sControlStatus = CONTROL_STATUS_OK;

        this.sDebugInfo = "";

        try {

            AppletUtils.debug("Method Entry: AppletPOC.init");

            Properties oProperties = new Properties();

            String sAppletEnvironment = null;
            Boolean bAppletDebugMode = null;
            URL oInstallPackageURL = null;
            Vector vInstallPackageValidCacheURLs = null;
            String sInstallPackageDirectory = null;
            long lInstallPackageMaxDownloadSize = 0;
            int iInstallPackageBufferSize = 0;
            String sLogFileDirectory = null;
            String sLogFileNamePattern = null;
            URL oLogFileUploadURL = null;
            int iLogFileMaxLogFiles = 0;
            long lLogFileMaxLogFileLength = 0;
            int iLogFileBufferSize = 0;
            URL oTransferStateURL = null;

            try {

                // If the resource is not on the classpath this stream is null, and Properties.load
                // then throws NullPointerException, which the inner catch reports as
                // INVALID_PARAMETER.
                InputStream oPropertiesStream = getClass().getResourceAsStream("TransferApplet.properties");
                try {
                    oProperties.load(oPropertiesStream);
                } finally {
                    if (oPropertiesStream != null) {
                        oPropertiesStream.close();
                    }
                }

                String sInvokingURL = this.getDocumentBase().toString();

                Vector vAppletEnvironments = AppletUtils.getProperties(oProperties, null,
                        "applet.environment");

                String sAppletInvokingURL = null;

                // The first environment, in the order getProperties returns them, whose
                // invokingUrl is a prefix of the page address wins. For example, a page at a
                // host's /app/page.html matches an environment whose prefix is that host's /app.
                for (int i = 0; i < vAppletEnvironments.size() && sAppletEnvironment == null; i++) {
                    sAppletInvokingURL = AppletUtils.getProperty(oProperties,
                            (String) vAppletEnvironments.get(i),
                            "applet.invokingUrl");
                    if (sInvokingURL.startsWith(sAppletInvokingURL)) {
                        sAppletEnvironment = (String) vAppletEnvironments.get(i);
                    }
                }

                // No environment matched the page address; throwing here turns it into
                // INVALID_PARAMETER through the inner catch.
                if (sAppletEnvironment == null) {
                    throw new IllegalArgumentException("Invalid Host Page URL");
                }

                // Only the text "true", in any letter case, turns debug mode on; any other value,
                // including null, gives false.
                bAppletDebugMode = new Boolean(AppletUtils.getProperty(oProperties,
                        sAppletEnvironment, "applet.debugMode"));

                AppletUtils.setBDebug(bAppletDebugMode);

                oInstallPackageURL = new URL(AppletUtils.getProperty(oProperties,
                        sAppletEnvironment, "installPackage.url"));

                vInstallPackageValidCacheURLs = AppletUtils.getProperties(oProperties,
                        sAppletEnvironment, "installPackage.validCacheUrl");

                sInstallPackageDirectory = AppletUtils.getProperty(oProperties,
                        sAppletEnvironment, "installPackage.directory");

                // Each parseInt, parseLong and new URL below throws on a missing or malformed
                // value. The inner catch turns that into INVALID_PARAMETER and the models are not
                // built.
                lInstallPackageMaxDownloadSize =
                        Long.parseLong(AppletUtils.getProperty(oProperties,
                                sAppletEnvironment, "installPackage.maxDownloadSize"));

                iInstallPackageBufferSize =
                        Integer.parseInt(AppletUtils.getProperty(oProperties,
                                sAppletEnvironment, "installPackage.bufferSize"));

                oTransferStateURL = new URL(AppletUtils.getProperty(oProperties,
                        sAppletEnvironment, "transferState.url"));

                sLogFileDirectory = AppletUtils.getProperty(oProperties, sAppletEnvironment,
                        "logFile.directory");

                sLogFileNamePattern = AppletUtils.getProperty(oProperties, sAppletEnvironment,
                        "logFile.namePattern");

                oLogFileUploadURL = new URL(AppletUtils.getProperty(oProperties,
                        sAppletEnvironment, "logFile.uploadUrl"));

                iLogFileMaxLogFiles = Integer.parseInt(AppletUtils.getProperty(oProperties,
                        sAppletEnvironment, "logFile.maxLogFiles"));

                lLogFileMaxLogFileLength =
                        Long.parseLong(AppletUtils.getProperty(oProperties,
                                sAppletEnvironment, "logFile.maxLogFileLength"));

                iLogFileBufferSize = Integer.parseInt(AppletUtils.getProperty(oProperties,
                        sAppletEnvironment, "logFile.bufferSize"));

            } catch (Exception oException) {
                this.fatalException(CONTROL_STATUS_INVALID_PARAMETER, oException);
            }

            // Skipping model construction after a settings error leaves the INVALID_PARAMETER
            // status and its debug info in place for the page to read.
            if (this.sControlStatus.equals(CONTROL_STATUS_OK)) {

                // The context is taken here, during init, so later calls from the page can run
                // privileged work under the permissions this context carries.
                this.oAccessControlContext = AccessController.getContext();

                this.oMGMEventController = new MGMEventController();
                this.oMGMEventController.addMGMEventListener(this);

                this.oDriveModel = new DriveModel();
                // The drive model and the log file model both get the log file directory.
                this.oDriveModel.setSSyncFootprintDirectory(sLogFileDirectory);

                this.oInstallModel = new InstallModel();
                this.oInstallModel.setOInstallPackageURL(oInstallPackageURL);
                this.oInstallModel.setVInstallPackageValidCacheURLs(vInstallPackageValidCacheURLs);
                this.oInstallModel.setSInstallPackageDirectory(sInstallPackageDirectory);
                this.oInstallModel.setLInstallPackageMaxDownloadSize(lInstallPackageMaxDownloadSize);
                this.oInstallModel.setIInstallPackageBufferSize(iInstallPackageBufferSize);
                this.oInstallModel.setOTransferStateURL(oTransferStateURL);
                this.oInstallModel.setOMGMEventController(this.oMGMEventController);
                this.oInstallModel.setOAccessControlContext(this.oAccessControlContext);

                this.oLogFileModel = new LogFileModel();
                this.oLogFileModel.setSLocalLogFileDirectory(sLogFileDirectory);
                this.oLogFileModel.setSLogFileNamePattern(sLogFileNamePattern);

                this.oUploadModel = new UploadModel();
                this.oUploadModel.setOLogFileHandlerURL(oLogFileUploadURL);
                this.oUploadModel.setIUploadMaxLogFiles(iLogFileMaxLogFiles);
                this.oUploadModel.setLUploadMaxLogFileLength(lLogFileMaxLogFileLength);
                this.oUploadModel.setIUploadBufferSize(iLogFileBufferSize);
                this.oUploadModel.setOMGMEventController(this.oMGMEventController);
                this.oUploadModel.setOAccessControlContext(this.oAccessControlContext);
            }

        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_INIT_ERROR, oException);
        }

        AppletUtils.debug("Method Exit: AppletPOC.init");
    }

    /**
     * Every caught error ends up here. It overwrites the status with the given code and, when an
     * exception is given, replaces sDebugInfo with its text and stack. Any error raised while
     * doing this is ignored, so a reporting failure cannot mask the original one.
     */
    private void fatalException(String sControlStatus, Exception oException) {

        AppletUtils.debug("Method Entry: AppletUtilities.fatalException");

        try {

            this.sControlStatus = sControlStatus;

            AppletUtils.debug("Applet Status: " + sControlStatus);

            if (oException != null) {
                this.sDebugInfo = oException.toString();
                StackTraceElement[] aStackTraceElements = oException.getStackTrace();
                for (int i = 0; i < aStackTraceElements.length; i++) {
                    this.sDebugInfo += ("\r\n" + aStackTraceElements[i].toString());
                }
                AppletUtils.debug(this.sDebugInfo);
            }

        } catch (Exception oException2) {
        }

        AppletUtils.debug("Method Exit: AppletUtilities.fatalException");
    }

    /**
     * Like the other wrappers, on an exception it records UNEXPECTED_ERROR with the trace and then
     * rethrows, so the page both sees the exception and can read the details afterwards.
     */
    public String getSControlStatus() throws Exception {
        try {
            return this.sControlStatus;
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public String getSDebugInfo() throws Exception {
        try {
            return this.sDebugInfo;
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    /**
     * The two init failure codes cannot be cleared, so a failed init keeps being reported. Any
     * other status goes back to OK and the debug info is emptied.
     */
    public void resetSControlStatus() throws Exception {
        try {
            if (!this.sControlStatus.equals(CONTROL_STATUS_INVALID_PARAMETER)
                    && !this.sControlStatus.equals(CONTROL_STATUS_UNEXPECTED_INIT_ERROR)) {
                this.sControlStatus = CONTROL_STATUS_OK;
                this.sDebugInfo = "";
            }
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    /**
     * The applet has no visible interface; it only draws this fixed text at (20, 20).
     */
    public void paint(Graphics oGraphics) {
        oGraphics.drawString("1. 2. 3. No GUI for me!", 20, 20);
    }

    public String getConstantControlStatusOK() {
        return CONTROL_STATUS_OK;
    }

    public String getConstantControlStatusInvalidParameter() {
        return CONTROL_STATUS_INVALID_PARAMETER;
    }

    public String getConstantControlStatusUnexpectedInitError() {
        return CONTROL_STATUS_UNEXPECTED_INIT_ERROR;
    }

    public String getConstantControlStatusRefreshDrivesFailed() {
        return CONTROL_STATUS_REFRESH_DRIVES_FAILED;
    }

    public String getConstantControlStatusDownloadFailed() {
        return CONTROL_STATUS_DOWNLOAD_FAILED;
    }

    public String getConstantControlStatusRefreshLogFilesFailed() {
        return CONTROL_STATUS_REFRESH_LOGFILES_FAILED;
    }

    public String getConstantControlStatusUploadFailed() {
        return CONTROL_STATUS_UPLOAD_FAILED;
    }

    public String getConstantControlStatusUnexpectedError() {
        return CONTROL_STATUS_UNEXPECTED_ERROR;
    }

    /**
     * The models' threads call this when they finish. It first asks any live install or upload
     * thread to stop; that applies to both models whatever the event is. A successful download or
     * upload, or an unrecognised event name, leaves the status unchanged.
     */
    public void MGMEventOccurred(MGMEvent oMGMEvent) {

        AppletUtils.debug("Method Entry: AppletPOC.MGMEventOccurred");

        this.stopOtherThreads();

        try {

            String sMGMEventName = oMGMEvent.getSMGMEventName();

            if (sMGMEventName.equals(MGMEvent.MGM_EVENT_DOWNLOAD_SUCCESSFUL)) {
                ;

            } else if (sMGMEventName.equals(MGMEvent.MGM_EVENT_DOWNLOAD_FAILED)) {

                // If the event parameter is not an Exception, the cast throws ClassCastException,
                // and the outer catch reports UNEXPECTED_ERROR.
                Exception oException = (Exception) oMGMEvent.getOMGMEventParm();
                if (oException instanceof MGMException) {
                    // For an MGMException the message itself becomes the status code, and
                    // sDebugInfo is not changed. Any other exception is recorded as
                    // DOWNLOAD_FAILED with its stack trace.
                    this.sControlStatus = oException.getMessage();
                } else {
                    this.fatalException(CONTROL_STATUS_DOWNLOAD_FAILED, oException);
                }

            } else if (sMGMEventName.equals(MGMEvent.MGM_EVENT_UPLOAD_SUCCESSFUL)) {
                ;

            } else if (sMGMEventName.equals(MGMEvent.MGM_EVENT_UPLOAD_FAILED)) {

                // Upload failures are always recorded as UPLOAD_FAILED with the stack trace,
                // whatever the exception type.
                Exception oException = (Exception) oMGMEvent.getOMGMEventParm();
                this.fatalException(CONTROL_STATUS_UPLOAD_FAILED, oException);

            } else {
                ;
            }

        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
        }

        AppletUtils.debug("Method Exit: AppletPOC.MGMEventOccurred");
    }

    public void start() {
    }

    /**
     * Called when the applet is stopped. It asks any running transfer to stop so that no worker
     * keeps running after the page is left.
     */
    public void stop() {
        AppletUtils.debug("Method Entry: AppletPOC.stop");
        this.stopOtherThreads();
        AppletUtils.debug("Method Exit: AppletPOC.stop");
    }

    /**
     * Checks isAlive first, so a model is only told to stop while its current thread is still
     * running; stopThread is not called before any thread exists.
     */
    private void stopOtherThreads() {

        AppletUtils.debug("Method Entry: AppletPOC.stopOtherThreads");

        if (this.oInstallModelThread != null && this.oInstallModelThread.isAlive()) {
            this.oInstallModel.stopThread();
        }

        if (this.oUploadModelThread != null && this.oUploadModelThread.isAlive()) {
            this.oUploadModel.stopThread();
        }

        AppletUtils.debug("Method Exit: AppletPOC.stopOtherThreads");
    }

    /**
     * Unlike most wrappers, this one does not rethrow. A failure only sets REFRESH_DRIVES_FAILED,
     * so the page has to check getSControlStatus after calling it.
     */
    public void DMRefreshDrives() {

        AppletUtils.debug("Method Entry AppletPOC.DMRefreshDrives");

        try {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    oDriveModel.refreshDrives();
                    return null;
                }

            }, this.oAccessControlContext);
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_REFRESH_DRIVES_FAILED, oException);
        }

        AppletUtils.debug("Method Exit: AppletPOC.DMRefreshDrives");
    }

    /**
     * The loadDrives methods narrow the drive model's current list; DMGetIDrives and the DMGetS/B
     * getters then read from that list by index.
     */
    public void DMLoadAllDrives() throws Exception {
        try {
            this.oDriveModel.loadAllDrives();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public void DMLoadDrivesByName(String sDriveName) throws Exception {
        try {
            this.oDriveModel.loadDrivesByName(sDriveName);
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public void DMLoadDrivesByStatus(String sDriveStatus) throws Exception {
        try {
            this.oDriveModel.loadDrivesByStatus(sDriveStatus);
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public void DMLoadDrivesByNotStatus(String sDriveStatus) throws Exception {
        try {
            this.oDriveModel.loadDrivesByNotStatus(sDriveStatus);
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public void DMLoadDrivesByStatusAndSyncFootprint(String sDriveStatus,
            boolean bSyncFootprint) throws Exception {
        try {
            this.oDriveModel.loadDrivesByStatusAndSyncFootprint(sDriveStatus, bSyncFootprint);
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public void DMLoadDrivesByNotStatusAndSyncFootprint(String sDriveStatus,
            boolean bSyncFootprint) throws Exception {
        try {
            this.oDriveModel.loadDrivesByNotStatusAndSyncFootprint(sDriveStatus, bSyncFootprint);
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public int DMGetIDrives() throws Exception {
        try {
            return this.oDriveModel.getIDrives();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    /**
     * An index outside the loaded list makes getODrive fail. That failure is recorded as
     * UNEXPECTED_ERROR and rethrown to the page.
     */
    public String DMGetSDriveName(int iDriveNumber) throws Exception {
        try {
            return this.oDriveModel.getODrive(iDriveNumber).getSDriveName();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public String DMGetSDriveDescription(int iDriveNumber) throws Exception {
        try {
            return this.oDriveModel.getODrive(iDriveNumber).getSDriveDescription();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public String DMGetSDriveStatus(int iDriveNumber) throws Exception {
        try {
            return this.oDriveModel.getODrive(iDriveNumber).getSDriveStatus();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public boolean DMGetBNewDrive(int iDriveNumber) throws Exception {
        try {
            return this.oDriveModel.getODrive(iDriveNumber).getBNewDrive();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public boolean DMGetBSyncFootprint(int iDriveNumber) throws Exception {
        try {
            return this.oDriveModel.getODrive(iDriveNumber).getBSyncFootprint();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    /**
     * The drive status getters return the Drive constants, so the page can compare them with
     * DMGetSDriveStatus results.
     */
    public String DMGetConstantDriveStatusOk() {
        return Drive.DRIVE_STATUS_OK;
    }

    public String DMGetConstantDriveStatusNotReadable() {
        return Drive.DRIVE_STATUS_NOT_READABLE;
    }

    public String DMGetConstantDriveStatusNotWritable() {
        return Drive.DRIVE_STATUS_NOT_WRITABLE;
    }

    public String DMGetConstantDriveStatusInsufficientSpace() {
        return Drive.DRIVE_STATUS_INSUFFICIENT_SPACE;

    }

    /**
     * Starts a download to the named drive on a new thread and returns at once. The page then
     * polls IMIsBInstallDone and the kilobyte counters, and learns of a failure from the status
     * set in MGMEventOccurred.
     */
    public void IMStartDownload(String sSelectedDriveName) throws Exception {

        AppletUtils.debug("Method Entry AppletPOC.IMStartDownload");

        File oFile = null;

        try {

            // Refuse a second download while the previous one is still running ...

            AppletUtils.assertCondition(this.oInstallModelThread == null || !this.oInstallModelThread.isAlive()
                    || this.oInstallModel.isBInstallDone(), "Download already in progress");

            // Look up a File object for the specified drive name ...

            for (int i = 0; i < this.oDriveModel.getIDrives() && oFile == null; i++) {
                // Uses the root of the first drive in the current list whose name matches. If no
                // drive matches, oFile stays null and null is passed to the install model as the
                // directory.
                if (sSelectedDriveName.equals(this.oDriveModel.getODrive(i).getSDriveName())) {
                    oFile = this.oDriveModel.getODrive(i).getODriveRoot();
                }
            }

            // Reset the control status to OK ...

            this.resetSControlStatus();

            // Set the drive for download ...

            this.oInstallModel.setOInstallDirectory(oFile);

            // Set the page's cookies for authentication ...

            this.oInstallModel.setSCookies(AppletUtils.getCookies(this));

            // Reset download status information ...

            this.oInstallModel.resetBInstallDone();
            // The done flag and byte count are reset before the thread starts. Otherwise a poll
            // right after this call could see the previous run's done state and counts.
            this.oInstallModel.resetLTotalBytesDownloaded();

            // Run the InstallModel in its own thread. If the thread has already
            // been declared, you can create a new one now.

            this.oInstallModelThread = new Thread(this.oInstallModel);
            // Once the thread is started the method returns; any later error inside the model
            // arrives as an event, not as an exception here.
            this.oInstallModelThread.start();

        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }

        AppletUtils.debug("Method Exit: AppletPOC.IMStartDownload");
    }

    public boolean IMIsBInstallDone() throws Exception {
        try {
            return this.oInstallModel.isBInstallDone();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    /**
     * Size and progress are reported in kilobytes as int values, as the install model works them
     * out; this method passes its value through unchanged.
     */
    public int IMGetIDownloadSizeKiloBytes() throws Exception {
        try {
            return this.oInstallModel.getIDownloadSizeKiloBytes();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public int IMGetITotalKiloBytesDownloaded() throws Exception {
        try {
            return this.oInstallModel.getITotalKiloBytesDownloaded();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    /**
     * Builds the list of log files from every drive in the drive model, so the drives should have
     * been refreshed and loaded first. A failure sets REFRESH_LOGFILES_FAILED and is not rethrown.
     */
    public void LMRefreshLogFiles() throws Exception {

        AppletUtils.debug("Method Entry AppletPOC.LMStartRefreshLogFiles");

        try {

            // Reset the control status to OK ...

            this.resetSControlStatus();

            // Set mount points ...

            this.oLogFileModel.setVFileRoots(this.oDriveModel.getAllDrives());

            // Refresh log file list (in privileged mode) ...

            AccessController.doPrivileged(new PrivilegedAction() {
                // Runs under the context captured in init, so the file system scan has that
                // context's permissions rather than the calling script's.
                public Object run() {
                    oLogFileModel.refreshLogFiles();
                    return null;
                }

            }, this.oAccessControlContext);

        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_REFRESH_LOGFILES_FAILED, oException);
        }

        AppletUtils.debug("Method Exit: AppletPOC.LMStartRefreshLogFiles");
    }

    public int LMGetILogFiles() throws Exception {
        try {
            return this.oLogFileModel.getILogFiles();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public String LMGetSLogFileName(int iLogFileNumber) throws Exception {
        try {
            return this.oLogFileModel.getOLogFile(iLogFileNumber).getSLogFileName();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public String LMGetSLogFilePath(int iLogFileNumber) throws Exception {
        try {
            return this.oLogFileModel.getOLogFile(iLogFileNumber).getSLogFilePath();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public long LMGetLLogFileLength(int iLogFileNumber) throws Exception {
        try {
            return this.oLogFileModel.getOLogFile(iLogFileNumber).getLLogFileLength();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public boolean LMGetBLogFileSelectedForUpload(int iLogFileNumber) throws Exception {
        try {
            return this.oLogFileModel.getOLogFile(iLogFileNumber).getBLogFileSelectedForUpload();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    /**
     * Changes the upload flag on the log file object at that index in the log file model;
     * UMStartUpload later hands the model's list to the upload model.
     */
    public void LMSetBLogFileSelectedForUpload(int iLogFileNumber,
            boolean bLogFileSelectedForUpload) throws Exception {
        try {
            this.oLogFileModel.getOLogFile(iLogFileNumber).setBLogFileSelectedForUpload(
                    bLogFileSelectedForUpload);
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public String LMGetSLogFileStatus(int iLogFileNumber) throws Exception {
        try {
            return this.oLogFileModel.getOLogFile(iLogFileNumber).getSLogFileStatus();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    /**
     * The log file status getters return the LogFile constants, so the page can compare them with
     * LMGetSLogFileStatus results.
     */
    public String LMGetConstantLogFileStatusNotUploaded() {
        return LogFile.LOGFILE_STATUS_NOT_UPLOADED;
    }

    public String LMGetConstantLogFileStatusNotUploadedMaxLengthExceeded() {
        return LogFile.LOGFILE_STATUS_NOT_UPLOADED_MAX_LENGTH_EXCEEDED;
    }

    public String LMGetConstantLogFileStatusNotUploadedMaxFilesExceeded() {
        return LogFile.LOGFILE_STATUS_NOT_UPLOADED_MAX_FILES_EXCEEDED;
    }

    public String LMGetConstantLogFileStatusUploadSuccessful() {
        return LogFile.LOGFILE_STATUS_UPLOAD_SUCCESSFUL;
    }

    public String LMGetConstantLogFileStatusUploadSuccessfulDeleted() {
        return LogFile.LOGFILE_STATUS_UPLOAD_SUCCESSFUL_DELETED;
    }

    public String LMGetConstantLogFileStatusUploadSuccessfulNotDeleted() {
        return LogFile.LOGFILE_STATUS_UPLOAD_SUCCESSFUL_NOT_DELETED;
    }

    public String LMGetConstantLogFileStatusUploadFailed() {
        return LogFile.LOGFILE_STATUS_UPLOAD_FAILED;
    }

    /**
     * Gives the upload model the log file model's current list and starts it on a new thread. The
     * guard allows a new upload when no thread exists, the last one has ended, or the model
     * reports it is done. Uploading is then tracked with UMIsBUploadDone and the kilobyte
     * counters.
     */
    public void UMStartUpload() throws Exception {

        AppletUtils.debug("Method Entry: AppletPOC.UMStartUpload");

        try {

            // Refuse a second upload while the previous one is still running ...

            AppletUtils.assertCondition(this.oUploadModelThread == null || !this.oUploadModelThread.isAlive()
                    || this.oUploadModel.isBUploadDone(), "Upload already in progress");

            // Reset the control status to OK ...

            this.resetSControlStatus();

            // Load the selected local log files into UploadModel ...

            this.oUploadModel.setVLocalLogFiles(this.oLogFileModel.getVLocalLogFiles());

            // Reset bUploadDone and lTotalBytesUploaded ...

            this.oUploadModel.resetBUploadDone();
            // The done flag and uploaded byte count are reset before the thread starts. Otherwise
            // polling could report the previous upload as finished.
            this.oUploadModel.resetLTotalBytesUploaded();

            // Run the UploadModel in its own thread. If the thread has already
            // been declared, you can create a new one now.

            this.oUploadModelThread = new Thread(this.oUploadModel);
            this.oUploadModelThread.start();

        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }

        AppletUtils.debug("Method Exit: AppletPOC.UMStartUpload");
    }

    public boolean UMIsBUploadDone() throws Exception {
        try {
            return this.oUploadModel.isBUploadDone();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    /**
     * Kilobyte totals come from the upload model. The page can compare this total with
     * UMGetITotalKiloBytesUploaded to show progress.
     */
    public int UMGetITotalUploadKiloBytes() throws Exception {
        try {
            return this.oUploadModel.getITotalUploadKiloBytes();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }

    public int UMGetITotalKiloBytesUploaded() throws Exception {
        try {
            return this.oUploadModel.getITotalKiloBytesUploaded();
        } catch (Exception oException) {
            this.fatalException(CONTROL_STATUS_UNEXPECTED_ERROR, oException);
            throw oException;
        }
    }
}
