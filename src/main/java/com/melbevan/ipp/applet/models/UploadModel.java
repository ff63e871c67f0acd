/*
 * Uploads the selected local log files to a handler URL on a worker thread, records a per-file
 * status from the handler's reply, and deletes the local files that uploaded successfully. Callers
 * must supply every setting through the setters before starting run(); any missing setting fails
 * an assertCondition check, and run reports that as an upload failure. run calls uploadLogFiles
 * inside AccessController.doPrivileged. uploadLogFiles filters files by the size and count limits,
 * sends them, hands the response lines to processLogFileHandlerResponse, then calls
 * deleteLogFiles. Outcomes are written back onto the LogFile objects in the shared vector, and
 * completion is signalled by an MGMEvent plus the bUploadDone and oUploadException fields.
 */
package com.melbevan.ipp.applet.models;

import com.melbevan.ipp.applet.mgmEvent.MGMEvent;
import com.melbevan.ipp.applet.mgmEvent.MGMEventController;
import com.melbevan.ipp.applet.utils.AppletUtils;
import com.melbevan.ipp.applet.utils.HTTPFileXferUtils;

import java.io.File;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Vector;

public class UploadModel extends HTTPFileXferUtils implements Runnable {

//   LOCAL VARIABLES

   private Vector vLocalLogFiles;

   /**
    * Target of the upload request; processLogFileHandlerResponse parses the response lines this
    * handler returns.
    */
   private URL oLogFileHandlerURL;

   // volatile, so the page thread polling isBUploadDone sees the worker thread's write.
   private volatile boolean bUploadDone = false;
   /**
    * Set only in run's catch block and cleared at the start of each run, so it stays null after a
    * successful upload.
    */
   private Exception oUploadException = null;

   /**
    * A value of zero means unset: uploadLogFiles rejects zero, so a limit of 0 cannot be
    * configured.
    */
   private int iUploadMaxLogFiles = 0;
   private long lUploadMaxLogFileLength = 0;
   private int iUploadBufferSize = 0;

   /**
    * Receives the single success or failure event at the end of run.
    */
   private MGMEventController oMGMEventController;
   private AccessControlContext oAccessControlContext;

   public UploadModel () {
   }

//   INTERFACE METHODS

//   Runnable Methods

