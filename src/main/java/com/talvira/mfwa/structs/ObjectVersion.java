/*
 * Holds the public fields that describe one object version. Equality compares only ObjVer, so two
 * instances with different titles or files still count as equal.
 */
package com.talvira.mfwa.structs;

/**
 * Data holder for an object version.
 */
public class ObjectVersion
{
	public String Title;
	public String EscapedTitleWithID;
	public String DisplayID;
	public ObjIDAndVer ObjVer;
	public ObjectFile [] Files;
	public Boolean SingleFile;
	public Boolean HasAssignments;
	public Boolean HasRelationshipsFrom;
	public Boolean HasRelationshipsTo;
	public int NoOfRelationships;
	public Boolean ThisVersionLatestToThisUser;
	public Boolean ObjectCheckedOut;
	public Boolean ObjectCheckedOutToThisUser;
	public String CheckedOutToUserName;
	public String CheckedOutFrom;
	public String CheckedOutAtUtc;
	public String LastModifiedUtc;
	public Boolean Deleted;
	public String LastModifiedDisplayValue;
	public int Score;
	public int Class;
	/**
	 * Appended to the vault root dir to locate the object's files; objects that are not
	 * single-file add a subdirectory named by EscapedTitleWithID.
	 */
	public String PathInIDView;
	public Boolean VisibleAfterOperation;
	public int ObjectVersionFlags;
	
	
	@Override
	public boolean equals(Object obj) 
	{
		if (!(obj instanceof ObjectVersion))
			return false;
		
		ObjectVersion ov = (ObjectVersion) obj;

		// Delegates to ObjIDAndVer.equals, which requires the same Version plus matching Type and
		// ID.
		return ov.ObjVer.equals(ObjVer);
	}
}
