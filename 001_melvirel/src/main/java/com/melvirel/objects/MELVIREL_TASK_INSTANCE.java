package com.melvirel.objects;

import com.melvirel.exception.ExceptionUtil;
import com.melvirel.message.StartMsg;
import com.melvirel.util.StatusMapUtil;
import com.melvirel.util.TaskUtil;
import com.melvirel.webservice.WsClient;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.filters.TaskFilter;
import com.unicom.ucloud.workflow.objects.Participant;
import com.unicom.ucloud.workflow.objects.ProcessModelParams;
import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

//任务实例
public class MELVIREL_TASK_INSTANCE {

	private static final String SOAP_GetTaskStatistics =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<GetTaskStatistics xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<processModelID>&&&PROCESSMODELID&&&</processModelID>"
					+ "<appID>&&&APPID&&&</appID>" + "<taskInstID>&&&TASKINSTID&&&</taskInstID>"
					+ "<parentTaskInstID>&&&PARENTTASKINSTID&&&</parentTaskInstID>"
					+ "<taskType>&&&TASKTYPE&&&</taskType>"
					+ "<processInstID>&&&PROCESSINSTID&&&</processInstID>"
					+ "<activityID>&&&ACTIVITYID&&&</activityID>"
					+ "<activityName>&&&ACTIVITYNAME&&&</activityName>"
					+ "<jobTitle>&&&JOBTITLE&&&</jobTitle>" + "<jobID>&&&JOBID&&&</jobID>"
					+ "<SenderID>&&&SENDERID&&&</SenderID>"
					+ "<beginStartDate>&&&BEGINSTARTDATE&&&</beginStartDate>"
					+ "<endStartDate>&&&ENDSTARTDATE&&&</endStartDate>"
					+ "<beginEndDate>&&&BEGINENDDATE&&&</beginEndDate>"
					+ "<endEndDate>&&&ENDENDDATE&&&</endEndDate>"
					+ "<processModelName>&&&processModelName&&&</processModelName>"
					+ "<activityDefID>&&&activityDefID&&&</activityDefID>"
					+ "</GetTaskStatistics></SOAP:Body></SOAP:Envelope>";

	private static final String SOAP_GetMyWaitingTasks =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<GetMyWaitingTasks xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<cursor position=\"&&&POSITION&&&\" numRows=\"&&&NUMROWS&&&\" maxRows=\"999999\" sameConnection=\"false\" />"
					+ "<processModelID>&&&PROCESSMODELID&&&</processModelID>"
					+ "<appID>&&&APPID&&&</appID>" + "<taskInstID>&&&TASKINSTID&&&</taskInstID>"
					+ "<parentTaskInstID>&&&PARENTTASKINSTID&&&</parentTaskInstID>"
					+ "<processInstID>&&&PROCESSINSTID&&&</processInstID>"
					+ "<activityID>&&&ACTIVITYID&&&</activityID>"
					+ "<activityName>&&&ACTIVITYNAME&&&</activityName>"
					+ "<jobTitle>&&&JOBTITLE&&&</jobTitle>" + "<jobID>&&&JOBID&&&</jobID>"
					+ "<SenderID>&&&SENDERID&&&</SenderID>"
					+ "<beginStartDate>&&&BEGINSTARTDATE&&&</beginStartDate>"
					+ "<endStartDate>&&&ENDSTARTDATE&&&</endStartDate>"
					+ "<beginEndDate>&&&BEGINENDDATE&&&</beginEndDate>"
					+ "<endEndDate>&&&ENDENDDATE&&&</endEndDate>"
					+ "<processModelName>&&&processModelName&&&</processModelName>"
					+ "<activityDefID>&&&activityDefID&&&</activityDefID>"
					+ "</GetMyWaitingTasks></SOAP:Body></SOAP:Envelope>";

	private static final String SOAP_GetMyCompletedTasks =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<GetMyCompletedTasks xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<cursor position=\"&&&POSITION&&&\" numRows=\"&&&NUMROWS&&&\" maxRows=\"999999\" sameConnection=\"false\" />"
					+ "<processModelID>&&&PROCESSMODELID&&&</processModelID>"
					+ "<appID>&&&APPID&&&</appID>" + "<taskInstID>&&&TASKINSTID&&&</taskInstID>"
					+ "<parentTaskInstID>&&&PARENTTASKINSTID&&&</parentTaskInstID>"
					+ "<processInstID>&&&PROCESSINSTID&&&</processInstID>"
					+ "<activityID>&&&ACTIVITYID&&&</activityID>"
					+ "<activityName>&&&ACTIVITYNAME&&&</activityName>"
					+ "<jobTitle>&&&JOBTITLE&&&</jobTitle>" + "<jobID>&&&JOBID&&&</jobID>"
					+ "<SenderID>&&&SENDERID&&&</SenderID>"
					+ "<beginStartDate>&&&BEGINSTARTDATE&&&</beginStartDate>"
					+ "<endStartDate>&&&ENDSTARTDATE&&&</endStartDate>"
					+ "<beginEndDate>&&&BEGINENDDATE&&&</beginEndDate>"
					+ "<endEndDate>&&&ENDENDDATE&&&</endEndDate>"
					+ "<processModelName>&&&processModelName&&&</processModelName>"
					+ "<activityDefID>&&&activityDefID&&&</activityDefID>"
					+ "</GetMyCompletedTasks></SOAP:Body></SOAP:Envelope>";

