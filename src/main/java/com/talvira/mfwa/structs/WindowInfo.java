/*
 * JSON struct holding only a page window's id.
 */
package com.talvira.mfwa.structs;

/**
 * A window of the page.
 */
public class WindowInfo
{
	public String id;

	public String getId()
	{
		return id;
	}
}
