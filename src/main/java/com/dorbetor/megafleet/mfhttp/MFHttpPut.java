/*
 * Fixes the HTTP method of every subclass to Put, and subclasses cannot override that.
 */
package com.dorbetor.megafleet.mfhttp;

public abstract class MFHttpPut extends MFHttpEntityEnclosingRequestBase {

	@Override
	public final HttpMethod getHttpMethod() {
		return HttpMethod.Put;
	}

}
