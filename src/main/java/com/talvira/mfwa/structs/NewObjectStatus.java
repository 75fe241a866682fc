/*
 * JSON struct that pairs the card's filled-in results with its window.
 */
package com.talvira.mfwa.structs;

public class NewObjectStatus
{
	public ObjectWindowResults result;
	public WindowInfo window;

	public ObjectWindowResults getResult()
	{
		return result;
	}

	public WindowInfo getWindow()
	{
		return window;
	}
}
