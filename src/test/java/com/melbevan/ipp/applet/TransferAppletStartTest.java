/*
 * Checks the control status the applet reports once it has started on a page, with one remote
 * service shared by both tests. Each test opens a page at a given URL, reads the applet's status
 * and debug info, and closes the page before it opens the next one.
 */
package com.melbevan.ipp.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BrowserHost;
import standin.RemoteService;

public class TransferAppletStartTest {

    private static RemoteService oService;

    @BeforeClass
    public static void startService() throws Exception {
        oService = AppletTestSupport.startService();
    }

    @AfterClass
    public static void stopService() {
        oService.stop();
    }

    /**
     * init picks the environment whose invokingUrl begins the page's URL; no match is CONTROL|11.
     */
    @Test
    public void initChoosesTheEnvironmentByThePageURL() throws Exception {
        BrowserHost oHost = AppletTestSupport.openPage("http://localhost:18080/");
        assertEquals("CONTROL|0", AppletTestSupport.applet(oHost).getSControlStatus());
        oHost.close();

        // Same host and port written as an IP address: the test expects no environment to match,
        // so the match is made on the URL's text and not on the address it resolves to.
        oHost = AppletTestSupport.openPage("http://127.0.0.1:18080/");
        assertEquals("CONTROL|11", AppletTestSupport.applet(oHost).getSControlStatus());
        oHost.close();
    }

    /**
     * A failed call is CONTROL|20 with the exception as debug info; a reset clears both, but not
     * an init failure.
     */
    @Test
    public void statusRecordsFailuresUntilReset() throws Exception {
        BrowserHost oHost = AppletTestSupport.openPage("http://localhost:18080/");
        TransferApplet oApplet = AppletTestSupport.applet(oHost);
        oApplet.DMRefreshDrives();
        // An index past the loaded drives makes the getter throw; the exception still reaches the
        // caller, and the applet also records it as CONTROL|20 with its text as debug info.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> oApplet.DMGetSDriveName(9999));
        assertEquals("CONTROL|20", oApplet.getSControlStatus());
        assertTrue(oApplet.getSDebugInfo().startsWith("java.lang.ArrayIndexOutOfBoundsException"));
        // The reset puts the status back to CONTROL|0 and empties the debug info.
        oApplet.resetSControlStatus();
        assertEquals("CONTROL|0", oApplet.getSControlStatus());
        assertEquals("", oApplet.getSDebugInfo());
        oHost.close();

        oHost = AppletTestSupport.openPage("http://127.0.0.1:18080/");
        // A reset after an init failure leaves CONTROL|11 in place.
        AppletTestSupport.applet(oHost).resetSControlStatus();
        assertEquals("CONTROL|11", AppletTestSupport.applet(oHost).getSControlStatus());
        oHost.close();
    }
}
