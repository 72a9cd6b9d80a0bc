// Stand-in for the uCloud workflow API (com.unicom.ucloud.workflow), written from what the Melvirel library calls.
package com.unicom.ucloud.workflow.filters;

import com.unicom.ucloud.workflow.objects.PageCondition;
import java.util.Date;
import java.util.Map;

public class TaskFilter {
	private PageCondition pageCondition;
	private String processModelID;
	private String appID;
	private String taskInstID;
	private String parentTaskInstID;
	private String processInstID;
	private String activityID;
	private String activityName;
	private String jobTitle;
	private String jobID;
	private String senderID;
	private String processModelName;
	private String activityDefId;
	private String taskType;
	private Date beginStartDate;
	private Date endStartDate;
	private Date beginEndDate;
	private Date endEndDate;
	private Map<String, Object> searchMap;
	private Map<String, Object> sortMap;
	private String strColumn1;
	private String strColumn2;
	private String strColumn3;
	private String strColumn4;
	private String strColumn5;

	public PageCondition getPageCondition() {
		return pageCondition;
	}

	public void setPageCondition(PageCondition pageCondition) {
		this.pageCondition = pageCondition;
	}

	public String getProcessModelID() {
		return processModelID;
	}

	public void setProcessModelID(String processModelID) {
		this.processModelID = processModelID;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getTaskInstID() {
		return taskInstID;
	}

	public void setTaskInstID(String taskInstID) {
		this.taskInstID = taskInstID;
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

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	public String getSenderID() {
		return senderID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public String getProcessModelName() {
		return processModelName;
	}

	public void setProcessModelName(String processModelName) {
		this.processModelName = processModelName;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public Date getBeginStartDate() {
		return beginStartDate;
	}

	public void setBeginStartDate(Date beginStartDate) {
		this.beginStartDate = beginStartDate;
	}

	public Date getEndStartDate() {
		return endStartDate;
	}

	public void setEndStartDate(Date endStartDate) {
		this.endStartDate = endStartDate;
	}

	public Date getBeginEndDate() {
		return beginEndDate;
	}

	public void setBeginEndDate(Date beginEndDate) {
		this.beginEndDate = beginEndDate;
	}

	public Date getEndEndDate() {
		return endEndDate;
	}

	public void setEndEndDate(Date endEndDate) {
		this.endEndDate = endEndDate;
	}

	public Map<String, Object> getSearchMap() {
		return searchMap;
	}

	public void setSearchMap(Map<String, Object> searchMap) {
		this.searchMap = searchMap;
	}

	public Map<String, Object> getSortMap() {
		return sortMap;
	}

	public void setSortMap(Map<String, Object> sortMap) {
		this.sortMap = sortMap;
	}

	public String getStrColumn1() {
		return strColumn1;
	}

	public void setStrColumn1(String strColumn1) {
		this.strColumn1 = strColumn1;
	}

	public String getStrColumn2() {
		return strColumn2;
	}

	public void setStrColumn2(String strColumn2) {
		this.strColumn2 = strColumn2;
	}

	public String getStrColumn3() {
		return strColumn3;
	}

	public void setStrColumn3(String strColumn3) {
		this.strColumn3 = strColumn3;
	}

	public String getStrColumn4() {
		return strColumn4;
	}

	public void setStrColumn4(String strColumn4) {
		this.strColumn4 = strColumn4;
	}

	public String getStrColumn5() {
		return strColumn5;
	}

	public void setStrColumn5(String strColumn5) {
		this.strColumn5 = strColumn5;
	}
}
