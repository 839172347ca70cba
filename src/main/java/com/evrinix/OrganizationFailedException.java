/*
 * Checked failure whose message is a JSON node's text; createDeal throws it when organization
 * creation reports no success.
 */
package com.evrinix;

import com.fasterxml.jackson.databind.JsonNode;

public class OrganizationFailedException extends PipedriveApiException {

	public OrganizationFailedException(JsonNode msg) {
		super(msg.toString());
	}

	private static final long serialVersionUID = 1L;

}
