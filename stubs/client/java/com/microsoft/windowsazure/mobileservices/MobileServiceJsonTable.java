/* Stand-in for the mobile service SDK's untyped table: queries by field and updates by id over HTTP. */
package com.microsoft.windowsazure.mobileservices;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MobileServiceJsonTable {

	private final MobileServiceClient client;
	private final String name;

	MobileServiceJsonTable(MobileServiceClient client, String name) {
		this.client = client;
		this.name = name;
	}

	public ExecutableJsonQuery where() {
		return new ExecutableJsonQuery(this);
	}

	/** Sends the changed fields of the row whose "id" the object holds. */
	public void update(JsonObject element, final TableJsonOperationCallback callback) {
		String id = element.get("id").getAsString();
		client.request("tables/" + name + "/" + MobileServiceClient.encode(id), "PATCH", element, new ApiJsonOperationCallback() {
			@Override
			public void onCompleted(JsonElement result, Exception exception, ServiceFilterResponse response) {
				if (callback != null) {
					callback.onCompleted(result == null ? null : result.getAsJsonObject(), exception, response);
				}
			}
		});
	}

	void query(String field, Object value, final TableJsonQueryCallback callback) {
		// Every value is quoted as a string here, even a number or boolean, whereas the Mobile
		// Services SDK writes those as unquoted OData literals.
		String filter = field + " eq '" + String.valueOf(value).replace("'", "''") + "'";
		client.request("tables/" + name + "?$filter=" + MobileServiceClient.encode(filter), "GET", null, new ApiJsonOperationCallback() {
			@Override
			public void onCompleted(JsonElement result, Exception exception, ServiceFilterResponse response) {
				int count = result != null && result.isJsonArray() ? result.getAsJsonArray().size() : 0;
				callback.onCompleted(result, count, exception, response);
			}
		});
	}
}
