/*
 * Implements WorkflowObjectInterface on top of a single WsClient that the constructor builds from
 * account, application and URL settings. Each operation that does work passes its arguments,
 * together with that shared client, to a static helper for its subject: process models, process
 * instances, activities, tasks, participants or notifications. The helper's result is returned
 * directly. The constructor and postRequest turn any exception into a WFException whose message
 * comes from ExceptionUtil.getStackTrace, with the cause attached. The client is fixed at
 * construction, so all delegated calls on one instance use the same account and endpoint.
 */
package com.melvirel.facade;

import com.melvirel.exception.ExceptionUtil;
import com.melvirel.objects.MELVIREL_NOTIFICATION_INSTANCE;
import com.melvirel.objects.MELVIREL_PARTICIPANT;
import com.melvirel.objects.MELVIREL_PROCESS_ACTIVITY;
import com.melvirel.objects.MELVIREL_PROCESS_INSTANCE;
import com.melvirel.objects.MELVIREL_PROCESS_MODEL;
import com.melvirel.objects.MELVIREL_TASK_INSTANCE;
import com.melvirel.webservice.WsClient;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.filters.JobFilter;
import com.unicom.ucloud.workflow.filters.NotificationFilter;
import com.unicom.ucloud.workflow.filters.ProcessInstanceFilter;
import com.unicom.ucloud.workflow.filters.TaskFilter;
import com.unicom.ucloud.workflow.interfaces.WorkflowObjectInterface;
import com.unicom.ucloud.workflow.objects.ActivityDef;
import com.unicom.ucloud.workflow.objects.ActivityInstance;
import com.unicom.ucloud.workflow.objects.NotificationInstance;
import com.unicom.ucloud.workflow.objects.Participant;
import com.unicom.ucloud.workflow.objects.ProcessInstance;
import com.unicom.ucloud.workflow.objects.ProcessModel;
import com.unicom.ucloud.workflow.objects.ProcessModelParams;
import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MELVIREL implements WorkflowObjectInterface {
	
	//运行的系统对象
	private WsClient wsclient ;
	
	/**
	 *  初始化对象
	 */
	public MELVIREL(String AccountID, String AccountName, String AppID, String AppPassword, String melvirel_url) throws WFException {
		// Any failure while building the client, checked or unchecked, is rethrown as WFException
		// with the original exception as cause, so no instance exists without a client; the field
		// is assigned only here and every delegating method below reuses it.
		try {
				wsclient = new WsClient(AccountID, AccountName, AppID, AppPassword, melvirel_url);
		} catch (Exception e) {
			throw (new WFException(ExceptionUtil.getStackTrace(e),e));
		} 
		
	}

	@Override
	@Deprecated
	public void init(Map<String, String> initParams) throws WFException {
		
	}

	@Override
	public String startProcess(String processModelId, ProcessModelParams processModelParams,
			Map<String, Object> paramMap, Participant participant, String processInstDesc) throws WFException {
		// Only the model id, the model parameters and the starting participant reach the helper;
		// paramMap and processInstDesc are accepted for the interface but never forwarded, so
		// values placed in them have no effect on the started process.
		return MELVIREL_PROCESS_MODEL.startProcess(processModelId, processModelParams, participant, wsclient);
	}

	@Override
	@Deprecated
	public String addAndStartProcessWithParentActivityInstID(String processModelId, String parentActivityInstId,
			String processInstDesc, String appId, LinkedHashMap<String, Object> runtimeParams) throws WFException {
		// Callers always get a WFException here and no request is sent through the client.
		throw new WFException("Don't support this method..");
	}

	@Override
	public void resumeActivityInstance(String activityInstID) throws WFException {
		// Works by activity instance id, unlike appointActivityParticipant, which takes a process
		// instance id plus an activity definition id.
		MELVIREL_PROCESS_ACTIVITY.resumeActivityInstance(activityInstID, wsclient);
	}

	@Override
	public void resumeProcessInstance(String proessInstID) throws WFException {
		MELVIREL_PROCESS_INSTANCE.resumeProcessInstance(proessInstID, wsclient);
	}

	@Override
	public void setRelativeData(String processInstID, Map<String, Object> relaDatas) throws WFException {
		// Shares the excuteProcess path with addProcesInstance but passes null as the participant
		// and discards the string that excuteProcess returns, so callers learn of failure only
		// through the exception.
		MELVIREL_PROCESS_INSTANCE.excuteProcess(processInstID,relaDatas, null, wsclient);

	}

	@Override
	public Map<String, Object> getRelativeData(String processInstID, List<String> key) throws WFException {
		
		// The process instance id and the requested key list go to the helper unchanged, and its
		// map is returned as is.
		return MELVIREL_PROCESS_INSTANCE.getMessageMapData(processInstID, key, wsclient);
	}

	@Override
	public void submitTask(TaskInstance taskinstance, List<Participant> participant_list) throws WFException {
		// Submission is carried out by the helper's commitTask, which receives the whole
		// TaskInstance object rather than only its id, along with the participant list.
		MELVIREL_TASK_INSTANCE.commitTask(taskinstance, participant_list, wsclient);
	}
	@Override
	@Deprecated
	public void clearAppointedActivityParticipants(long workItemId, String activityID) throws WFException {
		
	}
	@Override
	public void appointActivityParticipant(String processInstID, String activityID, List<Participant> participant_list)
			throws WFException {
		// Arguments are forwarded in the same order: process instance id, activity id, then the
		// participant list.
		MELVIREL_PROCESS_ACTIVITY.appointActivityParticipant(processInstID, activityID, participant_list, wsclient);
		
	}

	@Override
	@Deprecated
	public void finishActivityInstance(String activityInstID) throws WFException {
			throw new WFException("Don't support this method..");
	}

	@Override
	public void suspendProcessInstance(String processInstID) throws WFException {
		MELVIREL_PROCESS_INSTANCE.suspendProcessInst(processInstID, wsclient);

	}

	@Override
	public void suspendActivityInstance(String activityInstID) throws WFException {
		// Counterpart of resumeActivityInstance; both take the same activity instance id and go
		// through the activity helper.
		MELVIREL_PROCESS_ACTIVITY.suspendActivityInstance(activityInstID, wsclient);
		
	}

	@Override
	public void terminateProcessInstance(String processInstID) throws WFException {
		MELVIREL_PROCESS_INSTANCE.terminateProcessInst(processInstID, wsclient);
	}

	@Override
	public void ccTask(String notificationInstID, List<Participant> participant_list) throws WFException {
		// The first argument is a notification instance id, not a task instance id, even though
		// the call goes to the task helper.
		MELVIREL_TASK_INSTANCE.ccTask(notificationInstID, participant_list, wsclient);
	}

	@Override
	public void claimTask(String taskInstID) throws WFException {
		MELVIREL_TASK_INSTANCE.claimTask(taskInstID, wsclient);
	}

	@Override
	public void delegateTask(String taskInstID, List<Participant> participant_list) throws WFException {
		MELVIREL_TASK_INSTANCE.delegateTask(taskInstID, participant_list, wsclient);
	}

	@Override
	public void revokeClaimTask(String taskInstId) throws WFException {
		MELVIREL_TASK_INSTANCE.revokeClaimTask(taskInstId, wsclient);
	}

	@Override
	public void setNotificationToRead(String notificationInstId) throws WFException {
		MELVIREL_NOTIFICATION_INSTANCE.setNotificationToRead(notificationInstId, wsclient);
	}

	@Override
	public void resetTaskTimeOut(String TaskInstID, Date DueDate) throws WFException {
		// Delegates to the helper's ResetTaskTimeOut, passing the Date unchanged with the task
		// instance id.
		MELVIREL_TASK_INSTANCE.ResetTaskTimeOut(TaskInstID, DueDate, wsclient);
	}

	@Override
	public TaskInstance getTaskInstanceObject(String taskInstID) throws WFException {
		return MELVIREL_TASK_INSTANCE.getTaskInstanceObject(taskInstID,wsclient);
	}

	@Override
	public List<Participant> findDoingParticipant(String processInstID) throws WFException {
		// Looks up participants by process instance id alone; the helper builds the list.
		return MELVIREL_PARTICIPANT.findDoingParticipant(processInstID,wsclient);
	}

	@Override
	public void backActivity(String current_activity_instance_id, String target_activity_instance_id) throws WFException {
		// Argument order matters: the current activity instance id comes first and the target
		// second, and both are passed on unchanged.
		MELVIREL_PROCESS_ACTIVITY.backActivity(current_activity_instance_id, target_activity_instance_id, wsclient);
	}

	@Override
	public void forwardTask(String taskInstID, List<Participant> participant_list) throws WFException {
		MELVIREL_TASK_INSTANCE.forwardTask(taskInstID, participant_list, wsclient);
	}

	@Override
	@Deprecated
	public void drawbackWorkItem(long workItemId, boolean mainProcess, boolean isNormal) throws WFException {
		
	}

	@Override
	public List<ProcessModel> getProcessModeLists(String Appid) throws WFException {
		// The application id selects which process models the helper lists.
		return MELVIREL_PROCESS_MODEL.getProcessModeLists(Appid, wsclient);
	}

	@Override
	public List<ProcessInstance> getSubProcessInstance(String processInstID) throws WFException {
		return MELVIREL_PROCESS_INSTANCE.getSubProcessInstance(processInstID,wsclient);
	}

	@Override
	public List<ActivityDef> getActivitDefLists(String processModelID) throws WFException {
		// Takes a process model id; compare getActivityInstances, which works on a running process
		// instance.
		return MELVIREL_PROCESS_ACTIVITY.getActivitDefLists(processModelID,wsclient);
	}

	@Override
	@Deprecated
	public boolean isDrawbackEnable(long processInstID) throws WFException {
		return false;
	}

	@Override
	public List<ActivityDef> getNextActivitiesMaybeArrived(String activityInstID) throws WFException {
		// Starts from an activity instance id, whereas queryNextActivities starts from a model id
		// plus an activity definition id.
		return MELVIREL_PROCESS_ACTIVITY.getNextActivitiesMaybeArrived(activityInstID, wsclient);
	}

	@Override
	public String getProcessView(String processInstID) throws WFException {
		return MELVIREL_PROCESS_INSTANCE.getProcessView(processInstID,wsclient);
	}

	@Override
	public ActivityInstance findActivityInstByActivityDefID(String processInstID, String activityDefID)
			throws WFException {
		// Resolves an activity definition id within one process instance to its ActivityInstance
		// through the activity helper.
		return MELVIREL_PROCESS_ACTIVITY.findActivityInstByActivityDefID(processInstID, activityDefID, wsclient);
	}

	@Override
	public String getActivityExtendAttributes(String processModelID, String activityDefID) throws WFException {
		// This two-argument form reads by process model and activity definition; the one-argument
		// overload further down reads by task instance through the task helper instead.
		return MELVIREL_PROCESS_ACTIVITY.getActivityExtendAttributes(processModelID, activityDefID, wsclient);
	}

	@Override
	public List<Participant> getActivityParticipants(String processModelID, String activityID,
			LinkedHashMap<String, Object> RuntimeParticipant) throws WFException {
		// The runtime participant map is passed through unchanged together with the model and
		// activity ids.
		return MELVIREL_PARTICIPANT.getActivityParticipants(processModelID, activityID, RuntimeParticipant, wsclient);
	}

	@Override
	public String getProcessExtendAttributes(String processModelID) throws WFException {
		return MELVIREL_PROCESS_MODEL.getProcessExtendAttributes(processModelID,wsclient);
	}

	@Override
	public List<ActivityDef> queryNextActivities(String processModelID, String activityID) throws WFException {
		// Works on definitions only (model id plus activity id), so it needs no running instance.
		return MELVIREL_PROCESS_ACTIVITY.queryNextActivities(processModelID, activityID, wsclient);
	}

	@Override
	public List<Participant> getProbableParticipants(String processInstID, String activityInstID, String activityID,
			LinkedHashMap<String, Object> RuntimeParticipant) throws WFException {
		// Only processInstID, activityID and RuntimeParticipant are forwarded; the activityInstID
		// argument does not reach the helper.
		return MELVIREL_PARTICIPANT.getProbableParticipants(processInstID, activityID, RuntimeParticipant, wsclient);
	}

	@Override
	public List<Participant> getProbableCCParticipants(String processInstID, String activityInstID, String activityID,
			LinkedHashMap<String, Object> RuntimeParticipant) throws WFException {
		return null;
	}

	@Override
	@Deprecated
	public void addWorkItemParticipant(long workItemId, List<Participant> participantList) throws WFException {
		
	}

	@Override
	public List<ActivityInstance> getActivityInstances(String processInstID) throws WFException {
		// Equivalent to the two-argument form with a null properties map.
		return MELVIREL_PROCESS_ACTIVITY.getActivityInstances(processInstID, null,wsclient);
	}

	@Override
	public List<ActivityInstance> getActivityInstances(String processInstID,
			Map<String, String> activity_properties_map) throws WFException {
		// The caller's property map is forwarded as given; the one-argument overload passes null
		// here.
		return MELVIREL_PROCESS_ACTIVITY.getActivityInstances(processInstID, activity_properties_map,wsclient);
	}

	@Override
	public List<ProcessInstance> getProcessInstanceList(ProcessInstanceFilter processinstancefilter)
			throws WFException {
		// The same ProcessInstanceFilter type drives both this list query and
		// getProcessInstanceCount.
		return MELVIREL_PROCESS_INSTANCE.getProcessInstanceList(processinstancefilter,wsclient);
	}

	@Override
	public ProcessInstance getProcessInstance(String procInstID)
			throws WFException {
		// Fetches a single instance by id through the process instance helper.
		return MELVIREL_PROCESS_INSTANCE.getProcessInstance(procInstID,wsclient);
	}

	@Override
	public int getProcessInstanceCount(ProcessInstanceFilter processinstancefilter) throws WFException {
		return MELVIREL_PROCESS_INSTANCE.getProcessInstanceCount(processinstancefilter,wsclient);
	}

	@Override
	public int getNotifyStatistics(NotificationFilter notficationfilter) throws WFException {
		// Notification counts come from the notification helper with the filter unchanged.
		return MELVIREL_NOTIFICATION_INSTANCE.getNotifyStatistics(notficationfilter,wsclient);
	}

	@Override
	public int getTaskStatistics(TaskFilter taskfilter) throws WFException {
		// Task counts come from the helper's getMyTaskStatistics, with the filter passed
		// unchanged.
		return MELVIREL_TASK_INSTANCE.getMyTaskStatistics(taskfilter, wsclient);
	}

	@Override
	public List<NotificationInstance> getMyReadNotifications(NotificationFilter notificationfilter) throws WFException {
		// Read and unread notifications use separate helper methods that take the same filter
		// type.
		return MELVIREL_NOTIFICATION_INSTANCE.getMyReadNotifications(notificationfilter,wsclient);
	}

	@Override
	public List<NotificationInstance> getMyUnreadNotifications(NotificationFilter notificationfilter)
			throws WFException {
		return MELVIREL_NOTIFICATION_INSTANCE.getMyUnreadNotifications(notificationfilter, wsclient);
	}

	@Override
	public List<TaskInstance> getMyCompletedTasks(TaskFilter taskfilter) throws WFException {
		// The completed, suspended and waiting task lists each map to their own task helper
		// method, each taking the caller's TaskFilter.
		return MELVIREL_TASK_INSTANCE.getMyCompletedTasks(taskfilter, wsclient);
	}

	@Override
	@Deprecated
	public List<TaskInstance> getMyCompletedTasksDistinctJobId(TaskFilter taskfilter) throws WFException {
		return null;
	}

	@Override
	public List<TaskInstance> getMySuspendTasks(TaskFilter taskfilter) throws WFException {
		return MELVIREL_TASK_INSTANCE.getMySuspendTasks(taskfilter, wsclient);
	}

	@Override
	public List<TaskInstance> getMyWaitingTasks(TaskFilter taskfilter) throws WFException {
		return MELVIREL_TASK_INSTANCE.getMyWaitingTasks(taskfilter, wsclient);
	}

	@Override
	@Deprecated
	public List<Participant> getParentWorkflowNextParticipant(String processInstID, String activityInstID) throws WFException {
		return null;
	}

	@Override
	public List<TaskInstance> getTaskInstancesByActivityID(String activityInstID) throws WFException {
		// The argument is an activity instance id; the helper's GetTaskInstByActivityInst resolves
		// it to that activity's task instances.
		return MELVIREL_TASK_INSTANCE.GetTaskInstByActivityInst(activityInstID, wsclient);
	}

	@Override
	public String getActivityExtendAttributes(String TaskInstID) throws WFException {
		// Overload of the two-argument getActivityExtendAttributes that takes a task instance id
		// and goes to the task helper rather than the activity helper.
		return MELVIREL_TASK_INSTANCE.getActivityExtendAttributes(TaskInstID, wsclient);
	}

	@Override
	public List<TaskInstance> getNextTaskInstByFinTaskInstID(String taskInstId) throws WFException {
		// Starts from a finished task instance id and returns the task instances the helper finds
		// after it.
		return MELVIREL_TASK_INSTANCE.getNextTaskInstByFinTaskInstID(taskInstId, wsclient);
	}

	@Override
	public List<NotificationInstance> getNotfInstancesByActivityID(String activityInstID) throws WFException {
		// Takes an activity instance id, like getTaskInstancesByActivityID, but returns
		// notifications from the notification helper.
		return MELVIREL_NOTIFICATION_INSTANCE.getNotfInstancesByActivityID(activityInstID,wsclient);
	}



	
	
	@Override
	public void updateJobTitleInfo(String jobId, String jobTitle) throws WFException {
        

	}

	@Override
	public void updateJobCodeInfo(String jobId, String jobCode)	throws WFException {

	}

	@Override
	public void enableDebug() {
		// Debug state lives in the shared client, so toggling it affects every later call made
		// through this instance.
		wsclient.enableDebug();
	}

	@Override
	public void disableDebug() {
		wsclient.disableDebug();
	}

	@Override
	public String getSamlart() {
		// Returns the SAML artifact currently held by the shared client; no request is made here.
		return wsclient.getSamlArtifact();
	}

	@Override
	public String postRequest(String request) throws WFException {
		try {
			// Sends the caller's raw request text through the shared client and returns its reply;
			// any exception, including unchecked ones, becomes a WFException with the cause kept.
			return wsclient.sendRequest(request);
		} catch (Exception e) {
			throw (new WFException(ExceptionUtil.getStackTrace(e),e));
		} 
	}

	@Override
	public List<TaskInstance> getMyWaitingTasksDistinctJobId(JobFilter jobfilter) throws WFException {
		return null;
	}

	@Override
	public List<TaskInstance> getSuspendTasks(TaskFilter taskfilter) throws WFException {
		return null;
	}

	@Override
	public long getFinalTime(String processInstID, long startTime, long endTime) throws WFException {
		return 0;
	}

	@Override
	public List<TaskInstance> getMyCompletedTasksDistinctProinstanceId(TaskFilter taskfilter) throws WFException {
		return null;
	}

	@Override
	public String restartFinishedProcessInst(String srcProcinstID, String destActivityDefID, List<Participant> destParList) throws WFException {
		return null;
	}

	@Override
	public List<TaskInstance> getParentWorkflowNextActivityt(String processInstID) throws WFException {
		return null;
	}

	@Override
	public String addProcesInstance(String processInstID, String activityInstID, Participant participant,
			ProcessModelParams processParams) throws WFException {
		// processParams must be non-null because getParameters() is called on it before
		// delegating; activityInstID is not forwarded, and the string from excuteProcess is
		// returned.
		return MELVIREL_PROCESS_INSTANCE.excuteProcess(processInstID, processParams.getParameters(), participant, wsclient);
	}

	@Override
	public void updateNoRootbizInfo(String processInstID, String bizKey, Map<String, Object> params) throws WFException {

	}

	@Override
	public List<Participant> getProbableParticipants(String processInstID,
	                                                 String activityID, String activityInstID) throws WFException {
		// Parameters are declared as processInstID, activityID, activityInstID, but the helper
		// receives only processInstID and activityInstID; unlike the four-argument overload, no
		// activity definition id or runtime participant map is passed.
		return MELVIREL_PARTICIPANT.getProbableParticipants(processInstID,activityInstID, wsclient);
	}


}
