// Stand-in for the uCloud workflow API (com.unicom.ucloud.workflow), written from what the Melvirel library calls.
package com.unicom.ucloud.workflow.objects;

import java.util.Date;
import java.util.List;

public class TaskInstance {
	private String activityInstID;
	private String activityInstName;
	private String appID;
	private String formURL;
	private String jobID;
	private String jobTitle;
	private String parentTaskInstID;
	private String processInstID;
	private String processModelId;
	private String processModelName;
	private String processModelDes;
	private String activityDefID;
	private String senderID;
	private String taskInstID;
	private String currentState;
	private String shard;
	private String businessId;
	private String rootProcessInstId;
	private String PRODUCT_ID;
	private String MAJOR_ID;
	private Date completionDate;
	private Date createDate;
	private Date endDate;
	private Date warningDate;
	private List<Participant> participants;
	private List<ProcessModelParams> subprocessMessageList;
	private ProcessModelParams processMessage;
	private ProcessConditionMessages processConditionMessage;

	public String getActivityInstID() {
		return activityInstID;
	}

	public void setActivityInstID(String activityInstID) {
		this.activityInstID = activityInstID;
	}

	public String getActivityInstName() {
		return activityInstName;
	}

	public void setActivityInstName(String activityInstName) {
		this.activityInstName = activityInstName;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getFormURL() {
		return formURL;
	}

	public void setFormURL(String formURL) {
		this.formURL = formURL;
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getParentTaskInstID() {
		return parentTaskInstID;
	}

	public void setParentTaskInstID(String parentTaskInstID) {
		this.parentTaskInstID = parentTaskInstID;
	}

	public String getProcessInstID() {
		return processInstID;
	}

	public void setProcessInstID(String processInstID) {
		this.processInstID = processInstID;
	}

	public String getProcessModelId() {
		return processModelId;
	}

	public void setProcessModelId(String processModelId) {
		this.processModelId = processModelId;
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

	public String getActivityDefID() {
		return activityDefID;
	}

	public void setActivityDefID(String activityDefID) {
		this.activityDefID = activityDefID;
	}

	public String getSenderID() {
		return senderID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public String getTaskInstID() {
		return taskInstID;
	}

	public void setTaskInstID(String taskInstID) {
		this.taskInstID = taskInstID;
	}

	public String getCurrentState() {
		return currentState;
	}

	public void setCurrentState(String currentState) {
		this.currentState = currentState;
	}

	public String getShard() {
		return shard;
	}

	public void setShard(String shard) {
		this.shard = shard;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getRootProcessInstId() {
		return rootProcessInstId;
	}

	public void setRootProcessInstId(String rootProcessInstId) {
		this.rootProcessInstId = rootProcessInstId;
	}

	public String getPRODUCT_ID() {
		return PRODUCT_ID;
	}

	public void setPRODUCT_ID(String PRODUCT_ID) {
		this.PRODUCT_ID = PRODUCT_ID;
	}

	public String getMAJOR_ID() {
		return MAJOR_ID;
	}

	public void setMAJOR_ID(String MAJOR_ID) {
		this.MAJOR_ID = MAJOR_ID;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getWarningDate() {
		return warningDate;
	}

	public void setWarningDate(Date warningDate) {
		this.warningDate = warningDate;
	}

	public List<Participant> getParticipants() {
		return participants;
	}

	public void setParticipants(List<Participant> participants) {
		this.participants = participants;
	}

	public List<ProcessModelParams> getSubprocessMessageList() {
		return subprocessMessageList;
	}

	public void setSubprocessMessageList(List<ProcessModelParams> subprocessMessageList) {
		this.subprocessMessageList = subprocessMessageList;
	}

	public ProcessModelParams getProcessMessage() {
		return processMessage;
	}

	public void setProcessMessage(ProcessModelParams processMessage) {
		this.processMessage = processMessage;
	}

	public ProcessConditionMessages getProcessConditionMessage() {
		return processConditionMessage;
	}

	public void setProcessConditionMessage(ProcessConditionMessages processConditionMessage) {
		this.processConditionMessage = processConditionMessage;
	}
}
