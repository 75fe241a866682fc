/*
 * Static helpers; println joins its arguments with single spaces, so println("a", 1) prints "a 1",
 * and a null value prints as null.
 */
package com.talvira.jsinterop;

public class MFUtilities
{
	/**
	 * Debug log: the values, separated by spaces, on one line of System.out.
	 */
	public static void println(Object... values)
	{
		StringBuilder line = new StringBuilder();
		for (Object value : values)
		{
			if (line.length() > 0)
				line.append(' ');
			line.append(value);
		}
		System.out.println(line);
	}
}
