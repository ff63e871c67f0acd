/*
 * Stand-in for the remote service that the transfer applet talks to; not the real service. It
 * serves, on the JDK's own HTTP server at localhost:18080 and on the paths that
 * TransferApplet.properties names, what the applet's code sends and expects: the host page with
 * its session cookie, the install package (a zip of stubs/service/package with a generated
 * TransferManifest.xml), the cached files of stubs/service/cache, the transfer state and the log
 * upload.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class RemoteService {

    public static final String URL = "http://localhost:18080/";
    private static final String SESSION_COOKIE = "session";
    // A service error code that the applet itself does not use.
    public static final String MGM_ERROR_NO_SESSION = "CONTROL|31";

    private final HttpServer oHttpServer;
    private final Path oPackageFolder;
    private final Path oCacheFolder;
    private final File oUploadFolder;
    private final Set<String> hSessions = ConcurrentHashMap.newKeySet();

    public RemoteService(File oDataFolder, File oUploadFolder) throws IOException {
        this.oPackageFolder = new File(oDataFolder, "package").toPath();
        this.oCacheFolder = new File(oDataFolder, "cache").toPath();
        this.oUploadFolder = oUploadFolder;
        this.oHttpServer = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        this.oHttpServer.createContext("/", this::page);
        this.oHttpServer.createContext("/installPackage", this::installPackage);
        this.oHttpServer.createContext("/cache/", this::cachedFile);
        this.oHttpServer.createContext("/transferState", this::transferState);
        this.oHttpServer.createContext("/logUpload", this::logUpload);
        this.oHttpServer.start();
    }

    public void stop() {
        this.oHttpServer.stop(0);
    }

    /**
     * The host page: the applet tag, and a new session cookie.
     */
    private void page(HttpExchange oExchange) throws IOException {
        if (!oExchange.getRequestURI().getPath().equals("/")) {
            answer(oExchange, 404, new byte[0]);
            return;
        }
        String sSession = UUID.randomUUID().toString();
        hSessions.add(sSession);
        oExchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sSession + "; Path=/");
        answer(oExchange, 200, ("<html><body>\n<applet code=\"com.melbevan.ipp.applet.TransferApplet\""
                + " archive=\"transfer-applet.jar\" width=\"320\" height=\"80\"></applet>\n"
                + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The install package: TransferManifest.xml, listing each cached file, then the package's own
     * files. The totalsize header counts every byte the applet will fetch.
     */
    private void installPackage(HttpExchange oExchange) throws IOException {
        oExchange.getRequestBody().readAllBytes();
        if (!hasSession(oExchange)) {
            refuse(oExchange);
            return;
        }
        List<Path> vPackageFiles = files(oPackageFolder);
        List<Path> vCachedFiles = files(oCacheFolder);
        long lFileSize = 0;
        for (Path oFile : vPackageFiles) {
            lFileSize += Files.size(oFile);
        }
        StringBuilder sbManifest = new StringBuilder();
        for (Path oFile : vCachedFiles) {
            lFileSize += Files.size(oFile);
            String sName = oCacheFolder.relativize(oFile).toString().replace(File.separatorChar, '/');
            sbManifest.append("<Xfer typ=\"CACHED\" fpn=\"").append(sName).append("\" file=\"SYNC\\")
                    .append(sName.replace('/', '\\')).append("\" loc=\"").append(URL).append("cache/")
                    .append(sName).append("\"/>\n");
        }
        byte[] aManifest = ("<XferList vin=\"STANDIN\" totalsize=\"" + lFileSize + "\">\n" + sbManifest
                + "</XferList>\n").getBytes(StandardCharsets.UTF_8);
        oExchange.getResponseHeaders().add("totalsize", String.valueOf(lFileSize + aManifest.length));
        oExchange.sendResponseHeaders(200, 0);
        try (ZipOutputStream oZipOutputStream = new ZipOutputStream(oExchange.getResponseBody())) {
            oZipOutputStream.putNextEntry(new ZipEntry("TransferManifest.xml"));
            oZipOutputStream.write(aManifest);
            for (Path oFile : vPackageFiles) {
                oZipOutputStream.putNextEntry(new ZipEntry(
                        oPackageFolder.relativize(oFile).toString().replace(File.separatorChar, '/')));
                Files.copy(oFile, oZipOutputStream);
            }
        }
    }

    /**
     * A cached file, with its MD5 as "0X" and upper-case hex in Content-MD5.
     */
    private void cachedFile(HttpExchange oExchange) throws IOException {
        Path oFile = oCacheFolder.resolve(oExchange.getRequestURI().getPath().substring("/cache/".length()));
        if (!Files.isRegularFile(oFile)) {
            answer(oExchange, 404, new byte[0]);
            return;
        }
        byte[] aFile = Files.readAllBytes(oFile);
        StringBuilder sbMD5 = new StringBuilder("0X");
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(aFile)) {
                sbMD5.append(String.format("%02X", b));
            }
        } catch (Exception oException) {
            throw new IOException(oException);
        }
        oExchange.getResponseHeaders().add("Content-MD5", sbMD5.toString());
        answer(oExchange, 200, aFile);
    }

    private void transferState(HttpExchange oExchange) throws IOException {
        oExchange.getRequestBody().readAllBytes();
        if (!hasSession(oExchange)) {
            refuse(oExchange);
            return;
        }
        System.out.println("Remote service: transfer state posted, install acknowledged");
        answer(oExchange, 200, new byte[0]);
    }

    /**
     * Stores each entry of the uploaded zip under the uploads folder, by its name (the log file's
     * path), and answers a line for each: "file=<entry name>",status=0.
     */
    private void logUpload(HttpExchange oExchange) throws IOException {
        StringBuilder sbAnswer = new StringBuilder();
        try (ZipInputStream oZipInputStream = new ZipInputStream(oExchange.getRequestBody())) {
            for (ZipEntry oEntry; (oEntry = oZipInputStream.getNextEntry()) != null; ) {
                File oFile = new File(oUploadFolder, oEntry.getName());
                oFile.getParentFile().mkdirs();
                Files.write(oFile.toPath(), oZipInputStream.readAllBytes());
                // A quoted field keeps a comma in the path (AppletUtils.parseCSVLine).
                sbAnswer.append("\"file=").append(oEntry.getName()).append("\",status=0\n");
            }
        }
        answer(oExchange, 200, sbAnswer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean hasSession(HttpExchange oExchange) {
        String sCookies = oExchange.getRequestHeaders().getFirst("Cookie");
        for (String sCookie : (sCookies == null ? "" : sCookies).split(";")) {
            String[] aCookie = sCookie.trim().split("=", 2);
            if (aCookie.length == 2 && aCookie[0].equals(SESSION_COOKIE) && hSessions.contains(aCookie[1])) {
                return true;
            }
        }
        return false;
    }

    private void refuse(HttpExchange oExchange) throws IOException {
        oExchange.getResponseHeaders().add("MGMError", MGM_ERROR_NO_SESSION);
        answer(oExchange, 599, new byte[0]);
    }

    private static List<Path> files(Path oFolder) throws IOException {
        try (Stream<Path> oFiles = Files.walk(oFolder)) {
            return oFiles.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static void answer(HttpExchange oExchange, int iStatus, byte[] aBody) throws IOException {
        oExchange.sendResponseHeaders(iStatus, aBody.length == 0 ? -1 : aBody.length);
        try (OutputStream oOutputStream = oExchange.getResponseBody()) {
            oOutputStream.write(aBody);
        }
    }

    /**
     * Arguments: the uploads folder (default target/uploads). Run from the project root.
     */
    public static void main(String[] args) throws IOException {
        new RemoteService(new File("stubs/service"), new File(args.length > 0 ? args[0] : "target/uploads"));
        System.out.println("Remote service stand-in on " + URL);
    }
}
