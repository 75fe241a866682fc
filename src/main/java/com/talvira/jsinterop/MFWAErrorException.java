/*
 * Checked exception carrying an MFWAError for the page. Its message is the error's Message, so the
 * error must not be null, and the cause is kept for the stack trace.
 */
package com.talvira.jsinterop;

/**
 * An exception that carries the MFWAError to send to the page.
 */
public class MFWAErrorException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final MFWAError error;

	public MFWAErrorException(MFWAError error, Throwable cause)
	{
		super(error.Message, cause);
		this.error = error;
	}

	public MFWAError getMFWAError()
	{
		return error;
	}
}
