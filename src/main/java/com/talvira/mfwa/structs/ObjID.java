package com.talvira.mfwa.structs;

public class ObjID
{
	public int Type;
	public int ID;

	/**
	 * Do nothing
	 */
	public ObjID()
	{
		
	}
	
	/**
	 * Initialize type and id
	 * 
	 * @param type Type of object
	 * @param id ID of object
	 */
	public ObjID(int type, int id)
	{
		Type = type;
		ID = id;
	}
	
	public ObjID(ObjIDAndVer objVer)
	{
		Type = objVer.Type;
		ID = objVer.ID;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ObjID))
			return false;
		
		ObjID ov = (ObjID)obj;
		
		// An ObjIDAndVer with the same Type and ID equals this object, but the reverse comparison
		// is false.
		return ((ov.Type == Type) && (ov.ID == ID));
	}

}
