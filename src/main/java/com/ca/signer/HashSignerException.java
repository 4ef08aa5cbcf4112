package com.ca.signer;

public class HashSignerException extends Exception {

	private static final long serialVersionUID = 1L;

	public HashSignerException() {
		super();
	}

	public HashSignerException(String arg0) {
		super(arg0);
	}

	public HashSignerException(Throwable arg0) {
		super(arg0);
	}

	public HashSignerException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public HashSignerException(String arg0, Throwable arg1, boolean arg2, boolean arg3) {
		super(arg0, arg1, arg2, arg3);
	}

	
}
