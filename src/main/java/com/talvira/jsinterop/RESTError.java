/*
 * Public-field error record shaped like MFWAError, but holding a RESTException.
 */
package com.talvira.jsinterop;

public class RESTError {
	public int Status;
	public String URL;
	public String Method; 	// e.g. JSON-RPC method
	public RESTException Exception;
	
	public String Stack;
	public String Message;

}
