/*
 * Checks the applet's drive list, which it builds from the folders under /volumes. Setup makes one
 * drive with a SYNC folder holding a log and one empty drive, and keeps a name free for a drive
 * the first test adds later. loadedDrives reads whatever list the applet has loaded through its
 * index-based getters, so every check after a refresh or a filter call sees only the drives that
 * call chose. The first test covers refresh and the new flag; the second covers the calls that
 * reload the list by name, status and SYNC footprint.
 */
package com.melbevan.ipp.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.BrowserHost;
import standin.RemoteService;

public class TransferAppletDrivesTest {

    private RemoteService oService;
    private BrowserHost oHost;
    private TransferApplet oApplet;
    private File oSynced;
    private File oPlain;
    private File oAdded;

    @Before
    public void openPage() throws Exception {
        oSynced = AppletTestSupport.makeDrive("DrivesSynced", "SYNC/logs/a.log");
        oPlain = AppletTestSupport.makeDrive("DrivesPlain");
        // This only names the folder and does not create it: the first test makes it between two
        // refreshes so that it shows up as new.
        oAdded = new File(AppletTestSupport.VOLUMES, "DrivesAdded");
        oService = AppletTestSupport.startService();
        oHost = AppletTestSupport.openPage(RemoteService.URL);
        oApplet = AppletTestSupport.applet(oHost);
    }

    @After
    public void closePage() throws Exception {
        oHost.close();
        oService.stop();
        AppletTestSupport.remove(oSynced);
        AppletTestSupport.remove(oPlain);
        // remove does nothing for a folder that does not exist, so this teardown also works when a
        // test never made the added drive.
        AppletTestSupport.remove(oAdded);
    }

    /**
     * The loaded drives by name: index, then "description|status|new|footprint".
     */
    private Map<String, String> loadedDrives() throws Exception {
        Map<String, String> hDrives = new HashMap<String, String>();
        // The count and every getter refer to the drives currently loaded, not to all drives
        // found.
        for (int i = 0; i < oApplet.DMGetIDrives(); i++) {
            // For the synced drive right after the first refresh this gives
            // "DrivesSynced|ok|true|true", where the description is the folder name.
            hDrives.put(oApplet.DMGetSDriveName(i), oApplet.DMGetSDriveDescription(i) + "|"
                    + oApplet.DMGetSDriveStatus(i) + "|" + oApplet.DMGetBNewDrive(i) + "|"
                    + oApplet.DMGetBSyncFootprint(i));
        }
        return hDrives;
    }

    @Test
    public void refreshListsTheFoldersUnderVolumesAndMarksNewOnes() throws Exception {
        oApplet.DMRefreshDrives();
        Map<String, String> hDrives = loadedDrives();
        // Every folder under /volumes is a drive, so the expected count includes any folders there
        // besides the two made here.
        assertEquals(AppletTestSupport.VOLUMES.listFiles().length, hDrives.size());
        assertEquals("DrivesSynced|ok|true|true", hDrives.get("/volumes/DrivesSynced"));
        // The footprint flag follows the SYNC folder, and the plain drive has none.
        assertEquals("DrivesPlain|ok|true|false", hDrives.get("/volumes/DrivesPlain"));

        oAdded.mkdirs();
        // A second refresh clears the new flag on drives already seen and sets it only on the
        // folder added since.
        oApplet.DMRefreshDrives();
        hDrives = loadedDrives();
        assertEquals("DrivesSynced|ok|false|true", hDrives.get("/volumes/DrivesSynced"));
        assertEquals("DrivesAdded|ok|true|false", hDrives.get("/volumes/DrivesAdded"));
        assertEquals("CONTROL|0", oApplet.getSControlStatus());
    }

    @Test
    public void loadCallsIndexIntoTheDrivesTheyName() throws Exception {
        oApplet.DMRefreshDrives();
        int iAll = oApplet.DMGetIDrives();

        // Loading by name replaces the loaded list: afterwards the count is one and index 0 is
        // that drive.
        oApplet.DMLoadDrivesByName("/volumes/DrivesPlain");
        assertEquals(1, oApplet.DMGetIDrives());
        assertEquals("/volumes/DrivesPlain", oApplet.DMGetSDriveName(0));

        // After a refresh every drive is ok, so filtering by ok loads them all and filtering by
        // not-ok loads none.
        oApplet.DMLoadDrivesByStatus(oApplet.DMGetConstantDriveStatusOk());
        assertEquals(iAll, oApplet.DMGetIDrives());
        oApplet.DMLoadDrivesByNotStatus(oApplet.DMGetConstantDriveStatusOk());
        assertEquals(0, oApplet.DMGetIDrives());

        // The literal "ok" matches the status text the getters report.
        oApplet.DMLoadDrivesByStatusAndSyncFootprint("ok", true);
        assertTrue(loadedDrives().containsKey("/volumes/DrivesSynced"));
        assertFalse(loadedDrives().containsKey("/volumes/DrivesPlain"));

        // With every drive ok, this form loads the plain drive, which has no footprint, and leaves
        // out the synced one.
        oApplet.DMLoadDrivesByNotStatusAndSyncFootprint("ok", true);
        assertFalse(loadedDrives().containsKey("/volumes/DrivesSynced"));
        assertTrue(loadedDrives().containsKey("/volumes/DrivesPlain"));

        // Loading all drives restores the full count taken after the refresh.
        oApplet.DMLoadAllDrives();
        assertEquals(iAll, oApplet.DMGetIDrives());
    }
}
