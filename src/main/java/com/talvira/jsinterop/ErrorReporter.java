/*
 * Callback interface that receives errors with no calling code waiting for them.
 */
package com.talvira.jsinterop;

/**
 * Receives the errors that have no caller to go back to.
 */
public interface ErrorReporter
{
	void report(Exception e);
}
