/*
 * Checked failure whose message is a JSON node's text; createDeal and updateDeal throw it when the
 * deal call reports no success.
 */
package com.evrinix;

import com.fasterxml.jackson.databind.JsonNode;

public class DealFailedException extends PipedriveApiException {

	public DealFailedException(JsonNode msg) {
		super(msg.toString());
	}

	/**
	 * Fixed serialization version for this exception class.
	 */
	private static final long serialVersionUID = 1L;

}
