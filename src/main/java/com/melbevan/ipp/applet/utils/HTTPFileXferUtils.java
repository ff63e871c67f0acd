package com.melbevan.ipp.applet.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * <p>
 * Title: HTTPFileXferUtils
 * </p>
 * <p>
 * Description: Used to download and upload files using HTTP
 * </p>
 */
public class HTTPFileXferUtils {
   private volatile long   lTotalBytesDownloaded                            = 0;
   private volatile long   lTotalBytesUploaded                              = 0;
   protected volatile long lDownloadSize                                    = 0;
   protected volatile boolean bStopThread                                   = false;
   protected String        sTransferManifest                                = null;

   private static final String FILE_NAME_TRANSFER_MANIFEST                  = "TransferManifest.xml";
   private static final String FILE_NAME_INSTALL_LST                        = "install.lst";
   protected static final int STREAMER_STATUS_CODE_USE_CASE_ERROR           = 599;
   protected static final String STREAMER_HEADER_ATTRIBUTE_MGMERROR         = "MGMError";
   private static final String STREAMER_HEADER_ATTRIBUTE_TOTAL_SIZE         = "totalsize";
   private static final String HTTP_HEADER_ATTRIBUTE_MD5_CHECKSUM           = "Content-MD5";

   /**
    * Thread - Used to set 'bStopThread' flag
    * 
    */
   public void stopThread() {
      bStopThread = true;
   }

