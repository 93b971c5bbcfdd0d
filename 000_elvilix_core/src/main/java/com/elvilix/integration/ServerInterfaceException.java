package com.elvilix.integration;

/**
 * A failed exchange with the Knowledge Base server.
 */
public class ServerInterfaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerInterfaceException(String message) {
		super(message);
	}
}
