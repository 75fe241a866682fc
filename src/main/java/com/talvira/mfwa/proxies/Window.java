/*
 * Proxy through which Java asks the page to close one of its windows by id.
 */
package com.talvira.mfwa.proxies;

import com.talvira.jsinterop.JSNamespace;

/**
 * The page's windows.
 */
@JSNamespace("Window")
public interface Window
{
	void closeWindow(String id);
}
