/*
 * Checked exception for client failures, with an optional status code that only the
 * message-and-code constructor sets; in every other case it stays null.
 */
package com.jalvevan.ecm.client.exceptions;

public class ECMException extends Exception {

	private static final long serialVersionUID = 1L;
	private Integer statusCode = null;
	
	public ECMException(String message) {
		super(message);
	}

	public ECMException(String message, Integer statusCode) {
		super(message);
		this.statusCode = statusCode;
	}	
	
	public ECMException(String message, Throwable err) {
		super(message, err);
	}

	public Integer getStatusCode() {
		return statusCode;
	}
}
