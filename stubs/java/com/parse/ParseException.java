/*
 * Stand-in for the Parse SDK's error: a checked exception with a code. The stand-in throws it
 * only with OBJECT_NOT_FOUND, when a query matches nothing or a login matches no account.
 */
package com.parse;

public class ParseException extends Exception {

	public static final int OBJECT_NOT_FOUND = 101;

	private final int code;

	public ParseException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
