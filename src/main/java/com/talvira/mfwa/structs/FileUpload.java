/*
 * Mutable JSON struct that describes a file's title, extension, size and bytes, or refers to an
 * upload session by UploadID.
 */
package com.talvira.mfwa.structs;

/**
 * A file for a new document, or an upload session. Content carries the bytes when the session is
 * created; the server answers with the UploadID to commit and leaves Content out.
 */
public class FileUpload
{
	public String Title;
	public String Extension;
	public int UploadID;
	public long Size;
	public byte[] Content;
}
