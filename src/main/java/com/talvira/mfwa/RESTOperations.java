package com.talvira.mfwa;

import com.talvira.mfwa.structs.BooleanValue;
import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.ObjID;
import com.talvira.mfwa.structs.ObjIDAndVer;
import com.talvira.mfwa.structs.ObjectCreationInfo;
import com.talvira.mfwa.structs.ObjectVersion;
import com.talvira.mfwa.structs.SessionInfo;
import com.talvira.mfwa.structs.StringValue;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of methods to make common method calls and translate them to the relevant URLs
 */
public class RESTOperations {

	/**
	 * instance of our REST handler
	 */
	public RESTHandler handler;
	
	/**
	 * Sent as the request body on the DELETE calls below, while the GET calls pass null.
	 */
	public String emptyString = "";
	
	public RESTOperations() {
		handler = new RESTHandler();
	}
	
	/** Download a file, sending the HMAC as a header when one is given.
	 * 
	 * @param objVer object to download the file from
	 * @param FileID ID of the file
	 * @param hmac HMAC to send, or an empty string for none
	 */
	public HttpURLConnection downloadFile(ObjIDAndVer objVer, int FileID, String hmac ) throws RESTException
	{
        Map<String, String> headers = null;

        // hmac must not be null. An empty string leaves headers null, so no X-HMac header is sent.
        if (hmac.length() > 0) {
            headers = new HashMap<String, String>();
            headers.put("X-HMac", hmac);

            System.out.println("Using HMAC");
        }

		// Type 0, ID 123, Version 4, file 7 gives "/REST/objects/0/123/4/files/7/download.aspx".
		// The open connection is returned as is, so the caller reads the body.
		return handler.doMethod("/REST/objects/" +  objVer.Type + "/" + objVer.ID + "/" + objVer.Version + "/files/" + FileID + "/download.aspx", 
				RESTHandler.HTTPMethod.GET, null, HttpURLConnection.class, headers);
	}
	
	/**
	 * Create and start a new upload session
	 * @param uploadInfo - pass in a filled in upload object
	 */
	public FileUpload createUploadSession(FileUpload uploadInfo) throws RESTException
	{
		return handler.doMethod("/REST/files/upload.aspx", RESTHandler.HTTPMethod.POST, uploadInfo, FileUpload.class); 
	}
	
	/**
	 * Commit an upload session to a file of an object
	 * @param objVer object the file belongs to
	 * @param fileId ID of the file
	 * @param uploadInfo the upload session to commit
	 */
	public ObjectVersion commitUploadSession(ObjIDAndVer objVer, int fileId, FileUpload uploadInfo) throws RESTException
	{
		return handler.doMethod("/REST/objects/" +  objVer.Type + "/" + objVer.ID + "/" + objVer.Version + "/files/" + fileId + "/upload.aspx", 
				RESTHandler.HTTPMethod.PUT, uploadInfo, ObjectVersion.class);
	}
	
	/**
	 * Create a new object in M-Files
	 * @param ObjTypeID ID of object type
	 * @param objectCreationInfo Details of the object to be created
	 * @param checkIn true to check in automatically to skip separate check in operation
	 */
	public ObjectVersion createObject(int ObjTypeID, ObjectCreationInfo objectCreationInfo, boolean checkIn) throws RESTException {
		// The boolean prints as "true" or "false". For example, type 0 with checkIn true gives
		// "/REST/objects/0.aspx?checkIn=true".
		return handler.doMethod("/REST/objects/" +  ObjTypeID + ".aspx?checkIn="+checkIn, RESTHandler.HTTPMethod.POST, objectCreationInfo, ObjectVersion.class);
	}
	
	/**
	 * Check out an object
	 * @param objid ID of object to check out
	 */
	public ObjectVersion CheckOut(ObjID objid) throws RESTException {
		// Checkout is addressed by type and ID only, with no version in the path.
		return handler.doMethod("/REST/objects/" +  objid.Type + "/" + objid.ID + "/checkout.aspx", RESTHandler.HTTPMethod.GET, null, ObjectVersion.class);
	}

    /**
     * Check in an object
     * @param objVer Object ID to check in
     */
    public ObjectVersion CheckIn(ObjIDAndVer objVer) throws RESTException {
        return handler.doMethod("/REST/objects/" +  objVer.Type + "/" + objVer.ID + "/" + objVer.Version + "/checkin.aspx", RESTHandler.HTTPMethod.GET, null, ObjectVersion.class);
    }

	/**
	 * Undo Checkout of an object
	 * @param objVer Object ID to undo checkout of
	 */
	public ObjectVersion UndoCheckout(ObjIDAndVer objVer) throws RESTException {
		// Same path as ForceUndoCheckout, which differs only by adding the force=true query.
		return handler.doMethod("/REST/objects/" +  objVer.Type + "/" + objVer.ID + "/" + objVer.Version + ".aspx", RESTHandler.HTTPMethod.DELETE, emptyString, ObjectVersion.class);
	}
	
