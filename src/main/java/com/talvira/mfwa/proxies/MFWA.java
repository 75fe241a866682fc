/*
 * Proxy for the page's MFWA object; no method is marked async, so every call here waits for the
 * page.
 */
package com.talvira.mfwa.proxies;

import com.talvira.jsinterop.JSNamespace;
import com.talvira.mfwa.structs.ObjectVersion;

/**
 * The page's MFWA object.
 */
@JSNamespace("MFWA")
public interface MFWA
{
	void setAppletInitialized(boolean initialized, String computerId);

	void addItem(ObjectVersion objectVersion);
}
