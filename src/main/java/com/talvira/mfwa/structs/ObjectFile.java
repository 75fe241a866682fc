package com.talvira.mfwa.structs;

/**
 * Data holder for a file of an object version.
 */
public class ObjectFile
{
	public String  Name;
	public String  EscapedName;
	public String  Extension;
	/**
	 * AppletObject finds files by this ID.
	 */
	public int ID;
	public int Version;
	public long Size;
	public String LastModified;
	public String LastModifiedDisplayValue;
	public String FileGUID;
}
