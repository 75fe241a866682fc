/*
 * Forwards each callback to the JSCallback passed to the constructor and returns its answer.
 */
package com.talvira.jsinterop;

public class CallbackWrapper implements JSCallback 
{
	JSCallback innerCallback;
	
	public CallbackWrapper(JSCallback innerCallback) 
	{
		this.innerCallback = innerCallback;
	}

	@Override
	public boolean callback(Object value) {
		return innerCallback.callback(value);
	}

}