   /**
    * Downloads and extracts a Dynamic Zip file
    * 
    * @param String sCookies - Cookies sent for authentication
    * @param URL oURL - URL containing Dynamic Zip Package to download and
    *        extract
    * @param File oRootFile - Root directory on the client to extract files
    * @param String sInstallPackageDirectory - expected name of Root directory
    *        in zip file returned via HTTP
    * @param long lInstallPackageMaxDownloadSize - Maximum download size allowed
    * @param int iInstallPackageBufferSize - Read buffer size
    * @exception Exception
    */
   protected void downloadDynamicZipped(String sCookies, URL oURL, File oRootFile, String sInstallPackageDirectory, long lInstallPackageMaxDownloadSize,
         int iInstallPackageBufferSize) throws Exception {
      AppletUtils.debug("Method Entry: HTTPFileXferUtils.downloadDynamicZipped");
      AppletUtils.debug("oURL = " + oURL);

      HttpURLConnection oHttpURLConnection = null;
      int iResponseCode = 0;
      String sResponseMessage = null;
      String sDownloadSize = null;
      InputStream oInputStream = null;
      DataOutputStream oDataOutputStream = null;
      ZipInputStream oZipInputStream = null;
      ZipEntry oZipEntry = null;
      String sLocalPathAndFile = null;
      int iLastFileSeperator = 0;
      File oFileOutput = null;
      FileOutputStream oFileOutputStream = null;
      FileDescriptor oFileDescriptor = null;
      OutputStream oOutputStream = null;

      sTransferManifest = "";

      try {
         // Send request to server
         if (oURL.getProtocol().equalsIgnoreCase("https")) {
            oHttpURLConnection = (HttpsURLConnection) oURL.openConnection();
         } else {
            oHttpURLConnection = (HttpURLConnection) oURL.openConnection();
         }
         oHttpURLConnection.setDoInput(true);
         oHttpURLConnection.setDoOutput(true);
         oHttpURLConnection.setUseCaches(false);
         oHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         oHttpURLConnection.setRequestProperty("Cookie", sCookies);

         // Tell server there is no content in the request
         oDataOutputStream = new DataOutputStream(oHttpURLConnection.getOutputStream());
         oDataOutputStream.flush();
         oDataOutputStream.close();

         // Check whether the server reported a use case error
         iResponseCode = oHttpURLConnection.getResponseCode();
         sResponseMessage = oHttpURLConnection.getHeaderField(STREAMER_HEADER_ATTRIBUTE_MGMERROR);
         AppletUtils.debug("iResponseCode: " + iResponseCode);
         AppletUtils.debug("sResponseMessage: " + sResponseMessage);

         if (iResponseCode == STREAMER_STATUS_CODE_USE_CASE_ERROR) {
            // No body is read on this path, so release the connection
            oHttpURLConnection.disconnect();
            throw new MGMException(sResponseMessage);
         }

         // Set expected total size for download
         sDownloadSize = oHttpURLConnection.getHeaderField(STREAMER_HEADER_ATTRIBUTE_TOTAL_SIZE);
         if ((sDownloadSize != null) && (sDownloadSize.length() > 0)) {
            lDownloadSize = Long.parseLong(sDownloadSize);
         }

         // Create input stream
         oInputStream = oHttpURLConnection.getInputStream();
         oZipInputStream = new ZipInputStream(new BufferedInputStream(oInputStream));

         // Extract all the files
         oZipEntry = oZipInputStream.getNextEntry();
         while ((oZipEntry != null) && !bStopThread) {
            sLocalPathAndFile = oZipEntry.getName();
   		   sLocalPathAndFile = sLocalPathAndFile.replace('\\', File.separatorChar);
   		   iLastFileSeperator = sLocalPathAndFile.lastIndexOf(File.separator);

            // Ensure only files in the install package directory are extracted
            if (!sLocalPathAndFile.equalsIgnoreCase(FILE_NAME_TRANSFER_MANIFEST)
                  && !sLocalPathAndFile.equalsIgnoreCase(FILE_NAME_INSTALL_LST)
                  && !sLocalPathAndFile.startsWith(sInstallPackageDirectory + File.separator)) {
               throw new Exception("HTTPFileXferUtils.downloadDynamicZipped: Invalid Install Directory");
            }
            // Reject parent directory references that would leave the install directory
            if ((File.separator + sLocalPathAndFile + File.separator).indexOf(File.separator + ".." + File.separator) >= 0) {
               throw new Exception("HTTPFileXferUtils.downloadDynamicZipped: Invalid Install Directory");
            }

            // Create directories if necessary
            createDirectories(oRootFile, sLocalPathAndFile);

            // Extract TransferManifest.xml and add to sTransferManifest
            if (sLocalPathAndFile.endsWith(FILE_NAME_TRANSFER_MANIFEST)) {
               byte[] bBuffer = new byte[iInstallPackageBufferSize];
               int iBytesRead = 0;
               // Collect the whole file first, so a character split between two reads is decoded whole
               ByteArrayOutputStream oManifestBytes = new ByteArrayOutputStream();

               while (((iBytesRead = oZipInputStream.read(bBuffer)) != -1) && !bStopThread) {
                  // Copy only the bytes read so leftover buffer content is
                  // not appended to the manifest
                  oManifestBytes.write(bBuffer, 0, iBytesRead);

                  lTotalBytesDownloaded += iBytesRead;
                  if (lTotalBytesDownloaded > lInstallPackageMaxDownloadSize) {
                     throw new Exception("HTTPFileXferUtils.downloadDynamicZipped: Maximum Download Size Exceeded");
                  }
               }
               sTransferManifest += oManifestBytes.toString("UTF-8");
            }
            // Extract file if not a directory entry
            else if (sLocalPathAndFile.length() > iLastFileSeperator + 1) {

               oFileOutput = new File(oRootFile, sLocalPathAndFile);
               oFileOutputStream = new FileOutputStream(oFileOutput);
               oFileDescriptor = oFileOutputStream.getFD();
               oOutputStream = new BufferedOutputStream(oFileOutputStream);

               byte[] bBuffer = new byte[iInstallPackageBufferSize];
               int iBytesRead = 0;

               while (((iBytesRead = oZipInputStream.read(bBuffer)) != -1) && !bStopThread) {
                  oOutputStream.write(bBuffer, 0, iBytesRead);
                  lTotalBytesDownloaded += iBytesRead;
                  if (lTotalBytesDownloaded > lInstallPackageMaxDownloadSize) {
                     throw new Exception("HTTPFileXferUtils.downloadDynamicZipped: Maximum Download Size Exceeded");
                  }
               }

               oOutputStream.flush();
               oFileDescriptor.sync();
               oOutputStream.close();
            }

            // Get next entry
            oZipEntry = oZipInputStream.getNextEntry();
         }
      } finally {
         try {
            // Close streams
            if (oZipInputStream != null) {
               oZipInputStream.close();
            }
            if (oInputStream != null) {
               oInputStream.close();
            }
            if (oOutputStream != null) {
               oOutputStream.flush();
               oFileDescriptor.sync();
               oOutputStream.close();
            }
         } catch (Exception e) {
            // Exception closing streams; do nothing
         }
      }

      AppletUtils.debug("lTotalBytesDownloaded = " + lTotalBytesDownloaded);
      AppletUtils.debug("Method Exit: HTTPFileXferUtils.downloadDynamicZipped");
   }

