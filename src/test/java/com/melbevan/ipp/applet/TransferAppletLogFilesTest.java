/*
 * Covers the applet's log file list and the upload of selected logs through the page. Setup makes
 * one drive with three .log files under SYNC/logs plus files that must not be listed, and a second
 * drive whose log sits directly in SYNC. It then refreshes drives first and log files second.
 * logFiles narrows the applet's list to this test's drives and maps each path to its index; the
 * tests pass those indexes to the index-based getters and setters. Uploads are polled until done,
 * then checked on the drive, in the applet's statuses and in the service's uploads folder.
 */
package com.melbevan.ipp.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.BrowserHost;
import standin.RemoteService;

public class TransferAppletLogFilesTest {

    private RemoteService oService;
    private BrowserHost oHost;
    private TransferApplet oApplet;
    private File oDrive;
    private File oUnsynced;

    @Before
    public void openPage() throws Exception {
        oDrive = AppletTestSupport.makeDrive("LogFilesTest", "SYNC/logs/1.log", "SYNC/logs/2.log",
                "SYNC/logs/3.log", "SYNC/logs/notes.txt", "other.log");
        // Its log is in SYNC rather than SYNC/logs, and the first test's count of three expects it
        // to stay unlisted.
        oUnsynced = AppletTestSupport.makeDrive("LogFilesUnsynced", "SYNC/1.log");
        // Clears files uploaded in earlier runs, so the checks on UPLOADS see only this run's
        // files.
        AppletTestSupport.remove(AppletTestSupport.UPLOADS);
        oService = AppletTestSupport.startService();
        oHost = AppletTestSupport.openPage(RemoteService.URL);
        oApplet = AppletTestSupport.applet(oHost);
        oApplet.DMRefreshDrives();
        oApplet.LMRefreshLogFiles();
    }

    @After
    public void closePage() throws Exception {
        oHost.close();
        oService.stop();
        AppletTestSupport.remove(oDrive);
        AppletTestSupport.remove(oUnsynced);
    }

    /**
     * This test's log files by path, and their index.
     */
    private Map<String, Integer> logFiles() throws Exception {
        Map<String, Integer> hLogFiles = new HashMap<String, Integer>();
        for (int i = 0; i < oApplet.LMGetILogFiles(); i++) {
            // Keeps only paths under the two drives made here and ignores logs on any other folder
            // of /volumes.
            if (oApplet.LMGetSLogFilePath(i).startsWith("/volumes/LogFiles")) {
                hLogFiles.put(oApplet.LMGetSLogFilePath(i), i);
            }
        }
        return hLogFiles;
    }

    private int index(String sName) throws Exception {
        // Unboxing the map value throws if the file is not listed, so a missing log fails the test
        // at once.
        return logFiles().get("/volumes/LogFilesTest/SYNC/logs/" + sName);
    }

    @Test
    public void refreshFindsTheLogFilesOfSyncedDrives() throws Exception {
        assertEquals(3, logFiles().size());
        int i = index("2.log");
        // The name getter returns the full path, the same text as the path key.
        assertEquals("/volumes/LogFilesTest/SYNC/logs/2.log", oApplet.LMGetSLogFileName(i));
        assertEquals(new File(oDrive, "SYNC/logs/2.log").length(), oApplet.LMGetLLogFileLength(i));
        // A listed file starts as NotUploaded and unselected.
        assertEquals("NotUploaded", oApplet.LMGetSLogFileStatus(i));
        assertFalse(oApplet.LMGetBLogFileSelectedForUpload(i));
        oApplet.LMSetBLogFileSelectedForUpload(i, true);
        assertTrue(oApplet.LMGetBLogFileSelectedForUpload(i));
    }

    @Test
    public void uploadSendsTheSelectedFilesAndDeletesThem() throws Exception {
        byte[] aLog = Files.readAllBytes(new File(oDrive, "SYNC/logs/1.log").toPath());
        oApplet.LMSetBLogFileSelectedForUpload(index("1.log"), true);
        oApplet.LMSetBLogFileSelectedForUpload(index("3.log"), true);
        oApplet.UMStartUpload();
        AppletTestSupport.waitFor(() -> oApplet.UMIsBUploadDone());

        // The debug info is the assertion message, so a failed upload shows its cause.
        assertEquals(oApplet.getSDebugInfo(), "CONTROL|0", oApplet.getSControlStatus());
        assertEquals("UploadSuccessfulDeleted", oApplet.LMGetSLogFileStatus(index("1.log")));
        assertEquals("UploadSuccessfulDeleted", oApplet.LMGetSLogFileStatus(index("3.log")));
        assertEquals("NotUploaded", oApplet.LMGetSLogFileStatus(index("2.log")));
        // A successful upload deletes the sent file, while the unselected 2.log stays.
        assertFalse(new File(oDrive, "SYNC/logs/1.log").exists());
        assertTrue(new File(oDrive, "SYNC/logs/2.log").exists());
        // The service stores each upload under UPLOADS at the drive path without its leading
        // slash.
        assertArrayEquals(aLog, Files.readAllBytes(
                new File(AppletTestSupport.UPLOADS, "volumes/LogFilesTest/SYNC/logs/1.log").toPath()));
        assertTrue(new File(AppletTestSupport.UPLOADS, "volumes/LogFilesTest/SYNC/logs/3.log").exists());
    }

    @Test
    public void uploadWithTheServiceDownFails() throws Exception {
        // Stopping the service before the upload means it cannot be reached; the test expects
        // CONTROL|18 and the file left in place.
        oService.stop();
        oApplet.LMSetBLogFileSelectedForUpload(index("2.log"), true);
        oApplet.UMStartUpload();
        AppletTestSupport.waitFor(() -> oApplet.UMIsBUploadDone());

        // This is checked here because waitFor may have run out of time.
        assertTrue(oApplet.UMIsBUploadDone());
        assertEquals("CONTROL|18", oApplet.getSControlStatus());
        assertTrue(new File(oDrive, "SYNC/logs/2.log").exists());
    }
}
