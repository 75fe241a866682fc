/*
 * JSON body for creating an object: its properties, workflow, files and ACL.
 */
package com.talvira.mfwa.structs;

public class ObjectCreationInfo
{
	public PropertyValue[] PropertyValues;
	public int Workflow;
	public FileUpload[] Files;
	public Object ACL;
}
