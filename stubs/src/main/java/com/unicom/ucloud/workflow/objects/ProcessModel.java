// Stand-in for the uCloud workflow API (com.unicom.ucloud.workflow), written from what the Melvirel library calls.
package com.unicom.ucloud.workflow.objects;

public class ProcessModel {
	private String processModelID;
	private String processModelName;
	private String processModelDes;

	public String getProcessModelID() {
		return processModelID;
	}

	public void setProcessModelID(String processModelID) {
		this.processModelID = processModelID;
	}

	public String getProcessModelName() {
		return processModelName;
	}

	public void setProcessModelName(String processModelName) {
		this.processModelName = processModelName;
	}

	public String getProcessModelDes() {
		return processModelDes;
	}

	public void setProcessModelDes(String processModelDes) {
		this.processModelDes = processModelDes;
	}
}
