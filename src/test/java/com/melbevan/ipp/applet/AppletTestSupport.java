package com.melbevan.ipp.applet;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.BrowserHost;
import standin.RemoteService;

/**
 * Runs the applet as a user does: the service stand-in, the browser host stand-in on its page, and
 * drive folders under /volumes (DriveModel's drives on this platform).
 */
public class AppletTestSupport {

    public static final File VOLUMES = new File("/volumes");
    public static final File UPLOADS = new File("target/uploads");

    public static RemoteService startService() throws IOException {
        return new RemoteService(new File("stubs/service"), UPLOADS);
    }

    public static BrowserHost openPage(String sPageURL) throws Exception {
        return new BrowserHost(new URL(sPageURL));
    }

    public static TransferApplet applet(BrowserHost oHost) {
        return (TransferApplet) oHost.getOApplet();
    }

    /**
     * A new drive folder under /volumes, with the given files (paths relative to the drive).
     */
    public static File makeDrive(String sName, String... aFiles) throws IOException {
        File oDrive = new File(VOLUMES, sName);
        for (String sFile : aFiles) {
            File oFile = new File(oDrive, sFile);
            oFile.getParentFile().mkdirs();
            Files.write(oFile.toPath(), ("log line of " + sFile + "\n").getBytes());
        }
        oDrive.mkdirs();
        return oDrive;
    }

    public static void remove(File oFolder) throws IOException {
        if (oFolder.exists()) {
            try (Stream<Path> oPaths = Files.walk(oFolder.toPath())) {
                oPaths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * A small answer a test serves itself, on a free loopback port: its base URL is
     * "http://localhost:" + getAddress().getPort() + "/".
     */
    public static HttpServer serve(HttpHandler oHandler) throws IOException {
        HttpServer oServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        oServer.createContext("/", oHandler);
        oServer.start();
        return oServer;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls, as the page does, for at most ten seconds.
     */
    public static void waitFor(Condition oCondition) throws Exception {
        for (int i = 0; i < 200 && !oCondition.holds(); i++) {
            Thread.sleep(50);
        }
    }
}
