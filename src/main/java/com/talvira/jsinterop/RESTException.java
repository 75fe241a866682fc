/*
 * Plain public-field record of an exception's name, message, stack and nested cause.
 */
package com.talvira.jsinterop;

/**
 * RESTException to JavaScript. Deprecated.
 */

@Deprecated
public class RESTException 
{
	public String Name;
	public String Message;
	public RESTStackElement Stack[];
	public RESTException InnerException;
}
