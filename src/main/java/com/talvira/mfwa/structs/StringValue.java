/*
 * JSON holder for a single string value.
 */
package com.talvira.mfwa.structs;

public class StringValue
{
	public String Value;
}
