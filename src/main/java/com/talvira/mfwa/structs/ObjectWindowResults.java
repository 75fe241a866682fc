/*
 * Plain JSON struct; the nested ObjectClass and Lookup each hold a single number, and CheckIn and
 * Open carry the user's choices.
 */
package com.talvira.mfwa.structs;

/**
 * What the user filled in on a metadata card.
 */
public class ObjectWindowResults
{
	public PropertyValue[] Properties;
	public ObjectClass Class;
	public Lookup Workflow;
	public Object AccessControlList;
	public boolean CheckIn;
	public boolean Open;

	public static class ObjectClass
	{
		public int NamePropertyDef;
	}

	public static class Lookup
	{
		public int ID;
	}
}
