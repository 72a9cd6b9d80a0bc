// Stand-in for the uCloud workflow API (com.unicom.ucloud.workflow), written from what the Melvirel library calls.
package com.unicom.ucloud.workflow.objects;

public class ActivityDef {
	private String activityID;
	private String activityName;

	public String getActivityID() {
		return activityID;
	}

	public void setActivityID(String activityID) {
		this.activityID = activityID;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
}
