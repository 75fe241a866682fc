/*
 * STAND-IN for the browser Java plug-in's netscape.javascript.JSObject, which JDK 17 no longer
 * has (its jdk.jsobject module has no getWindow(Applet)). Only the members the applet calls.
 * As in the plug-in, the window comes from the applet's host: here the host's AppletContext is
 * itself the page's window object (see stubs/browser/BrowserPage.java).
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject
{
	/**
	 * Calls the JavaScript function of this object with the given arguments.
	 */
	public abstract Object call(String methodName, Object... args);

	/**
	 * The window object of the page that holds the applet.
	 */
	@SuppressWarnings("removal")
	public static JSObject getWindow(Applet applet)
	{
		Object context = applet.getAppletContext();
		// With no window this throws IllegalStateException, where the plug-in's getWindow throws
		// JSException.
		if (!(context instanceof JSObject))
			throw new IllegalStateException("The applet's host has no JavaScript window.");
		return (JSObject) context;
	}
}
