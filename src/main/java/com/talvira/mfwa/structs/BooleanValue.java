/*
 * JSON holder for a single boolean value.
 */
package com.talvira.mfwa.structs;

public class BooleanValue
{
	public boolean Value;
}
