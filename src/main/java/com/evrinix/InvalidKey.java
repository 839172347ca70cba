/*
 * Unchecked error that the Pipedrive constructor throws, with the rejected key as its message.
 */
package com.evrinix;

public class InvalidKey extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidKey(String msg) {
		super(msg);
	}
}
