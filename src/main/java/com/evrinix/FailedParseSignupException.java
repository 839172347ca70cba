/*
 * Checked API failure that takes a plain text message instead of a JSON node.
 */
package com.evrinix;

public class FailedParseSignupException extends PipedriveApiException {

	public FailedParseSignupException(String msg) {
		super(msg);
	}

	private static final long serialVersionUID = 1L;

}
