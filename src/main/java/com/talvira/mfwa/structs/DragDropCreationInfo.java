/*
 * Holder read from the page's answer to newDragDocument.
 */
package com.talvira.mfwa.structs;

/**
 * The metadata card's answer: the created object and how the card was closed.
 */
public class DragDropCreationInfo
{
	public ObjectVersion objectVersion;
	public NewObjectStatus args;
}
