/*
 * Checked exception for a failed REST call; it adds nothing to MFWAErrorException, so the page
 * receives the MFWAError it carries, with its status.
 */
package com.talvira.mfwa;

import com.talvira.jsinterop.MFWAError;
import com.talvira.jsinterop.MFWAErrorException;

/**
 * A failed REST call. The MFWAError holds the HTTP status and the server's login flags; a call
 * that got no answer has status -1.
 */
public class RESTException extends MFWAErrorException
{
	private static final long serialVersionUID = 1L;

	public RESTException(MFWAError error, Throwable cause)
	{
		super(error, cause);
	}
}
