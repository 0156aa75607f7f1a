/*
 * Reports malformed JSON in a server response as an Apache HttpResponseException with the fixed
 * status code 513 and a message prefixed by ERROR_MESSAGE_TITLE.
 */
package com.dorbetor.megafleet.mfhttp;

import org.apache.http.client.HttpResponseException;

public class ResponseJSONFormatException extends HttpResponseException 
{
	public static final String ERROR_MESSAGE_TITLE = "Wrong formatted JSON in server response: ";
	private static final long serialVersionUID = -5340521049600294171L;
	private static final int STATUS_CODE = 513;
	
	public ResponseJSONFormatException(String errorMessage) 
	{
		super(STATUS_CODE, ERROR_MESSAGE_TITLE + errorMessage);		
	}
}
