/* Stand-in for Google Play services' sign-in error: the account could not get a token. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
