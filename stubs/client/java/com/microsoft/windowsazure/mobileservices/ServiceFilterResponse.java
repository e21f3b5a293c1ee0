/* Stand-in for the mobile service SDK's HTTP response (the SDK is not served by any registry). */
package com.microsoft.windowsazure.mobileservices;

public class ServiceFilterResponse {

	private final String content;

	ServiceFilterResponse(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
