/*
 * A single callback of a JavaScript call, which receives the page's answer value.
 */
package com.talvira.jsinterop;

/**
 * One callback of a call to JavaScript; the return value goes back to the page.
 */
public interface JSCallback
{
	boolean callback(Object value);
}
