// Stand-in for the uCloud workflow API (com.unicom.ucloud.workflow), written from what the Melvirel library calls.
package com.unicom.ucloud.workflow.objects;

import java.util.HashMap;
import java.util.Map;

public class ProcessModelParams {
	private Map<String, Object> parameters = new HashMap<String, Object>();

	public void setParameter(String key, Object value) {
		parameters.put(key, value);
	}

	public Object getParameter(String key) {
		return parameters.get(key);
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
}