   public void run () {
      // If bStopThread is true when the finally block runs, no event is fired and bUploadDone
      // stays false. Resetting it here stops a stop request left from an earlier run from
      // silencing this one.
      AppletUtils.debug("Method Entry: UploadModel.run");

      bStopThread = false;
      String sUploadResult = MGMEvent.MGM_EVENT_UPLOAD_SUCCESSFUL;
      // Clearing the previous run's results keeps pollers from seeing a stale done flag or
      // exception.
      bUploadDone = false;
      oUploadException = null;
      try {
         AppletUtils.assertCondition(oMGMEventController != null, "Must first call setOMGMEventController()");
         AppletUtils.assertCondition(oAccessControlContext != null, "Must first call setOAccessControlContext()");
         // The action runs with this code's own permissions limited by oAccessControlContext,
         // rather than being checked against every caller on the stack. This matters for the file
         // reads, deletes and network access it performs.
         AccessController.doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws Exception {
               uploadLogFiles();
               return null;
            }
         }, oAccessControlContext);
      } catch (Exception oException) {
         // doPrivileged wraps checked exceptions from the action in PrivilegedActionException, so
         // the real cause (for example an I/O error) is unwrapped and stored. Runtime exceptions,
         // such as assertCondition's IllegalArgumentException, arrive unwrapped.
         if (oException instanceof PrivilegedActionException) {
            oException = ((PrivilegedActionException)oException).getException();
         }
         sUploadResult = MGMEvent.MGM_EVENT_UPLOAD_FAILED;
         this.oUploadException = oException;
      } finally {
         if (!bStopThread) {
            MGMEvent oMGMEvent = new MGMEvent(this, sUploadResult, oUploadException);
            // Without a controller the failure is still reported through bUploadDone.
            if (oMGMEventController != null) {
               oMGMEventController.fireMGMEvent(oMGMEvent);
            }
            bUploadDone = true;
         }
         bStopThread = false;
      }

      AppletUtils.debug("Method Exit: UploadModel.run");
   }

   private void uploadLogFiles () throws Exception {
      AppletUtils.debug("Method Entry: UploadModel.uploadLogFiles");

      // These checks run on the worker thread, so a missing setting surfaces as
      // MGM_EVENT_UPLOAD_FAILED with the IllegalArgumentException in oUploadException.
      AppletUtils.assertCondition(vLocalLogFiles != null, "Must first call setVLocalLogFiles()");
      AppletUtils.assertCondition(oLogFileHandlerURL != null, "Must first call setOLogFileHandlerURL()");
      AppletUtils.assertCondition(iUploadMaxLogFiles != 0, "Must first call setIUploadMaxLogFiles()");
      AppletUtils.assertCondition(lUploadMaxLogFileLength != 0, "Must first call setLUploadMaxLogFileLength()");
      AppletUtils.assertCondition(iUploadBufferSize != 0, "Must first call getIUploadBufferSize()");

      LogFile oLogFile = null;
      Vector vFileRoots = new Vector();
      Vector vResponse = null;
      int iSelectedFiles = 0;

      // Every file's status is reset first, so unselected and skipped files do not keep a status
      // from an earlier upload.
      for (int i = 0; i < vLocalLogFiles.size(); i++) {
         oLogFile = (LogFile)vLocalLogFiles.get(i);
         oLogFile.resetSLogFileStatus();
         if (oLogFile.getBLogFileSelectedForUpload()) {
            iSelectedFiles++;
            // The length check comes before the count check, so an oversized file still uses up a
            // slot. Example with a maximum of 2: selected A (too long), B and C. A is counted as 1
            // and marked length-exceeded, B is counted as 2 and uploaded, and C is counted as 3
            // and marked max-files-exceeded.
            if (oLogFile.getOLogFileRoot().length() > lUploadMaxLogFileLength) {
               oLogFile.setSLogFileStatus(LogFile.LOGFILE_STATUS_NOT_UPLOADED_MAX_LENGTH_EXCEEDED);
            } else if (iSelectedFiles > iUploadMaxLogFiles) {
               oLogFile.setSLogFileStatus(LogFile.LOGFILE_STATUS_NOT_UPLOADED_MAX_FILES_EXCEEDED);
            } else {
               vFileRoots.add(oLogFile.getOLogFileRoot());
            }
         }
      }

      // If no file qualifies, nothing is sent or deleted, and run still reports success.
      if (vFileRoots.size() > 0) {
         // The response is a Vector of String lines, one per file, which the next call parses.
         vResponse = uploadZipped(oLogFileHandlerURL, vFileRoots, iUploadBufferSize);
         processLogFileHandlerResponse(vResponse);
         // Deletion depends on the statuses set by the response parsing, so it must come after it.
         // A malformed response throws before any file is deleted.
         deleteLogFiles();
      }

      AppletUtils.debug("Method Exit: UploadModel.uploadLogFiles");
   }

   private void processLogFileHandlerResponse (Vector vResponse) {
      AppletUtils.debug("Method Entry: UploadModel.processLogFileHandlerResponse");

      final String RESPONSE_FILE_TOKEN = "file=";
      final String RESPONSE_STATUS_TOKEN = "status=";

      Vector vResponseTokens = null;
      String sResponseToken = null;

      String sLogFileName = null;
      String sLogFileStatus = null;

      LogFile oLogFile = null;
      boolean bLogFileFound = false;

      // Each line is a CSV record such as file=logs/a.log,status=0. The tokens may come in either
      // order, but each must appear exactly once, and any other token throws.
      for (int i = 0; i < vResponse.size(); i++) {
         AppletUtils.debug("vResponse(" + i + "): " + vResponse.get(i));
         vResponseTokens = AppletUtils.parseCSVLine((String)vResponse.get(i));
         sLogFileName = null;
         sLogFileStatus = null;
         for (int j = 0; j < vResponseTokens.size(); j++) {
            sResponseToken = (String)vResponseTokens.get(j);
            if (sResponseToken.startsWith(RESPONSE_FILE_TOKEN)) {
               if (sLogFileName != null) {
                  throw new IllegalArgumentException("UploadModel.processLogFileHandlerResponse: Log File Name: Multiple Parms");
               } else {
                  sLogFileName = sResponseToken.substring(RESPONSE_FILE_TOKEN.length());
               }
            } else if (sResponseToken.startsWith(RESPONSE_STATUS_TOKEN)) {
               if (sLogFileStatus != null) {
                  throw new IllegalArgumentException("UploadModel.processLogFileHandlerResponse: Log File Status: Multiple Parms");
               } else {
                  sLogFileStatus = sResponseToken.substring(RESPONSE_STATUS_TOKEN.length());
               }
            } else {
               throw new IllegalArgumentException("UploadModel.processLogFileHandlerResponse: Invalid Parameter");
            }
         }
         if (sLogFileName == null) {
            throw new IllegalArgumentException("UploadModel.processLogFileHandlerResponse: Log File Name: Missing Parm");
         }
         if (sLogFileStatus == null) {
            throw new IllegalArgumentException("UploadModel.processLogFileHandlerResponse: Log File Status: Missing Parm");
         }
         bLogFileFound = false;
         for (int j = 0; j < vLocalLogFiles.size() && !bLogFileFound; j++) {
            oLogFile = (LogFile)vLocalLogFiles.get(j);
            // The name is matched exactly against getSLogFilePath, and the first match wins. A
            // name with no match throws. A file that was sent but is not mentioned in the response
            // keeps its reset status and is therefore not deleted.
            if (sLogFileName.equals(oLogFile.getSLogFilePath())) {
               if (sLogFileStatus.equals("0")) {
                  oLogFile.setSLogFileStatus(LogFile.LOGFILE_STATUS_UPLOAD_SUCCESSFUL);
               } else {
                  oLogFile.setSLogFileStatus(LogFile.LOGFILE_STATUS_UPLOAD_FAILED);
                  // For a non-zero status of the form text|code with a code from 1 to 200, the raw
                  // status string replaces the generic failure. For example, E|42 is stored as is,
                  // while E|500, E|x, or a status with no | keep LOGFILE_STATUS_UPLOAD_FAILED.
                  // indexOf returns -1 when there is no |, so iCodePos becomes 0.
                  int iCodePos = sLogFileStatus.indexOf("|") + 1;
                  if (iCodePos > 0) {
                     try {
                        int iCode = Integer.parseInt(sLogFileStatus.substring(iCodePos));
                        if (iCode >= 1 && iCode <= 200) {
                           oLogFile.setSLogFileStatus(sLogFileStatus);
                        }
                     } catch (Exception e) {  // continue...
                     }
                  }
               }
               bLogFileFound = true;
            }
         }
         if (!bLogFileFound) {
            throw new IllegalArgumentException("UploadModel.processLogFileHandlerResponse: Log File Name: Invalid Value");
         }
      }

      AppletUtils.debug("Method Exit: UploadModel.processLogFileHandlerResponse");
   }

   private void deleteLogFiles () throws Exception {
      AppletUtils.debug("Method Entry: UploadModel.deleteLogFiles");

      LogFile oLogFile = null;
      File oFile = null;
      boolean bDeleted = false;

      for (int i = 0; i < vLocalLogFiles.size(); i++) {
         oLogFile = (LogFile)vLocalLogFiles.get(i);
         // Only files confirmed by the handler are removed. Each file's outcome is recorded
         // separately, so one failed delete does not stop the rest.
         if (oLogFile.getSLogFileStatus().equals(LogFile.LOGFILE_STATUS_UPLOAD_SUCCESSFUL)) {
            oFile = oLogFile.getOLogFileRoot();
            try {
               // File.delete returns false when the file was not removed. An exception such as a
               // SecurityException is also treated as not deleted.
               bDeleted = oFile.delete();
            } catch (Exception oException) {
               bDeleted = false;
            }
            if (bDeleted) {
               oLogFile.setSLogFileStatus(LogFile.LOGFILE_STATUS_UPLOAD_SUCCESSFUL_DELETED);
            } else {
               oLogFile.setSLogFileStatus(LogFile.LOGFILE_STATUS_UPLOAD_SUCCESSFUL_NOT_DELETED);
            }
         }
      }

      AppletUtils.debug("Method Exit: UploadModel.deleteLogFiles");
   }

