/*
 * Checked exception that carries the page's error answer as an object; its message is the string
 * form of that object, and String.valueOf gives "null" for a null error.
 */
package com.talvira.jsinterop;

/**
 * The page answered a call with an error; the error is read into the method's JSErrorType.
 */
public class JSError extends Exception
{
	private static final long serialVersionUID = 1L;

	private final Object error;

	public JSError(Object error)
	{
		super(String.valueOf(error));
		this.error = error;
	}

	public Object getError()
	{
		return error;
	}
}
