/* Stand-in for the mobile service SDK's callback of a table query (the SDK is not served by any registry). */
package com.microsoft.windowsazure.mobileservices;

import com.google.gson.JsonElement;

public interface TableJsonQueryCallback {
	void onCompleted(JsonElement result, int count, Exception exception, ServiceFilterResponse response);
}
