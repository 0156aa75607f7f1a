/*
 * Turns an MFHttpRequestResult into a value of type T. A Success hands the entity to the
 * subclass's parse, while ConnectException and HttpResponseException outcomes are rethrown as
 * those exceptions, the latter with the stored status and reason.
 */
package com.dorbetor.megafleet.mfhttp;

import java.net.ConnectException;

import javax.annotation.Nonnull;

import org.apache.http.client.HttpResponseException;

public abstract class MFHttpRequestResultParser<T> {

	public final T parse(@Nonnull MFHttpRequestResult result)
			throws ConnectException, HttpResponseException {
		switch (result.getOutcome()) {
		case Success:
			return parse(result.getEntity());

		case ConnectException:
			throw new ConnectException();

		case HttpResponseException:
			throw new HttpResponseException(result.getStatusCode(),
					result.getReasonPhrase());

		// NotEnoughFreeDiskSpaceException has no case here, so that outcome ends in this
		// RuntimeException.
		default:
			throw new RuntimeException("Unsupported MFHttpRequestResult.Outcome!");
		}
	}

	/**
	 * Called only for a Success outcome; a malformed body is reported as
	 * ResponseJSONFormatException.
	 */
	protected abstract T parse(MFHttpEntity<?> httpEntity)
			throws ResponseJSONFormatException;
}
