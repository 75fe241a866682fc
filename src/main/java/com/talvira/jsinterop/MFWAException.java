/*
 * Builds the serialisable form of a throwable: its class name, its message, every stack frame
 * copied into RESTStackElement, and the cause chain as nested InnerException values, one level per
 * cause.
 */
package com.talvira.jsinterop;

/**
 * The serialisable form of a throwable and its causes.
 */
@SuppressWarnings("deprecation")
public class MFWAException extends RESTException
{
	/**
	 * No-argument constructor that leaves the inherited fields at their defaults.
	 */
	public MFWAException()
	{
	}

	public MFWAException(Throwable e)
	{
		Name = e.getClass().getName();
		Message = e.getMessage();
		StackTraceElement[] trace = e.getStackTrace();
		Stack = new RESTStackElement[trace.length];
		for (int i = 0; i < trace.length; i++)
		{
			Stack[i] = new RESTStackElement();
			Stack[i].ClassName = trace[i].getClassName();
			Stack[i].MethodName = trace[i].getMethodName();
			Stack[i].FileName = trace[i].getFileName();
			Stack[i].LineNumber = trace[i].getLineNumber();
		}
		// The self-cause check stops a throwable that names itself as its cause from recursing
		// forever.
		if (e.getCause() != null && e.getCause() != e)
			InnerException = new MFWAException(e.getCause());
	}
}