   /**
    * Downloads a Static file
    * 
    * @param URL oURL - URL of the static file to download
    * @param Vector vValidCacheURLs - list of VALID URLs to retrieve static files
    *        from
    * @param File oRootFile - Root directory on the client to extract files
    * @param String sLocalPathAndFile - File & Path to download locally
    * @param String sInstallPackageDirectory - expected name of Root directory
    *        of the local path
    * @param long lInstallPackageMaxDownloadSize - Maximum download size allowed
    * @param int iInstallPackageBufferSize - Read buffer size
    * @exception Exception
    */
   protected void downloadStaticFile(URL oURL, Vector vValidCacheURLs, File oRootFile, String sLocalPathAndFile, String sInstallPackageDirectory,
         long lInstallPackageMaxDownloadSize, int iInstallPackageBufferSize) throws Exception {
      AppletUtils.debug("Method Entry: HTTPFileXferUtils.downloadStaticFile");
      AppletUtils.debug("oURL = " + oURL);
      AppletUtils.debug("sLocalPathAndFile = " + sLocalPathAndFile);

      HttpURLConnection oHttpURLConnection = null;
      InputStream oInputStream = null;
      FileOutputStream oFileOutputStream = null;
      FileDescriptor oFileDescriptor = null;
      OutputStream oOutputStream = null;
      String sMD5Downloaded = null;
      String sMD5Calculated = null;

      try {
         // Validate the URL
         String sURL = oURL.toExternalForm();
         boolean bValidURL = false;
         for (int i = 0; (i < vValidCacheURLs.size()) && !bValidURL; i++) {
            if (sURL.startsWith((String) vValidCacheURLs.get(i))) {
               bValidURL = true;
            }
         }
         if (!bValidURL) {
            throw new Exception("HTTPFileXferUtils.downloadStaticFile: Invalid Cached File URL");
         }

		   // Ensure the path uses the correct separator
		   sLocalPathAndFile = sLocalPathAndFile.replace('\\', File.separatorChar);
         // Validate the path and file stored locally
         if (!sLocalPathAndFile.startsWith(sInstallPackageDirectory + File.separator)) {
            throw new Exception("HTTPFileXferUtils.downloadStaticFile: Invalid Install Directory");
         }
         // Reject parent directory references that would leave the install directory
         if ((File.separator + sLocalPathAndFile + File.separator).indexOf(File.separator + ".." + File.separator) >= 0) {
            throw new Exception("HTTPFileXferUtils.downloadStaticFile: Invalid Install Directory");
         }

         // Create directories if necessary
         createDirectories(oRootFile, sLocalPathAndFile);

         // Open connection to server
         if (oURL.getProtocol().equalsIgnoreCase("https")) {
            oHttpURLConnection = (HttpsURLConnection) oURL.openConnection();
         } else {
            oHttpURLConnection = (HttpURLConnection) oURL.openConnection();
         }
         oHttpURLConnection.setDoInput(true);
         oHttpURLConnection.setDoOutput(true);
         oHttpURLConnection.setUseCaches(false);

         // Create input streams
         oInputStream = oHttpURLConnection.getInputStream();
         sMD5Downloaded = oHttpURLConnection.getHeaderField(HTTP_HEADER_ATTRIBUTE_MD5_CHECKSUM);

         oFileOutputStream = new FileOutputStream(new File(oRootFile, sLocalPathAndFile));
         oFileDescriptor = oFileOutputStream.getFD();
         oOutputStream = new BufferedOutputStream(oFileOutputStream);

         // Calculate MD5 checksum & write to file
         MessageDigest oMessageDigest = MessageDigest.getInstance("MD5");
         oMessageDigest.reset();

         byte[] bBuffer = new byte[iInstallPackageBufferSize];
         int iBytesRead = 0;
         long lFileBytesDownloaded = 0;

         while (((iBytesRead = oInputStream.read(bBuffer)) != -1) && !bStopThread) {
            oMessageDigest.update(bBuffer, 0, iBytesRead);
            oOutputStream.write(bBuffer, 0, iBytesRead);
            lTotalBytesDownloaded += iBytesRead;
            lFileBytesDownloaded += iBytesRead;

            if (lTotalBytesDownloaded > lInstallPackageMaxDownloadSize) {
               throw new Exception("HTTPFileXferUtils.downloadStaticFile: Maximum Download Size Exceeded");
            }
         }

         // Flush and sync here, so a failure to write the file fails the download
         oOutputStream.flush();
         oFileDescriptor.sync();
         oOutputStream.close();

         if (lFileBytesDownloaded == 0) {
            throw new Exception("HTTPFileXferUtils.downloadStaticFile: Static File Not Found");
         }

         sMD5Calculated = "0X" + AppletUtils.byteArrayToHexString(oMessageDigest.digest());
         if (!sMD5Calculated.equalsIgnoreCase(sMD5Downloaded)) {
            throw new Exception("HTTPFileXferUtils.downloadStaticFile: Calculated MD5 (" + sMD5Calculated + ") != Downloaded MD5 (" + sMD5Downloaded
                  + ") ");
         }
      } finally {
         try {
            // Close streams
            if (oInputStream != null) {
               oInputStream.close();
            }
            if (oOutputStream != null) {
               oOutputStream.flush();
               oFileDescriptor.sync();
               oOutputStream.close();
            }
         } catch (Exception e) {
            // Exception closing streams
         }
      }

      AppletUtils.debug("lTotalBytesDownloaded = " + lTotalBytesDownloaded);
      AppletUtils.debug("Method Exit: HTTPFileXferUtils.downloadStaticFile");
   }

