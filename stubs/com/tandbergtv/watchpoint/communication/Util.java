// Stand-in for the workflow engine's parameter helpers.
package com.tandbergtv.watchpoint.communication;

import com.tandbergtv.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.List;

public class Util {

	/**
	 * Throws a RuntimeException naming every parameter that is absent or blank.
	 */
	public static void validateRequired(WorkflowMessage message, String[] names) {
		List<String> missing = new ArrayList<String>();
		for (String name : names) {
			String value = getStringValueTrimmed(message, name);
			if (value == null || value.isEmpty()) {
				missing.add(name);
			}
		}
		if (!missing.isEmpty()) {
			throw new IllegalArgumentException("Missing required parameter(s): " + missing);
		}
	}

	public static String getStringValueTrimmed(WorkflowMessage message, String name) {
		Object value = message.getParameterValue(name);
		return value == null ? null : value.toString().trim();
	}
}
