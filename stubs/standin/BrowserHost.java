/*
 * Stand-in for the browser with its Java Plug-in; not a browser. It does the plug-in's part only:
 * fetches the page and keeps its cookies, creates the applet that the page's applet tag names,
 * gives it its AppletStub and AppletContext, shows it in a window of its own, calls init() and
 * start(), then passes on the page's calls as LiveConnect would: read from standard input, one a
 * line, a public method's name and its arguments (e.g. "DMGetSDriveName 0").
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class BrowserHost implements AppletStub, AppletContext {

    private static final Pattern APPLET_TAG = Pattern.compile(
            "<applet[^>]*\\scode=\"([^\"]+)\"[^>]*\\swidth=\"(\\d+)\"[^>]*\\sheight=\"(\\d+)\"");

    private final URL oDocumentBase;
    private final String sCookie;
    private final Applet oApplet;
    private final JFrame oFrame;

    public BrowserHost(URL oPageURL) throws Exception {
        this.oDocumentBase = oPageURL;
        URLConnection oConnection = oPageURL.openConnection();
        String sPage;
        try (InputStream oInputStream = oConnection.getInputStream()) {
            sPage = new String(oInputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
        // document.cookie: the name=value part of each cookie the page set.
        StringBuilder sbCookie = new StringBuilder();
        for (int i = 1; oConnection.getHeaderFieldKey(i) != null; i++) {
            if (oConnection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                sbCookie.append(sbCookie.length() > 0 ? "; " : "")
                        .append(oConnection.getHeaderField(i).split(";")[0].trim());
            }
        }
        this.sCookie = sbCookie.toString();

        Matcher oMatcher = APPLET_TAG.matcher(sPage);
        if (!oMatcher.find()) {
            throw new IllegalArgumentException("No applet tag on " + oPageURL);
        }
        this.oApplet = (Applet) Class.forName(oMatcher.group(1)).getDeclaredConstructor().newInstance();
        this.oApplet.setStub(this);
        this.oFrame = new JFrame("Applet: " + oMatcher.group(1));
        this.oFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.oFrame.getContentPane().add(this.oApplet);
        this.oApplet.setSize(Integer.parseInt(oMatcher.group(2)), Integer.parseInt(oMatcher.group(3)));
        this.oApplet.setPreferredSize(this.oApplet.getSize());
        this.oFrame.pack();
        this.oApplet.init();
        this.oApplet.start();
        this.oFrame.setVisible(true);
    }

    public Applet getOApplet() {
        return this.oApplet;
    }

    /**
     * The page's document.cookie, as the LiveConnect stand-in hands it to the applet.
     */
    public String getSCookie() {
        return this.sCookie;
    }

    /**
     * Calls the applet's public method named by the line's first word with the words after it;
     * a String parameter that comes last takes the rest of the line.
     */
    public Object call(String sLine) throws Exception {
        String[] aLine = sLine.trim().split("\\s+", 2);
        for (Method oMethod : this.oApplet.getClass().getMethods()) {
            int iParameters = oMethod.getParameterCount();
            String[] aWords = iParameters == 0 ? new String[0]
                    : (aLine.length > 1 ? aLine[1] : "").split("\\s+", iParameters);
            if (!oMethod.getName().equals(aLine[0]) || aWords.length != iParameters
                    || (iParameters > 0 && aWords[iParameters - 1].isEmpty())) {
                continue;
            }
            Object[] aArguments = new Object[iParameters];
            for (int i = 0; i < iParameters; i++) {
                Class<?> oType = oMethod.getParameterTypes()[i];
                aArguments[i] = oType == int.class ? (Object) Integer.valueOf(aWords[i])
                        : oType == long.class ? (Object) Long.valueOf(aWords[i])
                        : oType == boolean.class ? (Object) Boolean.valueOf(aWords[i]) : aWords[i];
            }
            try {
                Object oResult = oMethod.invoke(this.oApplet, aArguments);
                return oMethod.getReturnType() == void.class ? "done" : oResult;
            } catch (InvocationTargetException oException) {
                throw (Exception) oException.getCause();
            }
        }
        throw new NoSuchMethodException(sLine);
    }

    /**
     * Leaving the page: stop() and destroy(), and the window closes.
     */
    public void close() {
        this.oApplet.stop();
        this.oApplet.destroy();
        this.oFrame.dispose();
    }

    // AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return this.oDocumentBase;
    }

    public URL getCodeBase() {
        try {
            return new URL(this.oDocumentBase, ".");
        } catch (Exception oException) {
            return this.oDocumentBase;
        }
    }

    public String getParameter(String sName) {
        return null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int iWidth, int iHeight) {
    }

    // AppletContext: one applet on the page, nothing else shown.

    public AudioClip getAudioClip(URL oURL) {
        return null;
    }

    public Image getImage(URL oURL) {
        return null;
    }

    public Applet getApplet(String sName) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(List.of(this.oApplet));
    }

    public void showDocument(URL oURL) {
    }

    public void showDocument(URL oURL, String sTarget) {
    }

    public void showStatus(String sStatus) {
    }

    public void setStream(String sKey, InputStream oStream) {
    }

    public InputStream getStream(String sKey) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }

    /**
     * Argument: the page's URL (default the service stand-in's page).
     */
    public static void main(String[] args) throws Exception {
        BrowserHost oHost = new BrowserHost(new URL(args.length > 0 ? args[0] : RemoteService.URL));
        System.out.println("Applet started; type its calls, one a line (end of input leaves the page).");
        BufferedReader oReader = new BufferedReader(new InputStreamReader(System.in));
        for (String sLine; (sLine = oReader.readLine()) != null; ) {
            if (sLine.isBlank()) {
                continue;
            }
            try {
                System.out.println(oHost.call(sLine));
            } catch (Exception oException) {
                System.out.println(oException);
            }
        }
        oHost.close();
        System.exit(0);
    }
}
