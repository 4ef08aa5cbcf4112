/*
 * Checked exception that the factory and signers throw for invalid parameters, unsupported
 * document types and failed hash calculations; every constructor passes straight to Exception.
 */
package com.ca.signer;

public class HashSignerException extends Exception {

	private static final long serialVersionUID = 1L;

	public HashSignerException() {
		super();
	}

	public HashSignerException(String message) {
		super(message);
	}

	public HashSignerException(Throwable cause) {
		super(cause);
	}

	public HashSignerException(String message, Throwable cause) {
		super(message, cause);
	}

	public HashSignerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	
}
