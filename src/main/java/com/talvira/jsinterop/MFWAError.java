/*
 * Carries a Java failure to JavaScript as public fields holding status, stack text, message,
 * wrapped exception and login flags, in a form Jackson can write as JSON.
 */
package com.talvira.jsinterop;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Error class for serialisation to the client side.
 * 
 */
public class MFWAError
{
	public int Status;
	public String URL;
    public String Method; 	// e.g. JSON-RPC method;
	public MFWAException Exception;	

    public String Stack;
    public String Message;

	/**
	 * A no-argument constructor lets Jackson create instances when reading JSON.
	 */
	public MFWAError()
	{
	}
	
	public MFWAError(int status, Throwable e)
	{
		Status = status;
		URL = "";
		Method = null;
        initThrowable(e);
	}

    // Copies status and login flags from an existing error
	public MFWAError(MFWAError errorOld, Throwable e)
	{
		Status = errorOld.Status;
		IsLoggedToApplication = errorOld.IsLoggedToApplication;
		IsLoggedToVault = errorOld.IsLoggedToVault;
		URL = "";
		Method = null;
        initThrowable(e);		
	}

	public MFWAError(Throwable e)
	{
		// -1 marks an error with no status of its own.
		Status = -1;
		URL = "";
		Method = null;
        initThrowable(e);		
	}
	
    private void initThrowable(Throwable e)
    {
		StringWriter writer = new StringWriter();
		// The full printed stack trace, causes included, is kept as one string.
		e.printStackTrace(new PrintWriter(writer));
		Stack = writer.toString();
		
		Message = e.getMessage();
		
		Exception = new MFWAException(e);	
    }

	/**
	 * Both flags default to true; only the copying constructor sets them from another error.
	 */
	public boolean IsLoggedToApplication = true;
	public boolean IsLoggedToVault = true;
}
