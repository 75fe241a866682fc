/*
 * Unchecked exception for an exception thrown in JavaScript; construct turns whatever the page
 * passed into its string form, and String.valueOf makes a null value read "null".
 */
package com.talvira.jsinterop;

/**
 * An exception thrown in JavaScript, as the page's fatal callback passed it.
 */
public class JSException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private JSException(String message)
	{
		super(message);
	}

	public static JSException construct(Object exception)
	{
		return new JSException(String.valueOf(exception));
	}
}
