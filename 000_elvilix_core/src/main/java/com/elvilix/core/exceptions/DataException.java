package com.elvilix.core.exceptions;

/**
 * A failure to read or write data on the Knowledge Base server.
 */
public class DataException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}
}