   /**
    * Used to create directories specified in sLocalPathAndFile string
    * 
    * @param File oRootFile - Root directory on the client
    * @param String sLocalPathAndFile - File & Path to download locally
    * @exception Exception
    */
   private void createDirectories(File oRootFile, String sLocalPathAndFile) throws Exception {
      AppletUtils.debug("Method Entry: HTTPFileXferUtils.createDirectories");

      String sLocalPath = null;
      File oLocalPath = null;
      boolean bDirectoryCreated = false;
      int iLastFileSeperator = 0;

      // Create directories if necessary
      iLastFileSeperator = sLocalPathAndFile.lastIndexOf(File.separator);
      if (iLastFileSeperator > 0) {
         sLocalPath = sLocalPathAndFile.substring(0, iLastFileSeperator);
         oLocalPath = new File(oRootFile, sLocalPath);
         bDirectoryCreated = true;

         if (!oLocalPath.exists()) {
            bDirectoryCreated = oLocalPath.mkdirs();
         }

         if (!bDirectoryCreated) {
            throw new IllegalArgumentException("HTTPFileXferUtils.downloadStaticZipped: Unable to Create Directories");
         }
      }

      AppletUtils.debug("Method Exit: HTTPFileXferUtils.createDirectories");
   }

   /**
    * Upload zipped files to server
    * 
    * @param URL oURL - URL used to upload local files to the server
    * @param Vector vLocalFiles - List of local files to upload to server
    * @param int iUploadBufferSize - Read buffer size
    * @return Vector - lines of the server response
    * @exception Exception
    */
   protected Vector uploadZipped(URL oURL, Vector vLocalFiles, int iUploadBufferSize) throws Exception {
      AppletUtils.debug("Method Entry: HTTPFileXferUtils.uploadZipped");
      AppletUtils.debug("oURL = " + oURL);

      URLConnection oURLConnection = null;
      File oFile = null;
      InputStream oInputStream = null;
      ZipOutputStream oZipOutputStream = null;
      ZipEntry oZipEntry = null;
      BufferedReader oBufferedReader = null;
      String sResponseLine = null;
      Vector vResponse = new Vector();

      try {
        // Open a connection to server
        if (oURL.getProtocol().equalsIgnoreCase("https")) {
           oURLConnection = (HttpsURLConnection) oURL.openConnection();
        } else {
           oURLConnection = (HttpURLConnection) oURL.openConnection();
        }
         oURLConnection.setDoOutput(true);
         oURLConnection.setUseCaches(false);

         // Create an output stream
         oZipOutputStream = new ZipOutputStream(oURLConnection.getOutputStream());

         // Read local files, zip, and write to server
         byte[] bBuffer = new byte[iUploadBufferSize];
         int iBytesRead = 0;

         for (int i = 0; (i < vLocalFiles.size()) && !bStopThread; i++) {
            oFile = (File) vLocalFiles.get(i);

            oZipEntry = new ZipEntry(oFile.getPath());
            oZipEntry.setMethod(ZipEntry.DEFLATED);
            oZipOutputStream.putNextEntry(oZipEntry);

            oInputStream = new BufferedInputStream(new FileInputStream(oFile));
            while (((iBytesRead = oInputStream.read(bBuffer)) != -1) && !bStopThread) {
               oZipOutputStream.write(bBuffer, 0, iBytesRead);
               lTotalBytesUploaded += iBytesRead;
            }
            oInputStream.close();
            oZipOutputStream.closeEntry();
         }
         oZipOutputStream.flush();
         oZipOutputStream.close();

         // Get the response
         oBufferedReader = new BufferedReader(new InputStreamReader(oURLConnection.getInputStream()));
         sResponseLine = oBufferedReader.readLine();
         while (sResponseLine != null) {
            vResponse.add(sResponseLine);
            sResponseLine = oBufferedReader.readLine();            
         } 
                           
      } finally {
         try {
            // Close streams
            if (oInputStream != null) {
               oInputStream.close();
            }
            if (oZipOutputStream != null) {
               oZipOutputStream.close();
            }
            if (oBufferedReader != null) {
               oBufferedReader.close();
            }
         } catch (Exception e) {
            // Exception closing streams; do nothing
         }
      }

      AppletUtils.debug("lTotalBytesUploaded = " + lTotalBytesUploaded);
      AppletUtils.debug("Method Exit: HTTPFileXferUtils.uploadZipped");
      return vResponse;
   }

   /**
    * Returns total bytes downloaded
    * 
    * @return long - lTotalBytesDownloaded
    */
   public long getLTotalBytesDownloaded() {
      return lTotalBytesDownloaded;
   }

   /**
    * Returns total kilobytes downloaded
    * 
    * @return int - (lTotalBytesDownloaded / 1024)
    */
   public int getITotalKiloBytesDownloaded() {
      return (int) (lTotalBytesDownloaded / 1024);
   }

   /**
    * Resets the total bytes downloaded
    */
   public void resetLTotalBytesDownloaded() {
      lTotalBytesDownloaded = 0;
   }

   /**
    * Returns total bytes uploaded
    * 
    * @return long - lTotalBytesUploaded
    */
   public long getLTotalBytesUploaded() {
      return lTotalBytesUploaded;
   }

   /**
    * Returns total kilobytes uploaded
    * 
    * @return int - (lTotalBytesUploaded / 1024)
    */
   public int getITotalKiloBytesUploaded() {
      return (int) (lTotalBytesUploaded / 1024);
   }

   /**
    * Resets the total bytes uploaded
    */
   public void resetLTotalBytesUploaded() {
      lTotalBytesUploaded = 0;
   }
}
