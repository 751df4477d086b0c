// Stand-in for the browser with the Java Plug-in: a page that hosts AlreRel in a window, gives it
// its code base, parameters, pictures and status bar, and is its JavaScript window, which defines
// one function, onScan, that prints the scanned code.
package browser;

import alrerel.AlreRel;
import java.applet.*;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class AppletPage extends JSObject implements AppletStub, AppletContext {
    private final Map<String, String> parameters = new HashMap<String, String>();

    public static void main(String[] args) {
        open(args);
    }

    /** Hosts and starts AlreRel with the name=value parameters, and shows it. */
    public static AlreRel open(String... parameters) {
        AppletPage page = new AppletPage();
        for (String parameter : parameters) {
            String[] nameAndValue = parameter.split("=", 2);
            page.parameters.put(nameAndValue[0], nameAndValue[1]);
        }
        AlreRel applet = new AlreRel();
        applet.setStub(page);
        applet.setPreferredSize(new Dimension(300, 50));
        Frame window = new Frame("AlreRel");
        window.add(applet);
        window.pack();
        applet.init();
        applet.start();
        window.setVisible(true);
        return applet;
    }

    @Override
    public Object call(String methodName, Object... args) {
        // Unlike a page's real JavaScript window, this stub knows only onScan, which it turns into
        // a printed line made from character codes.
        if (!"onScan".equals(methodName))
            throw new JSException(methodName + " is not a function");
        StringBuilder code = new StringBuilder();
        for (Object byteValue : args)
            code.append((char) ((Number) byteValue).intValue());
        System.out.println("onScan: " + code.toString().replaceAll("[\r\n]+$", ""));
        return null;
    }

    public URL getCodeBase() {
        return AlreRel.class.getProtectionDomain().getCodeSource().getLocation();
    }

    public URL getDocumentBase() {
        return getCodeBase();
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * A browser shows this text in its status bar; this stub prints it to standard output instead.
     */
    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public boolean isActive() { return true; }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showDocument(URL url) {}
    public void showDocument(URL url, String target) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
