/*
 * Checked failure that carries the organization search response when createDeal finds an
 * organization whose name matches the cleansed company name.
 */
package com.evrinix;

import com.fasterxml.jackson.databind.JsonNode;

public class DuplicateOrganizationDetected extends PipedriveApiException {

	public DuplicateOrganizationDetected(JsonNode msg) {
		super(msg.toString());
	}

	private static final long serialVersionUID = 1L;

}
