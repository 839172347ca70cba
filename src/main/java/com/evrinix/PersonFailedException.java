/*
 * Checked failure whose message is a JSON node's text; createDeal and updateDeal throw it when the
 * person call reports no success.
 */
package com.evrinix;

import com.fasterxml.jackson.databind.JsonNode;

public class PersonFailedException extends PipedriveApiException {

	public PersonFailedException(JsonNode msg) {
		super(msg.toString());
	}

	private static final long serialVersionUID = 1L;

}
