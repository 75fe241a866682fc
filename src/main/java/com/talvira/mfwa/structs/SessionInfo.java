/*
 * JSON struct with one flag: whether the license allows modifications.
 */
package com.talvira.mfwa.structs;

public class SessionInfo
{
	public boolean LicenseAllowsModifications;
}