	private static final String SOAP_GetMySuspendTasks =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<GetMySuspendTasks xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<cursor position=\"&&&POSITION&&&\" numRows=\"&&&NUMROWS&&&\" maxRows=\"999999\" sameConnection=\"false\" />"
					+ "<processModelID>&&&PROCESSMODELID&&&</processModelID>"
					+ "<appID>&&&APPID&&&</appID>" + "<taskInstID>&&&TASKINSTID&&&</taskInstID>"
					+ "<parentTaskInstID>&&&PARENTTASKINSTID&&&</parentTaskInstID>"
					+ "<processInstID>&&&PROCESSINSTID&&&</processInstID>"
					+ "<activityID>&&&ACTIVITYID&&&</activityID>"
					+ "<activityName>&&&ACTIVITYNAME&&&</activityName>"
					+ "<jobTitle>&&&JOBTITLE&&&</jobTitle>" + "<jobID>&&&JOBID&&&</jobID>"
					+ "<SenderID>&&&SENDERID&&&</SenderID>"
					+ "<beginStartDate>&&&BEGINSTARTDATE&&&</beginStartDate>"
					+ "<endStartDate>&&&ENDSTARTDATE&&&</endStartDate>"
					+ "<beginEndDate>&&&BEGINENDDATE&&&</beginEndDate>"
					+ "<endEndDate>&&&ENDENDDATE&&&</endEndDate>"
					+ "<processModelName>&&&processModelName&&&</processModelName>"
					+ "<activityDefID>&&&activityDefID&&&</activityDefID>"
					+ "</GetMySuspendTasks></SOAP:Body></SOAP:Envelope>";

	private static final String SOAP_ResetTaskTimeOut =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<ResetTaskTimeOut xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<taskInstId>&&&TASKINSTID&&&</taskInstId>" + "<endDate>&&&ENDDATE&&&</endDate>"
					+ "</ResetTaskTimeOut></SOAP:Body></SOAP:Envelope>";

	private static final String SOAP_ClaimTask =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<ClaimTask xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<taskInstId>&&&TASKINSTID&&&</taskInstId>" + "</ClaimTask></SOAP:Body></SOAP:Envelope>";

	private static final String SOAP_RevokeClaimTask =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<RevokeClaimTask xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<taskInstId>&&&TASKINSTID&&&</taskInstId>"
					+ "</RevokeClaimTask></SOAP:Body></SOAP:Envelope>";

	private static final String SOAP_FORWARDNOTIFICATION =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<ForwardNotification xmlns=\"http://schemas.melvirel.com/notification/workflow/1.0\">"
					+ "<NotificationId>&&&NOTIFICATIONID&&&</NotificationId>" + "<SendTo><UserDN>&&&USERDN&&&</UserDN></SendTo>"
					+ "</ForwardNotification></SOAP:Body></SOAP:Envelope>";

	private static final String soap_forwardTask =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>" + "<DelegateTask xmlns=\"http://schemas.melvirel.com/notification/workflow/1.0\">"
					+ "\t<TaskId>&&&TASKID&&&</TaskId>" + "\t<TransferOwnership>true</TransferOwnership>" + "\t<Memo/>"
					+ "\t<SendTo>" + "\t\t<UserDN>&&&USERDN&&&</UserDN>" + "\t</SendTo>" + "\t<DueDate/>"
					+ "</DelegateTask></SOAP:Body></SOAP:Envelope>";

	private static final String soap_delegateTask =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>" +
					"<DelegateTask xmlns=\"http://schemas.melvirel.com/notification/workflow/1.0\">"
					+ "\t<TaskId>&&&TASKID&&&</TaskId>" + "\t<TransferOwnership>false</TransferOwnership>"
					+ "\t<Memo/>" + "\t<SendTo>" + "\t\t<UserDN>&&&USERDN&&&</UserDN>" + "\t</SendTo>"
					+ "\t<DueDate/>" + "</DelegateTask></SOAP:Body></SOAP:Envelope>";

	private static final String soap_getTaskObject =	"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetUcloudTaskInstanceObject xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><TASK_INSTANCE_ID>&&&TASK_INSTANCE_ID&&&</TASK_INSTANCE_ID><TASK_OWNER>&&&TASK_OWNER&&&</TASK_OWNER></GetUcloudTaskInstanceObject></SOAP:Body></SOAP:Envelope>";

	private static final String soap_performTaskAction =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><PerformTaskAction xmlns=\"http://schemas.melvirel.com/notification/workflow/1.0\"><TaskId></TaskId><Action></Action><Data><formoutputdata xmlns=\"http://schemas.melvirel.com/1.0/xforms/processapi\"><StartMsg_model xmlns=\"http://schemas.melvirel.com/1.0/xforms/processapi\"></StartMsg_model><ConditionMsg_model xmlns:=\"http://schemas.melvirel.com/1.0/xforms/processapi\"><ConditionMsg xmlns=\"http://schemas.melvirel.com/default\"></ConditionMsg></ConditionMsg_model><SubProcessMsg_model xmlns=\"http://schemas.melvirel.com/1.0/xforms/processapi\"><SubProcessMsg xmlns=\"http://schemas.melvirel.com/default\"/></SubProcessMsg_model></formoutputdata></Data></PerformTaskAction></SOAP:Body></SOAP:Envelope>";

