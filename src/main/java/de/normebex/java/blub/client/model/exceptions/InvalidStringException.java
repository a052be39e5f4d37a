package de.normebex.java.blub.client.model.exceptions;

/**
 * Thrown when a string from the config is empty or otherwise not accepted.
 */
public class InvalidStringException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidStringException(String message) {
		super(message);
	}
}
