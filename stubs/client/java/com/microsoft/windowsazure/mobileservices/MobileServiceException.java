/* Stand-in for the mobile service SDK's error: a request the service answered with an HTTP error, or could not be sent. */
package com.microsoft.windowsazure.mobileservices;

public class MobileServiceException extends Exception {

	MobileServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