	private static final String soap_GetTaskInstByActivityInst = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetTaskInstByActivityInst xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><ACTIVITY_INSTANCE_ID>&&&ACTIVITY_INSTANCE_ID&&&</ACTIVITY_INSTANCE_ID></GetTaskInstByActivityInst></SOAP:Body></SOAP:Envelope>";

	private static final String SOAP_CCUCLOUDNOTIFICATION =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<CcUcloudNotification xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<NOTF_INSTANCE_ID>&&&NOTF_INSTANCE_ID&&&</NOTF_INSTANCE_ID>"
					+ "<NOTF_OWNER>&&&NOTF_OWNER&&&</NOTF_OWNER>"
					+ "<RECEIVER>&&&RECEIVER&&&</RECEIVER>"
					+ "</CcUcloudNotification></SOAP:Body></SOAP:Envelope>";

	private static final String SOAP_GET_TASK_DETAILS =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetTask xmlns=" +
					"\"http://schemas.melvirel.com/notification/workflow/1.0\"><TaskId>&&&TaskId&&&</TaskId><RetrievePossibleActions>false</RetrievePossibleActions><Target type=\"user\">&&&user&&&</Target></GetTask></SOAP:Body></SOAP:Envelope>";

	private static final String SOAP_getNextTaskInstByFinTaskInstID =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetNextTaskInstByFinTaskInstID xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><taskInstId>&&&taskInstId&&&</taskInstId></GetNextTaskInstByFinTaskInstID></SOAP:Body></SOAP:Envelope>";

