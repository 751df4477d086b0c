// Stand-in for the Java Plug-in's LiveConnect JSException: an error thrown by the page's JavaScript.
package netscape.javascript;

public class JSException extends RuntimeException {
    public JSException(String message) {
        super(message);
    }
}
