/*
 * Runs the install model's download directly against a small HTTP server that the test answers
 * itself, so each test can shape the package and the cached file it serves. answer serves a zip
 * built from hPackage at /package, a cached body with the Content-MD5 header from sCachedMD5 under
 * /cache/, and an empty 200 for any other path. install configures a fresh model for the temporary
 * drive, runs it on the calling thread and returns the exception the model recorded, so a failure
 * arrives as a value rather than a throw. assertFails checks that exception's message.
 */
package com.melbevan.ipp.applet.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbevan.ipp.applet.AppletTestSupport;
import com.melbevan.ipp.applet.mgmEvent.MGMEventController;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.AccessController;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The download's error paths, against a service answer the test serves itself.
 */
public class InstallModelTest {

    /**
     * A LinkedHashMap, so the zip entries are written in the order the test puts them in.
     */
    private final Map<String, String> hPackage = new LinkedHashMap<String, String>();
    /**
     * Sent as the Content-MD5 header of every cached file answer.
     */
    private String sCachedMD5;
    private HttpServer oServer;
    private String sBaseURL;
    private File oDrive;

    @Before
    public void serve() throws IOException {
        oServer = AppletTestSupport.serve(this::answer);
        sBaseURL = "http://localhost:" + oServer.getAddress().getPort() + "/";
        oDrive = Files.createTempDirectory("drive").toFile();
    }

    @After
    public void stop() throws IOException {
        oServer.stop(0);
        AppletTestSupport.remove(oDrive);
    }

    private void answer(HttpExchange oExchange) throws IOException {
        oExchange.getRequestBody().readAllBytes();
        if (oExchange.getRequestURI().getPath().startsWith("/cache/")) {
            oExchange.getResponseHeaders().add("Content-MD5", sCachedMD5);
            // A length of 0 sends a chunked body of unknown length, which the close below ends.
            oExchange.sendResponseHeaders(200, 0);
            oExchange.getResponseBody().write("<policies/>".getBytes());
        } else if (oExchange.getRequestURI().getPath().equals("/package")) {
            oExchange.sendResponseHeaders(200, 0);
            ZipOutputStream oZipOutputStream = new ZipOutputStream(oExchange.getResponseBody());
            for (Map.Entry<String, String> oEntry : hPackage.entrySet()) {
                oZipOutputStream.putNextEntry(new ZipEntry(oEntry.getKey()));
                oZipOutputStream.write(oEntry.getValue().getBytes());
            }
            // finish writes the zip's central directory without closing the response stream; the
            // close below does that.
            oZipOutputStream.finish();
        } else {
            // A length of -1 sends no body; this answers other calls, such as the one to the
            // transfer state URL.
            oExchange.sendResponseHeaders(200, -1);
        }
        oExchange.close();
    }

    private String manifest(String sCachedURL) {
        // The manifest has one CACHED item whose file is SYNC\p.xml and whose loc is the given
        // URL; its totalsize of 11 is the byte count of "<policies/>".
        return "<XferList vin=\"V\" totalsize=\"11\">\n<Xfer typ=\"CACHED\" fpn=\"p\" file=\"SYNC\\p.xml\" loc=\""
                + sCachedURL + "\"/>\n</XferList>\n";
    }

    private Exception install(long lMaxDownloadSize) throws Exception {
        InstallModel oInstallModel = new InstallModel();
        oInstallModel.setSCookies("");
        oInstallModel.setOInstallPackageURL(new URL(sBaseURL + "package"));
        Vector vValidCacheURLs = new Vector();
        vValidCacheURLs.add(sBaseURL + "cache/");
        oInstallModel.setVInstallPackageValidCacheURLs(vValidCacheURLs);
        oInstallModel.setOInstallDirectory(oDrive);
        oInstallModel.setSInstallPackageDirectory("SYNC");
        oInstallModel.setLInstallPackageMaxDownloadSize(lMaxDownloadSize);
        oInstallModel.setIInstallPackageBufferSize(64);
        oInstallModel.setOTransferStateURL(new URL(sBaseURL + "state"));
        oInstallModel.setOMGMEventController(new MGMEventController());
        oInstallModel.setOAccessControlContext(AccessController.getContext());
        // run is called directly, so the download finishes on this thread before the checks below.
        oInstallModel.run();
        // Every failure case also reaches this line, so done is expected to be set after a failure
        // as well.
        assertTrue(oInstallModel.isBInstallDone());
        return oInstallModel.getOInstallException();
    }

    private void assertFails(String sMessage, long lMaxDownloadSize) throws Exception {
        Exception oException = install(lMaxDownloadSize);
        // String.valueOf shows "null" in the message when no exception was recorded.
        assertTrue(String.valueOf(oException), oException != null && oException.getMessage().contains(sMessage));
    }

    @Test
    public void cachedFileMustComeFromAValidURLWithItsMD5() throws Exception {
        hPackage.put("TransferManifest.xml", manifest(sBaseURL + "cache/p.xml"));
        // A header value that does not match the served body must fail with the calculated-MD5
        // message.
        sCachedMD5 = "0X1E2E6E0B7C5F27A8B0A83E56BBC0E1A8";
        assertFails("Calculated MD5", 1000);

        sCachedMD5 = "0xa15885ba5992f009882bc335a65d0c27";
        // With the matching header value the install succeeds, and the cached body lands at the
        // manifest's file path with its backslash read as a folder separator.
        assertNull(install(1000));
        assertEquals("<policies/>", new String(Files.readAllBytes(new File(oDrive, "SYNC/p.xml").toPath())));

        // Same body, but from a URL outside the valid cache prefix, so it is refused as an invalid
        // cached file URL.
        hPackage.put("TransferManifest.xml", manifest("http://localhost:1/other/p.xml"));
        assertFails("Invalid Cached File URL", 1000);
    }

    @Test
    public void packageEntriesMustStayInTheInstallDirectoryAndUnderTheMaximumSize() throws Exception {
        // Ten bytes inside the package folder; with a maximum of 1000, only the OTHER entry breaks
        // a rule.
        hPackage.put("SYNC/a.txt", "0123456789");
        hPackage.put("OTHER/b.txt", "x");
        // OTHER/b.txt lies outside the SYNC package folder.
        assertFails("Invalid Install Directory", 1000);

        hPackage.remove("OTHER/b.txt");
        // A .. step that leaves SYNC is refused too, and the test checks that nothing was written
        // above SYNC.
        hPackage.put("SYNC/../b.txt", "x");
        assertFails("Invalid Install Directory", 1000);
        assertTrue(!new File(oDrive, "b.txt").exists());

        hPackage.remove("SYNC/../b.txt");
        // The single ten-byte entry exceeds a maximum of 5 but fits a maximum of 10, so a size
        // equal to the limit is allowed.
        assertFails("Maximum Download Size Exceeded", 5);
        assertNull(install(10));
    }
}