	/**
	 * Force Undo Checkout of an object
	 * @param objVer Object ID to undo checkout of
	 */
	public ObjectVersion ForceUndoCheckout(ObjIDAndVer objVer) throws RESTException {
		return handler.doMethod("/REST/objects/" +  objVer.Type + "/" + objVer.ID + "/" + objVer.Version + ".aspx?force=true", RESTHandler.HTTPMethod.DELETE, emptyString, ObjectVersion.class);
	}
	
	/**
	 * Delete an object
	 * @param objID ID of object to delete
	 */
	public ObjectVersion DeleteObject(ObjID objID) throws RESTException {
		// Deletion is a PUT of the value true to deleted.aspx, not an HTTP DELETE.
		BooleanValue bv = new BooleanValue();
		bv.Value = true;
		return handler.doMethod("/REST/objects/" +  objID.Type + "/" + objID.ID + "/deleted.aspx", RESTHandler.HTTPMethod.PUT, bv, ObjectVersion.class);
	}
	
	/**
	 * Delete a file
	 * @param objVer Object to delete the file on
	 * @param fileID File ID to delete (note, this is the ID of the file, not the file version)
	 */
	public ObjectVersion DeleteFile(ObjIDAndVer objVer, int fileID, int fileVersion) throws RESTException {
		// Both the file ID and the file version go in the path, in that order.
		return handler.doMethod("/REST/objects/" +  objVer.Type + "/" + objVer.ID + "/" + objVer.Version + "/files/" + fileID + "/" + fileVersion + ".aspx", RESTHandler.HTTPMethod.DELETE, emptyString, ObjectVersion.class);
	}

    /**
     * Rename a file
     * @param objVer Object ID to rename file on
     * @param fileID File ID
     * @param fileVersion File Version
     * @param newName New name of file
     */
    public ObjectVersion RenameFile(ObjIDAndVer objVer, int fileID, int fileVersion, String newName) throws RESTException {
        // The char '/' is appended as text only because the chain starts with a String. Starting
        // with '/' + objVer.Type would add the character code to a numeric Type instead.
        return handler.doMethod("/REST/objects"
                                            +'/'+objVer.Type
                                            +'/'+objVer.ID
                                            +'/'+objVer.Version
                                            +'/'+"files"
                                            +'/'+fileID
                                            +'/'+fileVersion
                                            +'/'+"rename.aspx", RESTHandler.HTTPMethod.PUT, newName, ObjectVersion.class);
    }


    /**
     * Rename the object
     * @param objVer Object ID to rename object on
     * @param newTitle New name of object
     */
    public ObjectVersion RenameObject(ObjIDAndVer objVer, String newTitle) throws RESTException {
        return handler.doMethod("/REST/objects" +  '/'+objVer.Type + '/' + objVer.ID + '/' + objVer.Version + "/rename.aspx", RESTHandler.HTTPMethod.PUT, newTitle, ObjectVersion.class);
    }

    /**
     * Set object to single file
     * @param objVer Object ID
     */
    public ObjectVersion SetSingleFileObject(ObjIDAndVer objVer) throws RESTException {
        return handler.doMethod("/REST/objects" +  '/'+objVer.Type + '/' + objVer.ID + '/' + objVer.Version + "/setsinglefile.aspx", RESTHandler.HTTPMethod.GET, null, ObjectVersion.class);
    }

    /**
     * Set object to multi-file
     * @param objVer Object ID
     */
    public ObjectVersion SetMultiFileObject(ObjIDAndVer objVer) throws RESTException {
        return handler.doMethod("/REST/objects" +  '/'+objVer.Type + '/' + objVer.ID + '/' + objVer.Version + "/setmultifile.aspx", RESTHandler.HTTPMethod.GET, null, ObjectVersion.class);
    }

    /**
     * Sets the client computer name
     */
    public StringValue setComputerName(String computerName) throws RESTException {
        // The name is sent as the PUT body.
        return handler.doMethod("/REST/session/computername.aspx", RESTHandler.HTTPMethod.PUT, computerName, StringValue.class);
    }

    public StringValue getPublicKey() throws RESTException {
        return handler.doMethod("/REST/session/publickey.aspx", RESTHandler.HTTPMethod.GET, null, StringValue.class);
    }

    /**
     * Returns the whole SessionInfo, not a boolean, so callers read the field they need from it.
     */
    public SessionInfo isReadOnlyAccess() throws RESTException {
       return handler.doMethod("/REST/session/sessioninfo.aspx", RESTHandler.HTTPMethod.GET, null, SessionInfo.class);
    }
}
