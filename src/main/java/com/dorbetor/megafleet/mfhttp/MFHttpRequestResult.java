/*
 * Pairs a request's Outcome with the HTTP status, reason phrase and entity held in an
 * MFHttpResponse, and the getters forward to that response. Outcome ids are the numbers that the
 * queue executor writes into a request's response JSON.
 */
package com.dorbetor.megafleet.mfhttp;

import java.util.EnumSet;

public class MFHttpRequestResult {

	public static enum Outcome {
		/**
		 * These ids must stay unique and unchanged, because stored response JSON refers to
		 * outcomes only by these numbers.
		 */
		Success(0), ConnectException(1), HttpResponseException(2), NotEnoughFreeDiskSpaceException(3);

		private int id_;

		private Outcome(int id) {
			id_ = id;
		}

		public int getId() {
			return id_;
		}

		/**
		 * Scans every constant for a matching id, so 2 gives HttpResponseException. An id with no
		 * constant throws IllegalArgumentException.
		 */
		public static Outcome getOutcomeById(int id) {
			for (Outcome item : EnumSet.allOf(Outcome.class)) {
				if (item.getId() == id)
					return item;
			}

			throw new IllegalArgumentException(
					"id: unknown MFHttpRequestResult.Outcome id!");
		}
	}

	private Outcome outcome_;
	private MFHttpResponse response_;

	public MFHttpRequestResult(Outcome outcome, int statusCode,
			String reasonPhrase, MFHttpEntity<?> entity) {
		outcome_ = outcome;
		response_ = new MFHttpResponse(statusCode, reasonPhrase, entity);
	}

	public Outcome getOutcome() {
		return outcome_;
	}

	public int getStatusCode() {
		return response_.getStatusCode();
	}

	public String getReasonPhrase() {
		return response_.getReasonPhrase();
	}

	public MFHttpEntity<?> getEntity() {
		return response_.getEntity();
	}
}
