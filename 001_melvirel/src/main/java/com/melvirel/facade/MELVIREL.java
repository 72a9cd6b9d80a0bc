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
import com.unicom.ucloud.workflow.filters.NotificationFilter;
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
import java.util.List;
import java.util.Map;

public class MELVIREL implements WorkflowObjectInterface {

	//运行的系统对象
	private WsClient wsclient;

	/**
	 *  初始化对象
	 */
	public MELVIREL(String AccountID,String AccountName,String AppID,
			String AppPassword,String melvirel_url) throws WFException {
		super();
		try {
			wsclient = new WsClient(AccountID, AccountName, AppID, AppPassword, melvirel_url);

		} catch (Exception ex){
			throw new WFException(ExceptionUtil.getStackTrace(ex),ex);
		}
	}

	@Override
	public void backActivity(String current_activity_instance_id,
	                         String target_activity_instance_id) throws WFException {
		MELVIREL_PROCESS_ACTIVITY.backActivity(current_activity_instance_id,
				target_activity_instance_id, wsclient);

	}

	@Override
	public void ccTask(String notificationInstID,
	                   List<Participant> participant_list) throws WFException {
		MELVIREL_TASK_INSTANCE.ccTask(notificationInstID, participant_list,
				wsclient);

	}

	@Override
	public void claimTask(String taskInstID) throws WFException {
		MELVIREL_TASK_INSTANCE.claimTask(taskInstID, wsclient);

	}

	@Override
	public void delegateTask(String taskInstID,
	                         List<Participant> participant_list) throws WFException {
		MELVIREL_TASK_INSTANCE.delegateTask(taskInstID, participant_list, wsclient);

	}

	@Override
	public void forwardTask(String taskInstID,
	                        List<Participant> participant_list) throws WFException {
		MELVIREL_TASK_INSTANCE.forwardTask(taskInstID, participant_list, wsclient);

	}

	@Override
	public List<ActivityInstance> getActivityInstances(String processInstID)
			throws WFException {
		return MELVIREL_PROCESS_ACTIVITY.getActivityInstances(processInstID, wsclient);
	}

	@Override
	public List<TaskInstance> getMyCompletedTasks(TaskFilter taskfilter)
			throws WFException {
		return MELVIREL_TASK_INSTANCE.getMyCompletedTasks(taskfilter, wsclient);
	}

	@Override
	public List<NotificationInstance> getMyReadNotifications(
			NotificationFilter notificationfilter) throws WFException {
		return MELVIREL_NOTIFICATION_INSTANCE.getMyReadNotifications(notificationfilter, wsclient);
	}

	@Override
	public List<NotificationInstance> getMyUnreadNotifications(
			NotificationFilter notificationfilter) throws WFException {
		return MELVIREL_NOTIFICATION_INSTANCE.getMyUnreadNotifications(notificationfilter, wsclient);
	}

	@Override
	public List<TaskInstance> getMyWaitingTasks(TaskFilter taskfilter)
			throws WFException {
		return MELVIREL_TASK_INSTANCE.getMyWaitingTasks(taskfilter, wsclient);
	}

	@Override
	public List<TaskInstance> getMySuspendTasks(TaskFilter taskfilter)
			throws WFException {
		return MELVIREL_TASK_INSTANCE.getMySuspendTasks(taskfilter, wsclient);
	}

	@Override
	public List<NotificationInstance> getNotfInstancesByActivityID(
			String activityInstID) throws WFException {
		return MELVIREL_NOTIFICATION_INSTANCE.getNotfInstancesByActivityID(activityInstID, wsclient);
	}

	@Override
	public String getProcessView(String processInstID) throws WFException {
		return MELVIREL_PROCESS_INSTANCE.getProcessView(processInstID, wsclient);
	}

	@Override
	public Map<String, Object> getRelativeData(String processInstID,
	                                           List<String> key) throws WFException {
		return MELVIREL_PROCESS_INSTANCE.getMessageMapData(processInstID,key, wsclient);
	}

	@Override
	public List<ProcessInstance> getSubProcessInstance(String processInstID)
			throws WFException {
		return MELVIREL_PROCESS_INSTANCE.getSubProcessInstance(processInstID, wsclient);
	}

	@Override
	public TaskInstance getTaskInstanceObject(String TaskInstID)
			throws WFException {
		return MELVIREL_TASK_INSTANCE.getTaskInstanceObject(TaskInstID,wsclient);
	}

	@Override
	public List<TaskInstance> getTaskInstancesByActivityID(String activityInstID)
			throws WFException {
		return MELVIREL_TASK_INSTANCE.GetTaskInstByActivityInst(activityInstID,wsclient);
	}

	@Override
	public int getTaskStatistics(TaskFilter taskfilter) throws WFException {
		return MELVIREL_TASK_INSTANCE.getTaskStatistics(taskfilter, wsclient);
	}

	@Override
	public void resetTaskTimeOut(String TaskInstID, Date DueDate)
			throws WFException {
		MELVIREL_TASK_INSTANCE.ResetTaskTimeOut(TaskInstID, DueDate, wsclient);
	}

