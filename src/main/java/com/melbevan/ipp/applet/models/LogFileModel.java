/*
 * Scans a set of drives for log files whose names match a regular expression and keeps them as
 * LogFile entries. The drive list, relative directory and name pattern must all be set before
 * refreshLogFiles, which asserts each is non-null. Every refresh empties the list first, so
 * getILogFiles and getOLogFile see only the latest scan, ordered by drive and then by listFiles.
 */
package com.melbevan.ipp.applet.models;

import com.melbevan.ipp.applet.utils.AppletUtils;

import java.io.File;
import java.util.Vector;

public class LogFileModel
{
  /**
   * getVLocalLogFiles returns this same Vector, so a caller holding it sees it cleared and
   * refilled by each refresh.
   */
  private Vector vLocalLogFiles = new Vector();
  private Vector vFileRoots;
  /**
   * Uses '.' between directories, e.g. "logs.app" becomes logs/app where the separator is '/'.
   */
  private String sLocalLogFileDirectory;
  /**
   * Matched by String.matches against the whole name, so "app" misses "app.log" while "app.*"
   * matches it.
   */
  private String sLogFileNamePattern;

  // The following characters separate directories in a path -
  public static final char LOCALPATH_SEPERATOR = '.';      // in sLocalLogFileDirectory

  public void refreshLogFiles()
  {
    AppletUtils.debug("Method Entry: LogFileModel.checkForLogFiles");
        
    AppletUtils.assertCondition((this.vFileRoots != null),
      "Must first call setVFileRoots()");
    AppletUtils.assertCondition((this.sLocalLogFileDirectory != null),
      "Must first call setSLocalLogFileDirectory()");
    AppletUtils.assertCondition((this.sLogFileNamePattern != null),
      "Must first call setSLogFileNamePattern()");

    this.vLocalLogFiles.clear();

    String sLogFileName = null;
    String sLogFilePath = null;
    long   lLogFileLength = 0L;
    LogFile oLogFile = null;

    String sLocalizedLogFileDirectory = null;
    
    sLocalizedLogFileDirectory =
      this.getSLocalLogFileDirectory().
        replace(LogFileModel.LOCALPATH_SEPERATOR, File.separator.charAt(0));

    for (int i = 0; i < this.vFileRoots.size(); i++)
    {
      Drive oFileRoot = (Drive)this.vFileRoots.get(i);

      if (oFileRoot.getBSyncFootprint() == true)
      {
        File oLogFileDirectory =
          new File(oFileRoot.getODriveRoot(), sLocalizedLogFileDirectory);

        if (oLogFileDirectory.exists() && oLogFileDirectory.isDirectory())
        {
          // listFiles gives null for a directory that cannot be read; it then adds nothing.
          File oFiles[] = oLogFileDirectory.listFiles();

          for (int j = 0; oFiles != null && j < oFiles.length; j++)
          {
            // Only plain files directly inside the directory count; subdirectories are not
            // searched.
            if (oFiles[j].isFile() == true)
            {
              if (oFiles[j].getName().matches(this.getSLogFileNamePattern()))
              {
                // toString keeps the path as built from the drive root; getAbsolutePath resolves
                // it to a full path.
                sLogFileName = oFiles[j].toString();
                sLogFilePath = oFiles[j].getAbsolutePath();
                lLogFileLength = oFiles[j].length();

                oLogFile = new LogFile(sLogFileName, sLogFilePath, lLogFileLength, oFiles[j]);

                this.vLocalLogFiles.add(oLogFile);

              } // if (oFiles[j].getName().matches(getSLogFileNamePattern()))

            } // if (oFiles[j].isFile() == true)

          } // for (int j = 0; oFiles != null && j < oFiles.length; j++)

        } // if (oLogFileDirectory.exists() && oLogFileDirectory.isDirectory())

      } // if (oFileRoot.getBSyncFootprint() == true)

    } // for (int i = 0; i < this.vFileRoots.size(); i++)

    AppletUtils.debug("Method Exit: LogFileModel.checkForLogFiles");
  }

  public Vector getVLocalLogFiles()
  {
    return this.vLocalLogFiles;
  }

  public int getILogFiles()
  {
    return this.vLocalLogFiles.size();
  }

  public LogFile getOLogFile(int iLogFileNumber)
  {
    // Index follows the last refresh's order; an out-of-range index makes Vector.get throw
    // ArrayIndexOutOfBoundsException.
    return (LogFile)this.vLocalLogFiles.get(iLogFileNumber);
  }

  public Vector getVFileRoots()
  {
    return this.vFileRoots;
  }

  public void setVFileRoots(Vector vFileRoots)
  {
    // Each element must be a Drive, since refreshLogFiles casts every entry.
    this.vFileRoots = vFileRoots;
  }

  public String getSLocalLogFileDirectory()
  {
    return this.sLocalLogFileDirectory;
  }

  public void setSLocalLogFileDirectory(String sLocalLogFileDirectory)
  {
    this.sLocalLogFileDirectory = sLocalLogFileDirectory;
  }

  public String getSLogFileNamePattern()
  {
    return this.sLogFileNamePattern;
  }

  public void setSLogFileNamePattern(String sLogFileNamePattern)
  {
    this.sLogFileNamePattern = sLogFileNamePattern;
  }

}
