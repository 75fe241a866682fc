/*
 * A property definition number with its typed value; the setters give bean-style access to the
 * public fields.
 */
package com.talvira.mfwa.structs;

public class PropertyValue
{
	public int PropertyDef;
	public TypedValue TypedValue;

	public void setPropertyDef(int propertyDef)
	{
		PropertyDef = propertyDef;
	}

	public void setTypedValue(TypedValue typedValue)
	{
		TypedValue = typedValue;
	}
}
