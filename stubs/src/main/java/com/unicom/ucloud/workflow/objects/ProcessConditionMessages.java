// Stand-in for the uCloud workflow API (com.unicom.ucloud.workflow), written from what the Melvirel library calls.
package com.unicom.ucloud.workflow.objects;

import java.util.HashMap;
import java.util.Map;

public class ProcessConditionMessages {
	private Map<String, Object> conditions = new HashMap<String, Object>();

	public void setCondition(String key, String value) {
		conditions.put(key, value);
	}

	public Map<String, Object> getConditions() {
		return conditions;
	}
}
