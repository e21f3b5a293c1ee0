/* Stand-in for the mobile service SDK's callback of a table update (the SDK is not served by any registry). */
package com.microsoft.windowsazure.mobileservices;

import com.google.gson.JsonObject;

public interface TableJsonOperationCallback {
	void onCompleted(JsonObject jsonObject, Exception exception, ServiceFilterResponse response);
}