//   MUTATOR METHODS
   
   public void setVLocalLogFiles (Vector vLocalLogFiles) {
      this.vLocalLogFiles = vLocalLogFiles;
   }

   public void setOLogFileHandlerURL (URL oLogFileHandlerURL) {
      this.oLogFileHandlerURL = oLogFileHandlerURL;
   }

   public void setIUploadMaxLogFiles (int iUploadMaxLogFiles) {
      this.iUploadMaxLogFiles = iUploadMaxLogFiles;
   }

   public void setLUploadMaxLogFileLength (long lUploadMaxLogFileLength) {
      this.lUploadMaxLogFileLength = lUploadMaxLogFileLength;
   }

   public void setIUploadBufferSize (int iUploadBufferSize) {
      this.iUploadBufferSize = iUploadBufferSize;
   }

   public void setOMGMEventController (MGMEventController oMGMEventController) {
      this.oMGMEventController = oMGMEventController;
   }

   public void setOAccessControlContext (AccessControlContext oAccessControlContext) {
      this.oAccessControlContext = oAccessControlContext;
   }

//   ACCESSOR METHODS

   public int getITotalUploadKiloBytes () {
      // Sums the recorded lengths of all selected files, including any that the upload limits will
      // later skip. The sum is kept in a long to avoid int overflow before dividing.
      AppletUtils.debug("Method Entry: LogFileModel.getTotalUploadKiloBytes");

      AppletUtils.assertCondition(vLocalLogFiles != null, "Must first call checkForLogFiles()");

      long lUploadBytes = 0;
      for (int i = 0; i < vLocalLogFiles.size(); i++) {
         if (((LogFile)vLocalLogFiles.get(i)).getBLogFileSelectedForUpload()) {
            lUploadBytes += ((LogFile)vLocalLogFiles.get(i)).getLLogFileLength();
         }
      }
      // Integer division truncates, so 1500 bytes gives 1 and 1023 bytes gives 0.
      int iUploadKiloBytes = (int) (lUploadBytes / 1024);

      AppletUtils.debug("Method Exit: LogFileModel.getTotalUploadKiloBytes");
      return iUploadKiloBytes;
   }

   public boolean isBUploadDone () {
      return bUploadDone;
   }

   public void resetBUploadDone () {
      // run also clears the flag when it starts; this lets a caller clear it before the next
      // thread is started.
      bUploadDone = false;
   }

   public Exception getOUploadException () {
      return oUploadException;
   }

}
