package com.talvira.mfwa.proxies;

import com.talvira.jsinterop.JSError;
import com.talvira.jsinterop.JSErrorType;
import com.talvira.jsinterop.JSMethod;
import com.talvira.jsinterop.JSNamespace;
import com.talvira.jsinterop.MFWAError;
import com.talvira.mfwa.structs.DragDropCreationInfo;
import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.PropertyValue;

/**
 * The page's actions.
 */
@JSNamespace("Actions")
public interface Actions
{
	/**
	 * Shows the metadata card for new documents made of the dropped files; the answer comes when
	 * the user closes it. Cancel answers with an error.
	 */
	@JSMethod(name = "newDragDocument", async = true)
	@JSErrorType(MFWAError.class)
	DragDropCreationInfo newDragDocument(String defaultObjectName, FileUpload[] files, PropertyValue[] propertyValues) throws JSError;
}
