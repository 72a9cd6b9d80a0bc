// Stand-in for the uCloud workflow API (com.unicom.ucloud.workflow), written from what the Melvirel library calls.
package com.unicom.ucloud.workflow.filters;

import com.unicom.ucloud.workflow.objects.PageCondition;
import java.util.Date;

public class ProcessInstanceFilter {
	private PageCondition pageCondition;
	private String appId;
	private String processModelID;
	private String startAccountID;
	private String processModelName;
	private String processInstStatus;
	private Date beginStartDate;
	private Date beginEndDate;
	private Date endStartDate;
	private Date endEndDate;

	public PageCondition getPageCondition() {
		return pageCondition;
	}

	public void setPageCondition(PageCondition pageCondition) {
		this.pageCondition = pageCondition;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getProcessModelID() {
		return processModelID;
	}

	public void setProcessModelID(String processModelID) {
		this.processModelID = processModelID;
	}

	public String getStartAccountID() {
		return startAccountID;
	}

	public void setStartAccountID(String startAccountID) {
		this.startAccountID = startAccountID;
	}

	public String getProcessModelName() {
		return processModelName;
	}

	public void setProcessModelName(String processModelName) {
		this.processModelName = processModelName;
	}

	public String getProcessInstStatus() {
		return processInstStatus;
	}

	public void setProcessInstStatus(String processInstStatus) {
		this.processInstStatus = processInstStatus;
	}

	public Date getBeginStartDate() {
		return beginStartDate;
	}

	public void setBeginStartDate(Date beginStartDate) {
		this.beginStartDate = beginStartDate;
	}

	public Date getBeginEndDate() {
		return beginEndDate;
	}

	public void setBeginEndDate(Date beginEndDate) {
		this.beginEndDate = beginEndDate;
	}

	public Date getEndStartDate() {
		return endStartDate;
	}

	public void setEndStartDate(Date endStartDate) {
		this.endStartDate = endStartDate;
	}

	public Date getEndEndDate() {
		return endEndDate;
	}

	public void setEndEndDate(Date endEndDate) {
		this.endEndDate = endEndDate;
	}
}
