/*
 * Stand-in for the Java Plug-in's LiveConnect bridge (netscape.javascript.JSObject); not the
 * plug-in's class. getWindow answers the window of the page that holds the applet, whose member
 * "document" has the member "cookie": the cookies the browser host stand-in got with the page.
 * Only the members the applet calls.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;

import standin.BrowserHost;

public class JSObject {

    private final Map<String, Object> hMembers;

    private JSObject(Map<String, Object> hMembers) {
        this.hMembers = hMembers;
    }

    public static JSObject getWindow(Applet oApplet) {
        BrowserHost oHost = (BrowserHost) oApplet.getAppletContext();
        return new JSObject(Map.of("document", new JSObject(Map.of("cookie", oHost.getSCookie()))));
    }

    public Object getMember(String sName) {
        return this.hMembers.get(sName);
    }
}
