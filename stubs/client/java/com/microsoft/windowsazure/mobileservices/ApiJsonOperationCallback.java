/* Stand-in for the mobile service SDK's callback of invokeApi (the SDK is not served by any registry). */
package com.microsoft.windowsazure.mobileservices;

import com.google.gson.JsonElement;

public interface ApiJsonOperationCallback {
	void onCompleted(JsonElement jsonObject, Exception exception, ServiceFilterResponse response);
}
