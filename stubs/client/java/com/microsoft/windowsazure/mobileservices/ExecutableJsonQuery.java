/* Stand-in for the mobile service SDK's table query: one "field eq value" filter. */
package com.microsoft.windowsazure.mobileservices;

public class ExecutableJsonQuery {

	private final MobileServiceJsonTable table;
	private String field;
	private Object value;

	ExecutableJsonQuery(MobileServiceJsonTable table) {
		this.table = table;
	}

	public ExecutableJsonQuery field(String field) {
		this.field = field;
		return this;
	}

	public ExecutableJsonQuery eq(Object value) {
		this.value = value;
		return this;
	}

	public void execute(TableJsonQueryCallback callback) {
		table.query(field, value, callback);
	}
}
