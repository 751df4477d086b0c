// Stand-in for the Java Plug-in's LiveConnect JSObject (its plugin.jar, which no registry serves):
// the JavaScript window of the page that holds an applet, with the members AlreRel calls.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
    public static JSObject getWindow(Applet applet) {
        Object page = applet.getAppletContext();
        if (page instanceof JSObject)
            return (JSObject) page;
        throw new JSException("no page with a JavaScript window holds the applet");
    }

    public abstract Object call(String methodName, Object... args);
}
