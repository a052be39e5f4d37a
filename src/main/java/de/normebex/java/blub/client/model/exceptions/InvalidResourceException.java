package de.normebex.java.blub.client.model.exceptions;

import java.io.IOException;

/**
 * Thrown when a resource string is neither "-", a URL, a path nor a host:port address.
 */
public class InvalidResourceException extends IOException {

	private static final long serialVersionUID = 1L;

	public InvalidResourceException(String message) {
		super(message);
	}
}