	@Override
	public void resumeActivityInstance(String activityInstID)
			throws WFException {
		MELVIREL_PROCESS_ACTIVITY.resumeActivityInstance(activityInstID, wsclient);
	}

	@Override
	public void resumeProcessInstance(String processInstID) throws WFException {
		MELVIREL_PROCESS_INSTANCE.resumeProcessInstance(processInstID, wsclient);
	}

	@Override
	public void revokeClaimTask(String taskInstId) throws WFException {
		MELVIREL_TASK_INSTANCE.revokeClaimTask(taskInstId, wsclient);
	}

	@Override
	public void setNotificationToRead(String notificationInstId)
			throws WFException {
		MELVIREL_NOTIFICATION_INSTANCE.setNotificationToRead(notificationInstId, wsclient);
	}

	@Override
	public void setRelativeData(String processInstID,Map<String, Object> relaDatas)
			throws WFException {
		MELVIREL_PROCESS_INSTANCE.excuteProcess(processInstID,relaDatas,null, wsclient);
	}

	@Override
	public String startProcess(String processModelId,
	                           ProcessModelParams processModelParams, Map<String, Object> paramMap,
	                           Participant participant, String processInstDesc) throws WFException {
		return MELVIREL_PROCESS_MODEL.startProcess(processModelId, processModelParams, participant, wsclient);
	}

	@Override
	public void submitTask(TaskInstance taskinstance,
	                       List<Participant> participant_list) throws WFException {
		MELVIREL_TASK_INSTANCE.commitTask(taskinstance, participant_list, wsclient);
	}

	@Override
	public void suspendActivityInstance(String activityInstID)
			throws WFException {
		MELVIREL_PROCESS_ACTIVITY.suspendActivityInstance(activityInstID, wsclient);
	}

	@Override
	public void suspendProcessInstance(String processInstID) throws WFException {
		MELVIREL_PROCESS_INSTANCE.suspendProcessInst(processInstID, wsclient);
	}

	@Override
	public void terminateProcessInstance(String processInstID)
			throws WFException {
		MELVIREL_PROCESS_INSTANCE.terminateProcessInst(processInstID, wsclient);
	}

	@Override
	public void enableDebug() {
		wsclient.enableDebug();
	}

	@Override
	public void disableDebug() {
		wsclient.disableDebug();
	}

	@Override
	public String getSamlart() {
		return wsclient.getSamlArtifact();
	}

	@Override
	public String postRequest(String request) throws WFException {
		try {
			return wsclient.sendRequest(request);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
	}

	@Override
	public String addProcesInstance(String processInstID,
	                                String activityInstID, Participant participant,
	                                ProcessModelParams processParams) throws WFException {
		return MELVIREL_PROCESS_INSTANCE.excuteProcess(processInstID,processParams.getParameters(),participant, wsclient);
	}

	@Override
	public int getNotifyStatistics(NotificationFilter notficationfilter)
			throws WFException {
		return MELVIREL_NOTIFICATION_INSTANCE.getNotifyStatistics(notficationfilter, wsclient);
	}

	@Override
	public List<ProcessModel> getProcessModeLists(String Appid)
			throws WFException {
		return MELVIREL_PROCESS_MODEL.getProcessModeLists(Appid, wsclient);
	}


	@Override
	public List<ActivityDef> getActivitDefLists(String processModelID)
			throws WFException {
		return MELVIREL_PROCESS_ACTIVITY.getActivitDefLists(processModelID, wsclient);
	}

	@Override
	public String getActivityExtendAttributes(String taskInstID)
			throws WFException {
		return MELVIREL_TASK_INSTANCE.getActivityExtendAttributes(taskInstID, wsclient);
	}


////////////////////////不支持或者不使用的接口方法,可以使用别的方法替代///////////////////////////////////////////

	@Override
    @Deprecated
	public List<ActivityDef> getNextActivitiesMaybeArrived(String activityInstID)throws WFException {
		throw new WFException("not support this interface, please use other alternative");
	}

	@Override
	@Deprecated
	public void appointActivityParticipant(String processInstID,String activityID,
	                                       List<Participant> participant_list) throws WFException {
		throw new WFException("not support this interface");

	}

	@Override
	public ProcessInstance getProcessInstance(String processInstID)
			throws WFException {
		return MELVIREL_PROCESS_INSTANCE.getProcessInstance(processInstID, wsclient);
	}


	@Override
	@Deprecated
	public String getActivityExtendAttributes(String processModelID,
	                                          String activityDefID) throws WFException {
		throw new WFException("not support this interface");
	}

	@Override
	public List<TaskInstance> getNextTaskInstByFinTaskInstID(String taskInstId)
			throws WFException {
		return MELVIREL_TASK_INSTANCE.getNextTaskInstByFinTaskInstID(taskInstId, wsclient);
	}

	@Override
	@Deprecated
	public String getProcessExtendAttributes(String paramString)
			throws WFException {
		throw new WFException("not support this interface");
	}

	@Override
	public List<Participant> getProbableParticipants(String processInstID,
	                                                 String activityID, String activityInstID) throws WFException {
		return MELVIREL_PARTICIPANT.getProbableParticipants(processInstID,activityInstID, wsclient);
	}




}
