/*
 * Request struct for getLocalFileSize; ItemId is the key of the answer map.
 */
package com.talvira.mfwa.structs;

/**
 * A local file whose size the page asks for: Name is relative to PathInIDView.
 */
public class ObjSize
{
	public String PathInIDView;
	public String Name;
	public String ItemId;
}