	/***
	 * 根据任务ID获取任务实例对象
	 * 
	 * @param TaskInstID 任务实例ID
	 * @param wsclient   wsclient对象
	 * @return TaskInstance 任务实例对象
	 * @throws WFException
	 */
	public static TaskInstance getTaskInstanceObject(String TaskInstID, WsClient wsclient) throws WFException {

		String req = soap_getTaskObject;
		req = req.replaceAll("&&&TASK_INSTANCE_ID&&&", xmlValue(TaskInstID)).replaceAll("&&&TASK_OWNER&&&",
				xmlValue(wsclient.getUser()));
		String response = "";
		try {
			response = wsclient.sendRequest(req);
			if (!response.contains("tuple"))
				throw new WFException("Can't find task instance object by id: " + TaskInstID);
			Document document = DocumentHelper.parseText(response);
			Node TaskInstanceNode = document.selectSingleNode(".//*[local-name()='UCLOUD_TASK_INSTANCE']");

			return TaskUtil.convertTaskNodeToTaskInstance(TaskInstanceNode);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/***
	 * 根据活动实例ID获取任务实例列表
	 * 
	 * @param activityInstID 活动实例ID
	 * @param wsclient       wsclient对象
	 * @return 任务实例列表
	 * @throws WFException
	 */
	public static List<TaskInstance> GetTaskInstByActivityInst(String activityInstID, WsClient wsclient)
			throws WFException {
		String req = soap_GetTaskInstByActivityInst;
		try {
			req = req.replaceAll("&&&ACTIVITY_INSTANCE_ID&&&", xmlValue(activityInstID));
			String response = wsclient.sendRequest(req);
			List<TaskInstance> list = new ArrayList<TaskInstance>();
			Document document = DocumentHelper.parseText(response);
			List<Node> nodelist = document.selectNodes(".//*[local-name()='UCLOUD_TASK_INSTANCE']");
			Iterator iterator = nodelist.iterator();
			while (iterator.hasNext()) {
				list.add(TaskUtil.convertTaskNodeToTaskInstance((Node) iterator.next()));
			}
			return list;
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/***
	 * 根据任务ID认领任务
	 * 
	 * @param taskInstID 任务实例ID
	 * @param wsclient   wsclient对象
	 * @throws WFException
	 */
	public static void claimTask(String taskInstID, WsClient wsclient) throws WFException {
		String req = SOAP_ClaimTask;
		req = req.replaceAll("&&&TASKINSTID&&&", xmlValue(taskInstID));
		try {
			wsclient.sendRequest(req);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/***
	 * 根据任务ID撤销认领任务
	 * 
	 * @param taskInstID 任务实例ID
	 * @param wsclient   wsclient对象
	 * @throws WFException
	 */
	public static void revokeClaimTask(String taskInstID, WsClient wsclient) throws WFException {
		String req = SOAP_RevokeClaimTask;
		req = req.replaceAll("&&&TASKINSTID&&&", xmlValue(taskInstID));
		try {
			wsclient.sendRequest(req);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/***
	 * 根据通知ID抄送任务
	 * 
	 * @param notificationInstID 通知实例ID
	 * @param participant_list   参与者列表
	 * @param wsclient           wsclient对象
	 * @throws WFException
	 */
	public static void ccTask(String notificationInstID, List<Participant> participant_list, WsClient wsclient)
			throws WFException {
		String userdns = MELVIREL_PARTICIPANT.getParticipant(participant_list, wsclient);
		if (userdns.length() > 0) {
			String[] userdn = userdns.split(";");
			for (int i = 0; i < userdn.length; i++) {
				String req = SOAP_FORWARDNOTIFICATION;
				String req_cc = SOAP_CCUCLOUDNOTIFICATION;
				req = req.replaceAll("&&&NOTIFICATIONID&&&", xmlValue(notificationInstID)).replaceAll("&&&USERDN&&&", xmlValue(userdn[i]));
				req_cc = req_cc.replaceAll("&&&NOTF_INSTANCE_ID&&&", xmlValue(notificationInstID))
						.replaceAll("&&&NOTF_OWNER&&&", xmlValue(wsclient.getUser()))
						.replaceAll("&&&RECEIVER&&&", xmlValue(userdn[i]));
				try {
					wsclient.sendRequest(req);
					wsclient.sendRequest(req_cc);
				} catch (Exception e) {
					throw new WFException(ExceptionUtil.getStackTrace(e), e);
				}
			}
		}
	}

	/***
	 * 根据任务ID转办任务
	 * 
	 * @param taskInstID       任务实例ID
	 * @param participant_list 参与者列表
	 * @param wsclient         wsclient对象
	 * @throws WFException
	 */
	public static void forwardTask(String taskInstID, List<Participant> participant_list, WsClient wsclient)
			throws WFException {
		String userdns = MELVIREL_PARTICIPANT.getParticipant(participant_list, wsclient);
		if (userdns.length() > 0) {
			String[] userdn = userdns.split(";");
			if (userdn.length > 1)
				throw new WFException("转办用户只能选择一个人！");
			for (int i = 0; i < userdn.length; i++) {
				String req = soap_forwardTask;
				req = req.replaceAll("&&&TASKID&&&", xmlValue(taskInstID)).replaceAll("&&&USERDN&&&", xmlValue(userdn[i]));
				try {
					wsclient.sendRequest(req);
				} catch (Exception e) {
					throw new WFException(ExceptionUtil.getStackTrace(e), e);
				}
			}
		}
	}

	/***
	 * 根据任务ID分发任务，即协办
	 * 
	 * @param taskInstID       任务实例ID
	 * @param participant_list 参与者列表
	 * @param wsclient         wsclient对象
	 * @throws WFException
	 */
	public static void delegateTask(String taskInstID, List<Participant> participant_list, WsClient wsclient)
			throws WFException {
		String userdns = MELVIREL_PARTICIPANT.getParticipant(participant_list, wsclient);
		if (userdns.length() > 0) {
			String[] userdn = userdns.split(";");
			if (userdn.length > 1)
				throw new WFException("协办用户只能选择一个人！");
			for (int i = 0; i < userdn.length; i++) {
				String req = soap_delegateTask;
				req = req.replaceAll("&&&TASKID&&&", xmlValue(taskInstID)).replaceAll("&&&USERDN&&&", xmlValue(userdn[i]));
				try {
					wsclient.sendRequest(req);
				} catch (Exception e) {
					throw new WFException(ExceptionUtil.getStackTrace(e), e);
				}
			}
		}
	}

	/***
	 * 提交任务
	 * 
	 * @param ti               任务实例对象
	 * @param participant_list 参与者列表
	 * @param wsclient         wsclient对象
	 * @throws WFException
	 */
	public static void commitTask(TaskInstance ti, List<Participant> participant_list, WsClient wsclient)
			throws WFException {
		try {
			wsclient.sendRequest(convertTaskInstanceToXmlReq(ti, participant_list));
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}

	}

	private static String convertTaskInstanceToXmlReq(TaskInstance ti, List<Participant> participant_list)
			throws WFException {
		try {
			String to_user = "";
			String to_org = "";
			String to_role = "";
			if (participant_list != null && participant_list.size() != 0) {
				Iterator<Participant> iterator_p = participant_list.iterator();
				int n = 0;
				while (iterator_p.hasNext()) {
					Participant tmp = iterator_p.next();
					if (n == 0) {
						if (tmp.getParticipantType().equals("1"))
							to_user += tmp.getParticipantID();
						else if (tmp.getParticipantType().equals("3")) {
							to_org += tmp.getParticipantID();
						} else if (tmp.getParticipantType().equals("2")) {
							to_role += tmp.getParticipantID();
						} else
							throw new WFException("unknow participant type:\"" + tmp.getParticipantType() + "\"");
					} else {
						if (tmp.getParticipantType().equals("1"))
							to_user += ";" + tmp.getParticipantID();
						else if (tmp.getParticipantType().equals("3")) {
							to_org += ";" + tmp.getParticipantID();
						} else if (tmp.getParticipantType().equals("2")) {
							to_role += ";" + tmp.getParticipantID();
						} else
							throw new WFException("unknow participant type:\"" + tmp.getParticipantType() + "\"");
					}
					n++;
				}
			}
			ti.getProcessMessage().setParameter("TO_USER", to_user);
			ti.getProcessMessage().setParameter("TO_ORG", to_org);
			ti.getProcessMessage().setParameter("TO_ROLE", to_role);
			String req = soap_performTaskAction;

			Document d = DocumentHelper.parseText(req);
			d.selectSingleNode(".//*[local-name()='TaskId']").setText(ti.getTaskInstID());
			d.selectSingleNode(".//*[local-name()='Action']").setText("COMPLETE");
			Element StartMsg_modelElement = (Element) d.selectSingleNode(".//*[local-name()='StartMsg_model']");
			StartMsg_modelElement.add((Element) getStartMsgXmlFromMap(ti.getProcessMessage().getParameters())
					.selectSingleNode(".//*[local-name()='StartMsg']").clone());
			Element SubProcessMsgElement = (Element) d.selectSingleNode(".//*[local-name()='SubProcessMsg']");
			List<ProcessModelParams> list = ti.getSubprocessMessageList();
			if (list != null) {
				Iterator iterator = list.iterator();
				while (iterator.hasNext()) {
					ProcessModelParams p = (ProcessModelParams) iterator.next();
					SubProcessMsgElement.add((Element) getStartMsgXmlFromMap(p.getParameters())
							.selectSingleNode(".//*[local-name()='StartMsg']").clone());
				}
			}

			Element ConditionMsgElement = (Element) d.selectSingleNode(".//*[local-name()='ConditionMsg']");
			Set set = ti.getProcessConditionMessage().getConditions().keySet();
			Iterator i = set.iterator();
			for (; i.hasNext(); ) {
				String key = (String) i.next();
				String value = (String) ti.getProcessConditionMessage().getConditions().get(key);
				Element e = ConditionMsgElement.addElement(key);
				e.setText(value);
			}
			return d.asXML();
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	private static Document getStartMsgXmlFromMap(Map<String, Object> hm) throws DocumentException {
		Document start_msg = StartMsg.getStartMsgTemplate();
		Set set = hm.keySet();
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (key.equals("TO_PATH"))
				break;
			String value = (String) hm.get(key);
			StartMsg.setData(start_msg, key, value);
		}
		return start_msg;
	}

	private static String xmlValue(String value) {
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
		return Matcher.quoteReplacement(escaped);
	}

	public static int getTaskStatistics(TaskFilter taskfilter, WsClient wsclient) throws WFException {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		String response = "";
		try {
			if (taskfilter.getProcessModelID() == null)
				taskfilter.setProcessModelID("");
			if (taskfilter.getAppID() == null)
				taskfilter.setAppID("");
			if (taskfilter.getTaskInstID() == null)
				taskfilter.setTaskInstID("");
			if (taskfilter.getParentTaskInstID() == null)
				taskfilter.setParentTaskInstID("");
			if (taskfilter.getProcessInstID() == null)
				taskfilter.setProcessInstID("");
			if (taskfilter.getTaskType() == null)
				throw new WFException("TaskType不能为空!");
			if (taskfilter.getActivityID() == null)
				taskfilter.setActivityID("");
			if (taskfilter.getActivityName() == null)
				taskfilter.setActivityName("");
			if (taskfilter.getJobTitle() == null)
				taskfilter.setJobTitle("");
			if (taskfilter.getJobID() == null)
				taskfilter.setJobID("");
			if (taskfilter.getSenderID() == null)
				taskfilter.setSenderID("");
			if (taskfilter.getProcessModelName() == null) {
				taskfilter.setProcessModelName("");
			}
			if (taskfilter.getActivityDefId() == null) {
				taskfilter.setActivityDefId("");
			}

			String req = SOAP_GetTaskStatistics;
			req = req.replaceAll("&&&PROCESSMODELID&&&", xmlValue(taskfilter.getProcessModelID()))
					.replaceAll("&&&APPID&&&", xmlValue(taskfilter.getAppID()))
					.replaceAll("&&&TASKINSTID&&&", xmlValue(taskfilter.getTaskInstID()))
					.replaceAll("&&&PARENTTASKINSTID&&&", xmlValue(taskfilter.getParentTaskInstID()))
					.replaceAll("&&&TASKTYPE&&&", xmlValue(StatusMapUtil.convertTaskType(taskfilter.getTaskType())))
					.replaceAll("&&&PROCESSINSTID&&&", xmlValue(taskfilter.getProcessInstID()))
					.replaceAll("&&&ACTIVITYID&&&", xmlValue(taskfilter.getActivityID()))
					.replaceAll("&&&ACTIVITYNAME&&&", xmlValue(taskfilter.getActivityName()))
					.replaceAll("&&&JOBTITLE&&&", xmlValue(taskfilter.getJobTitle()))
					.replaceAll("&&&JOBID&&&", xmlValue(taskfilter.getJobID()))
					.replaceAll("&&&SENDERID&&&", xmlValue(taskfilter.getSenderID()))
					.replaceAll("&&&processModelName&&&", xmlValue(taskfilter.getProcessModelName()))
					.replaceAll("&&&activityDefID&&&", xmlValue(taskfilter.getActivityDefId()));
			if (taskfilter.getBeginStartDate() == null)
				req = req.replaceAll("&&&BEGINSTARTDATE&&&", "");
			else
				req = req.replaceAll("&&&BEGINSTARTDATE&&&", df.format(taskfilter.getBeginStartDate()));

			if (taskfilter.getEndStartDate() == null)
				req = req.replaceAll("&&&ENDSTARTDATE&&&", "");
			else
				req = req.replaceAll("&&&ENDSTARTDATE&&&", df.format(taskfilter.getEndStartDate()));

			if (taskfilter.getBeginEndDate() == null)
				req = req.replaceAll("&&&BEGINENDDATE&&&", "");
			else
				req = req.replaceAll("&&&BEGINENDDATE&&&", df.format(taskfilter.getBeginEndDate()));

			if (taskfilter.getEndEndDate() == null)
				req = req.replaceAll("&&&ENDENDDATE&&&", "");
			else
				req = req.replaceAll("&&&ENDENDDATE&&&", df.format(taskfilter.getEndEndDate()));
			response = wsclient.sendRequest(req);
			Document document = DocumentHelper.parseText(response);
			if (!response.contains("getTaskStatistics"))
				return 0;

			return Integer.parseInt(document
					.selectSingleNode(".//*[local-name()='getTaskStatistics']/*[local-name()='getTaskStatistics']")
					.getText());
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	public static List<TaskInstance> getMyWaitingTasks(TaskFilter taskfilter, WsClient wsclient) throws WFException {
		if (taskfilter == null)
			throw new WFException("taskfilter为空!");
		if (taskfilter.getPageCondition() == null)
			throw new WFException("PageCondition为空!");
		if (taskfilter.getPageCondition().getBegin() < 0)
			throw new WFException("PageCondition Begin值不能小于0!");
		if (taskfilter.getPageCondition().getLength() <= 0)
			throw new WFException("PageCondition Length值必须大于0!");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		String response = "";
		try {
			String req = SOAP_GetMyWaitingTasks;
			if (taskfilter.getProcessModelID() == null)
				taskfilter.setProcessModelID("");
			if (taskfilter.getAppID() == null)
				taskfilter.setAppID("");
			if (taskfilter.getTaskInstID() == null)
				taskfilter.setTaskInstID("");
			if (taskfilter.getParentTaskInstID() == null)
				taskfilter.setParentTaskInstID("");
			if (taskfilter.getProcessInstID() == null)
				taskfilter.setProcessInstID("");
			if (taskfilter.getActivityID() == null)
				taskfilter.setActivityID("");
			if (taskfilter.getActivityName() == null)
				taskfilter.setActivityName("");
			if (taskfilter.getJobTitle() == null)
				taskfilter.setJobTitle("");
			if (taskfilter.getJobID() == null)
				taskfilter.setJobID("");
			if (taskfilter.getSenderID() == null)
				taskfilter.setSenderID("");
			if (taskfilter.getProcessModelName() == null) {
				taskfilter.setProcessModelName("");
			}
			if (taskfilter.getActivityDefId() == null) {
				taskfilter.setActivityDefId("");
			}

			req = req.replaceAll("&&&PROCESSMODELID&&&", xmlValue(taskfilter.getProcessModelID()))
					.replaceAll("&&&APPID&&&", xmlValue(taskfilter.getAppID()))
					.replaceAll("&&&TASKINSTID&&&", xmlValue(taskfilter.getTaskInstID()))
					.replaceAll("&&&PARENTTASKINSTID&&&", xmlValue(taskfilter.getParentTaskInstID()))
					.replaceAll("&&&PROCESSINSTID&&&", xmlValue(taskfilter.getProcessInstID()))
					.replaceAll("&&&ACTIVITYID&&&", xmlValue(taskfilter.getActivityID()))
					.replaceAll("&&&ACTIVITYNAME&&&", xmlValue(taskfilter.getActivityName()))
					.replaceAll("&&&JOBTITLE&&&", xmlValue(taskfilter.getJobTitle()))
					.replaceAll("&&&JOBID&&&", xmlValue(taskfilter.getJobID()))
					.replaceAll("&&&SENDERID&&&", xmlValue(taskfilter.getSenderID()))
					.replaceAll("&&&POSITION&&&", String.valueOf(taskfilter.getPageCondition().getBegin()))
					.replaceAll("&&&NUMROWS&&&", String.valueOf(taskfilter.getPageCondition().getLength()))
					.replaceAll("&&&processModelName&&&", xmlValue(taskfilter.getProcessModelName()))
					.replaceAll("&&&activityDefID&&&", xmlValue(taskfilter.getActivityDefId()));
			if (taskfilter.getBeginStartDate() == null)
				req = req.replaceAll("&&&BEGINSTARTDATE&&&", "");
			else
				req = req.replaceAll("&&&BEGINSTARTDATE&&&", df.format(taskfilter.getBeginStartDate()));

			if (taskfilter.getEndStartDate() == null)
				req = req.replaceAll("&&&ENDSTARTDATE&&&", "");
			else
				req = req.replaceAll("&&&ENDSTARTDATE&&&", df.format(taskfilter.getEndStartDate()));

			if (taskfilter.getBeginEndDate() == null)
				req = req.replaceAll("&&&BEGINENDDATE&&&", "");
			else
				req = req.replaceAll("&&&BEGINENDDATE&&&", df.format(taskfilter.getBeginEndDate()));

			if (taskfilter.getEndEndDate() == null)
				req = req.replaceAll("&&&ENDENDDATE&&&", "");
			else
				req = req.replaceAll("&&&ENDENDDATE&&&", df.format(taskfilter.getEndEndDate()));
			response = wsclient.sendRequest(req);
			List<TaskInstance> list = new ArrayList<TaskInstance>();
			Document document = DocumentHelper.parseText(response);
			List<Node> nodelist = document.selectNodes(".//*[local-name()='UCLOUD_TASK_INSTANCE']");
			Iterator iterator = nodelist.iterator();
			while (iterator.hasNext()) {
				list.add(TaskUtil.convertTaskNodeToTaskInstance((Node) iterator.next()));
			}
			return list;
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	public static List<TaskInstance> getMySuspendTasks(TaskFilter taskfilter, WsClient wsclient) throws WFException {
		if (taskfilter == null)
			throw new WFException("taskfilter为空!");
		if (taskfilter.getPageCondition() == null)
			throw new WFException("PageCondition为空!");
		if (taskfilter.getPageCondition().getBegin() < 0)
			throw new WFException("PageCondition Begin值不能小于0!");
		if (taskfilter.getPageCondition().getLength() <= 0)
			throw new WFException("PageCondition Length值必须大于0!");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		String response = "";
		try {
			String req = SOAP_GetMySuspendTasks;
			if (taskfilter.getProcessModelID() == null)
				taskfilter.setProcessModelID("");
			if (taskfilter.getAppID() == null)
				taskfilter.setAppID("");
			if (taskfilter.getTaskInstID() == null)
				taskfilter.setTaskInstID("");
			if (taskfilter.getParentTaskInstID() == null)
				taskfilter.setParentTaskInstID("");
			if (taskfilter.getProcessInstID() == null)
				taskfilter.setProcessInstID("");
			if (taskfilter.getActivityID() == null)
				taskfilter.setActivityID("");
			if (taskfilter.getActivityName() == null)
				taskfilter.setActivityName("");
			if (taskfilter.getJobTitle() == null)
				taskfilter.setJobTitle("");
			if (taskfilter.getJobID() == null)
				taskfilter.setJobID("");
			if (taskfilter.getSenderID() == null)
				taskfilter.setSenderID("");
			if (taskfilter.getProcessModelName() == null) {
				taskfilter.setProcessModelName("");
			}
			if (taskfilter.getActivityDefId() == null) {
				taskfilter.setActivityDefId("");
			}

			req = req.replaceAll("&&&PROCESSMODELID&&&", xmlValue(taskfilter.getProcessModelID()))
					.replaceAll("&&&APPID&&&", xmlValue(taskfilter.getAppID()))
					.replaceAll("&&&TASKINSTID&&&", xmlValue(taskfilter.getTaskInstID()))
					.replaceAll("&&&PARENTTASKINSTID&&&", xmlValue(taskfilter.getParentTaskInstID()))
					.replaceAll("&&&PROCESSINSTID&&&", xmlValue(taskfilter.getProcessInstID()))
					.replaceAll("&&&ACTIVITYID&&&", xmlValue(taskfilter.getActivityID()))
					.replaceAll("&&&ACTIVITYNAME&&&", xmlValue(taskfilter.getActivityName()))
					.replaceAll("&&&JOBTITLE&&&", xmlValue(taskfilter.getJobTitle()))
					.replaceAll("&&&JOBID&&&", xmlValue(taskfilter.getJobID()))
					.replaceAll("&&&SENDERID&&&", xmlValue(taskfilter.getSenderID()))
					.replaceAll("&&&POSITION&&&", String.valueOf(taskfilter.getPageCondition().getBegin()))
					.replaceAll("&&&NUMROWS&&&", String.valueOf(taskfilter.getPageCondition().getLength()))
					.replaceAll("&&&processModelName&&&", xmlValue(taskfilter.getProcessModelName()))
					.replaceAll("&&&activityDefID&&&", xmlValue(taskfilter.getActivityDefId()));

			if (taskfilter.getBeginStartDate() == null)
				req = req.replaceAll("&&&BEGINSTARTDATE&&&", "");
			else
				req = req.replaceAll("&&&BEGINSTARTDATE&&&", df.format(taskfilter.getBeginStartDate()));

			if (taskfilter.getEndStartDate() == null)
				req = req.replaceAll("&&&ENDSTARTDATE&&&", "");
			else
				req = req.replaceAll("&&&ENDSTARTDATE&&&", df.format(taskfilter.getEndStartDate()));

			if (taskfilter.getBeginEndDate() == null)
				req = req.replaceAll("&&&BEGINENDDATE&&&", "");
			else
				req = req.replaceAll("&&&BEGINENDDATE&&&", df.format(taskfilter.getBeginEndDate()));

			if (taskfilter.getEndEndDate() == null)
				req = req.replaceAll("&&&ENDENDDATE&&&", "");
			else
				req = req.replaceAll("&&&ENDENDDATE&&&", df.format(taskfilter.getEndEndDate()));
			response = wsclient.sendRequest(req);
			List<TaskInstance> list = new ArrayList<TaskInstance>();
			Document document = DocumentHelper.parseText(response);
			List<Node> nodelist = document.selectNodes(".//*[local-name()='UCLOUD_TASK_INSTANCE']");
			Iterator iterator = nodelist.iterator();
			while (iterator.hasNext()) {
				list.add(TaskUtil.convertTaskNodeToTaskInstance((Node) iterator.next()));
			}
			return list;
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	public static List<TaskInstance> getMyCompletedTasks(TaskFilter taskfilter, WsClient wsclient) throws WFException {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		if (taskfilter == null)
			throw new WFException("taskfilter为空!");
		String response = "";
		try {
			if (taskfilter.getProcessModelID() == null)
				taskfilter.setProcessModelID("");
			if (taskfilter.getAppID() == null)
				taskfilter.setAppID("");
			if (taskfilter.getTaskInstID() == null)
				taskfilter.setTaskInstID("");
			if (taskfilter.getParentTaskInstID() == null)
				taskfilter.setParentTaskInstID("");
			if (taskfilter.getProcessInstID() == null)
				taskfilter.setProcessInstID("");
			if (taskfilter.getActivityID() == null)
				taskfilter.setActivityID("");
			if (taskfilter.getActivityName() == null)
				taskfilter.setActivityName("");
			if (taskfilter.getJobTitle() == null)
				taskfilter.setJobTitle("");
			if (taskfilter.getJobID() == null)
				taskfilter.setJobID("");
			if (taskfilter.getSenderID() == null)
				taskfilter.setSenderID("");
			if (taskfilter.getProcessModelName() == null) {
				taskfilter.setProcessModelName("");
			}
			if (taskfilter.getActivityDefId() == null) {
				taskfilter.setActivityDefId("");
			}

			if (taskfilter.getPageCondition() == null)
				throw new WFException("PageCondition为空!");
			if (taskfilter.getPageCondition().getBegin() < 0)
				throw new WFException("PageCondition Begin值不能小于0!");

			if (taskfilter.getPageCondition().getLength() <= 0)
				throw new WFException("PageCondition Length值必须大于0!");
			String req = SOAP_GetMyCompletedTasks;
			req = req.replaceAll("&&&PROCESSMODELID&&&", xmlValue(taskfilter.getProcessModelID()))
					.replaceAll("&&&APPID&&&", xmlValue(taskfilter.getAppID()))
					.replaceAll("&&&TASKINSTID&&&", xmlValue(taskfilter.getTaskInstID()))
					.replaceAll("&&&PARENTTASKINSTID&&&", xmlValue(taskfilter.getParentTaskInstID()))
					.replaceAll("&&&PROCESSINSTID&&&", xmlValue(taskfilter.getProcessInstID()))
					.replaceAll("&&&ACTIVITYID&&&", xmlValue(taskfilter.getActivityID()))
					.replaceAll("&&&ACTIVITYNAME&&&", xmlValue(taskfilter.getActivityName()))
					.replaceAll("&&&JOBTITLE&&&", xmlValue(taskfilter.getJobTitle()))
					.replaceAll("&&&JOBID&&&", xmlValue(taskfilter.getJobID()))
					.replaceAll("&&&SENDERID&&&", xmlValue(taskfilter.getSenderID()))
					.replaceAll("&&&POSITION&&&", String.valueOf(taskfilter.getPageCondition().getBegin()))
					.replaceAll("&&&NUMROWS&&&", String.valueOf(taskfilter.getPageCondition().getLength()))
					.replaceAll("&&&processModelName&&&", xmlValue(taskfilter.getProcessModelName()))
					.replaceAll("&&&activityDefID&&&", xmlValue(taskfilter.getActivityDefId()));

			if (taskfilter.getBeginStartDate() == null)
				req = req.replaceAll("&&&BEGINSTARTDATE&&&", "");
			else
				req = req.replaceAll("&&&BEGINSTARTDATE&&&", df.format(taskfilter.getBeginStartDate()));

			if (taskfilter.getEndStartDate() == null)
				req = req.replaceAll("&&&ENDSTARTDATE&&&", "");
			else
				req = req.replaceAll("&&&ENDSTARTDATE&&&", df.format(taskfilter.getEndStartDate()));

			if (taskfilter.getBeginEndDate() == null)
				req = req.replaceAll("&&&BEGINENDDATE&&&", "");
			else
				req = req.replaceAll("&&&BEGINENDDATE&&&", df.format(taskfilter.getBeginEndDate()));

			if (taskfilter.getEndEndDate() == null)
				req = req.replaceAll("&&&ENDENDDATE&&&", "");
			else
				req = req.replaceAll("&&&ENDENDDATE&&&", df.format(taskfilter.getEndEndDate()));
			response = wsclient.sendRequest(req);
			List<TaskInstance> list = new ArrayList<TaskInstance>();
			Document document = DocumentHelper.parseText(response);
			List<Node> nodelist = document.selectNodes(".//*[local-name()='UCLOUD_TASK_INSTANCE']");
			Iterator iterator = nodelist.iterator();
			while (iterator.hasNext()) {
				list.add(TaskUtil.convertTaskNodeToTaskInstance((Node) iterator.next()));
			}
			return list;
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	public static void ResetTaskTimeOut(String taskInstID, Date dueDate, WsClient wsclient) throws WFException {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		String req = SOAP_ResetTaskTimeOut;
		try {
			req = req.replaceAll("&&&TASKINSTID&&&", xmlValue(taskInstID)).replaceAll("&&&ENDDATE&&&",
					df.format(dueDate));
			wsclient.sendRequest(req);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	public static String getActivityExtendAttributes(String taskInstID, WsClient wsclient) throws WFException {
		String req = SOAP_GET_TASK_DETAILS;
		String org_user = "cn=" + wsclient.getUser() + ",cn=organizational users," + wsclient.getOrganization();
		req = req.replaceAll("&&&TaskId&&&", xmlValue(taskInstID)).replaceAll("&&&user&&&", xmlValue(org_user));
		try {
			String response = wsclient.sendRequest(req);
			Document document = DocumentHelper.parseText(response);
			Node node = document.selectSingleNode(".//*[local-name()='TaskData']");
			return node.asXML();
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	public static List<TaskInstance> getNextTaskInstByFinTaskInstID(String taskInstId, WsClient wsclient)
			throws WFException {
		String req = SOAP_getNextTaskInstByFinTaskInstID;
		req = req.replaceAll("&&&taskInstId&&&", xmlValue(taskInstId));
		try {
			String response = wsclient.sendRequest(req);
			List<TaskInstance> list = new ArrayList<TaskInstance>();
			Document document = DocumentHelper.parseText(response);
			List<Node> nodelist = document.selectNodes(".//*[local-name()='UCLOUD_TASK_INSTANCE']");
			Iterator iterator = nodelist.iterator();
			while (iterator.hasNext()) {
				list.add(TaskUtil.convertTaskNodeToTaskInstance((Node) iterator.next()));
			}
			return list;
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

}
