/*
 * Plain data holder for one stack frame, filled from a StackTraceElement by MFWAException.
 */
package com.talvira.jsinterop;

/**
 * One stack frame of RESTException.Stack.
 */
public class RESTStackElement
{
	public String ClassName;
	public String MethodName;
	public String FileName;
	public int LineNumber;
}
