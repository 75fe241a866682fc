package com.talvira.mfwa.structs;

public class ObjIDAndVer extends ObjID
{
	public int Version;
	
	public ObjIDAndVer()
	{
		
	}
	
	/**
	 * Initialize type, id and version
	 * 
	 * @param type Type of object
	 * @param id ID of object
	 * @param version Version of object
	 */
	public ObjIDAndVer(int type, int id, int version)
	{
		super(type, id);
		Version = version;
	}
	
	/**
	 * Only Type and ID are copied, so later changes to objID do not affect this object.
	 */
	public ObjIDAndVer(ObjID objID, int version)
	{
		this.Type = objID.Type;
		this.ID = objID.ID;
		this.Version = version;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ObjIDAndVer))
			return false;

		ObjIDAndVer ov = (ObjIDAndVer)obj;
		// Requires matching Version as well as matching Type and ID.
		return ((ov.Version == Version) && (super.equals(ov)));
	}
}
