/*
 * Drives the applet's download through its page, the way a user would. Each test makes an empty
 * drive folder, starts the remote service, opens its page and refreshes the drive list; teardown
 * closes all three in reverse. download starts the install on a drive name and polls until the
 * applet reports it done, so every later check reads the finished state. The checks cover the
 * files that land on the drive, the progress counters and the control status a failure leaves
 * behind.
 */
package com.melbevan.ipp.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.BrowserHost;
import standin.RemoteService;

public class TransferAppletDownloadTest {

    private RemoteService oService;
    private BrowserHost oHost;
    private TransferApplet oApplet;
    private File oDrive;

    @Before
    public void openPage() throws Exception {
        oDrive = AppletTestSupport.makeDrive("DownloadTest");
        oService = AppletTestSupport.startService();
        oHost = AppletTestSupport.openPage(RemoteService.URL);
        oApplet = AppletTestSupport.applet(oHost);
        // Loads the drive list, which now holds the folder made above; the second test shows that
        // a download on a name not in the list ends in CONTROL|14.
        oApplet.DMRefreshDrives();
    }

    @After
    public void closePage() throws Exception {
        oHost.close();
        oService.stop();
        AppletTestSupport.remove(oDrive);
    }

    private void download(String sDriveName) throws Exception {
        oApplet.IMStartDownload(sDriveName);
        // waitFor returns after ten seconds without failing, so the assertion below is what turns
        // a stuck download into a failure.
        AppletTestSupport.waitFor(() -> oApplet.IMIsBInstallDone());
        assertTrue(oApplet.IMIsBInstallDone());
    }

    @Test
    public void downloadPutsThePackageAndItsCachedFilesOnTheDrive() throws Exception {
        download(oDrive.getPath());

        // CONTROL|0 is the status after a download that ended without error.
        assertEquals("CONTROL|0", oApplet.getSControlStatus());
        // Each pair is a file under stubs/service and the place it must land on the drive: package
        // files keep their path under SYNC, while the cached policies.xml lands directly in SYNC.
        String[][] aServedAndLanded = {{"package/SYNC/readme.txt", "SYNC/readme.txt"},
                {"package/SYNC/setup/setup.cfg", "SYNC/setup/setup.cfg"}, {"cache/policies.xml", "SYNC/policies.xml"}};
        for (String[] aFile : aServedAndLanded) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/service", aFile[0]).toPath()),
                    Files.readAllBytes(new File(oDrive, aFile[1]).toPath()));
        }
        assertTrue(oApplet.IMGetIDownloadSizeKiloBytes() > 0);
        // Every expected kilobyte was counted as downloaded, so the two progress numbers end
        // equal.
        assertEquals(oApplet.IMGetIDownloadSizeKiloBytes(), oApplet.IMGetITotalKiloBytesDownloaded());
    }

    @Test
    public void downloadFailuresBecomeTheControlStatus() throws Exception {
        // A drive that is not loaded.
        download("/volumes/NoSuchDrive");
        assertEquals("CONTROL|14", oApplet.getSControlStatus());

        // The service's own code: a restarted service no longer knows the page's session.
        oService.stop();
        // A restarted service no longer knows the page's session, so the control status becomes
        // the text of the service's MGMError header.
        oService = AppletTestSupport.startService();
        download(oDrive.getPath());
        assertEquals(RemoteService.MGM_ERROR_NO_SESSION, oApplet.getSControlStatus());
        // The refused download leaves no SYNC folder on the drive.
        assertTrue(!new File(oDrive, "SYNC").exists());
    }
}
