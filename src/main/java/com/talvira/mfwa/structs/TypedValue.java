/*
 * A property value as the server types it: a numeric DataType, the raw Value of any JSON shape,
 * and its display text.
 */
package com.talvira.mfwa.structs;

public class TypedValue
{
	/** 1 is text. */
	public int DataType;
	public Object Value;
	public String DisplayValue;

	public void setDataType(int dataType)
	{
		DataType = dataType;
	}

	public void setValue(Object value)
	{
		Value = value;
	}

	public void setDisplayValue(String displayValue)
	{
		DisplayValue = displayValue;
	}
}
