// Stand-in for the workflow engine's workflow message: a type (ACK, NACK or that of a request)
// and named parameter values, kept in the order they were put.
package com.tandbergtv.workflow.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class WorkflowMessage {

	private final String type;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public WorkflowMessage(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void putValue(String name, Object value) {
		values.put(name, value);
	}

	public Object getParameterValue(String name) {
		return values.get(name);
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
