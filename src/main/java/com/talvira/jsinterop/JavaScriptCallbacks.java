/*
 * Dispatches the page's answer for one call to the matching callback by its type code; each call
 * gets one instance holding up to three callbacks, and the chosen callback's boolean return value
 * goes back to the page.
 */
package com.talvira.jsinterop;

/**
 * The callbacks of one call to JavaScript. The page answers through
 * callJavaCallback(index, type, json) with one of the types below.
 */
public class JavaScriptCallbacks
{
	/** The call succeeded; the JSON is its result. */
	public static final int SUCCESS = 0;
	/** The call failed; the JSON is the error, read into the method's JSErrorType. */
	public static final int ERROR = 1;
	/** The call threw; the JSON describes the exception. */
	public static final int FATAL = 2;

	private JSCallback ok;
	private JSCallback error;
	private JSCallback fatal;

	/**
	 * ok and error are null on synchronous calls.
	 */
	public JavaScriptCallbacks(JSCallback ok, JSCallback error, JSCallback fatal)
	{
		this.ok = ok;
		this.error = error;
		this.fatal = fatal;
	}

	/**
	 * Routes SUCCESS, ERROR and FATAL to ok, error and fatal. An unknown type throws
	 * IllegalArgumentException instead of being ignored, and so does a type whose callback is
	 * null, such as SUCCESS on a synchronous call.
	 */
	public boolean callback(int callbackType, String jsonArgs)
	{
		JSCallback target = null;
		if (callbackType == SUCCESS)
			target = ok;
		else if (callbackType == ERROR)
			target = error;
		else if (callbackType == FATAL)
			target = fatal;
		if (target == null)
			throw new IllegalArgumentException("No callback of type " + callbackType + " for this call.");
		// The JSON text is passed on unparsed; the callback decides how to read it.
		return target.callback(jsonArgs);
	}
}
