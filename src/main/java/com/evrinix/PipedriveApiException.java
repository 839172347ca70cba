/*
 * Checked base for these API failures, holding only a text message.
 */
package com.evrinix;

public class PipedriveApiException extends Exception {

	public PipedriveApiException(String msg) {
		super(msg);
	}

	private static final long serialVersionUID = 1L;

}
