/*
 * Holds a status code, a reason phrase and an optional entity, all set only in the constructor.
 * Subclasses return one from executeMFHttpRequest, and the queue executor copies its parts into
 * the stored response JSON.
 */
package com.dorbetor.megafleet.mfhttp;

public class MFHttpResponse {

	private int statusCode_;
	private String reasonPhrase_;
	private MFHttpEntity<?> entity_;
	
	public MFHttpResponse(int statusCode, String reasonPhrase, MFHttpEntity<?> entity) {
		statusCode_ = statusCode;
		reasonPhrase_ = reasonPhrase;
		entity_ = entity;
	}
	
	public int getStatusCode() {
		return statusCode_;
	}
	
	public String getReasonPhrase() {
		return reasonPhrase_;
	}
	
	public MFHttpEntity<?> getEntity() {
		return entity_;
	}
	
}
