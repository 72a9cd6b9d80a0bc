/*
 * Sends task-instance operations (claiming, committing, delegating, forwarding, carbon-copying,
 * querying, counting and resetting due dates) to a workflow web service through a WsClient. Most
 * methods fill a SOAP envelope template whose placeholders look like &&&NAME&&&, using
 * String.replaceAll with values first run through xmlValue. They send the request and parse the
 * XML reply with dom4j, turning each UCLOUD_TASK_INSTANCE element into a TaskInstance through
 * TaskUtil. Listing and counting take one of two paths. A TaskFilter with a non-empty search map
 * is turned into SQL text sent through Constants.getUcloudSqlReq; any other filter becomes an XML
 * fragment sent to GetMyTasksByXML or GetTaskStatisticsByXML. Most failures reach the caller as a
 * WFException that carries the stack trace text of the cause.
 */
package com.melvirel.objects;

import com.melvirel.exception.ExceptionUtil;
import com.melvirel.message.StartMsg;
import com.melvirel.util.DnUtil;
import com.melvirel.util.MsgUtil;
import com.melvirel.util.StatusMapUtil;
import com.melvirel.util.StringUtil;
import com.melvirel.util.TaskUtil;
import com.melvirel.util.UcloudConstants;
import com.melvirel.webservice.WsClient;
import com.melvirel.webservice.util.Constants;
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
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

//任务实例
/**
 * 
 * 
 *         提供对待办的工作
 * 
 */
public class MELVIREL_TASK_INSTANCE {

	/**
	 * Carbon-copy request; ccTask fills the notification id, the current user as owner, and one
	 * receiver DN, sending one copy per receiver.
	 */
	private final static String SOAP_CCUCLOUDNOTIFICATION = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><CcUcloudNotification xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><NOTF_INSTANCE_ID>&&&NOTF_INSTANCE_ID&&&</NOTF_INSTANCE_ID><NOTF_OWNER>&&&NOTF_OWNER&&&</NOTF_OWNER><RECEIVER>&&&RECEIVER&&&</RECEIVER></CcUcloudNotification></SOAP:Body></SOAP:Envelope>";
	/**
	 * Claim request; only the task instance id is substituted.
	 */
	private final static String SOAP_ClaimTask = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><ClaimTask xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><taskInstId>&&&TASKINSTID&&&</taskInstId></ClaimTask></SOAP:Body></SOAP:Envelope>";
	/**
	 * DelegateTask body with TransferOwnership false, used by delegateTask; soap_forwardTask is
	 * identical apart from that flag being true.
	 */
	private final static String soap_delegateTask = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><DelegateTask xmlns=\"http://schemas.melvirel.com/notification/workflow/1.0\">" + "\t<TaskId>&&&TASKID&&&</TaskId>" + "\t<TransferOwnership>false</TransferOwnership>"
			+ "\t<Memo/>" + "\t<SendTo>" + "\t\t<UserDN>&&&USERDN&&&</UserDN>" + "\t</SendTo>"
			+ "\t<DueDate/></DelegateTask></SOAP:Body></SOAP:Envelope>";
	/**
	 * Same DelegateTask operation as soap_delegateTask but with TransferOwnership true, used by
	 * forwardTask.
	 */
	private final static String soap_forwardTask = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><DelegateTask xmlns=\"http://schemas.melvirel.com/notification/workflow/1.0\">"
			+ "\t<TaskId>&&&TASKID&&&</TaskId>"
			+ "\t<TransferOwnership>true</TransferOwnership>"
			+ "\t<Memo/>"
			+ "\t<SendTo>"
			+ "\t\t<UserDN>&&&USERDN&&&</UserDN>"
			+ "\t</SendTo>" + "\t<DueDate/></DelegateTask></SOAP:Body></SOAP:Envelope>";
	/**
	 * GetTask request asking for no possible actions; Target is filled with a user DN built in
	 * getActivityExtendAttributes, not with the bare user name.
	 */
	private final static String SOAP_GET_TASK_DETAILS = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetTask xmlns=\"http://schemas.melvirel.com/notification/workflow/1.0\"><TaskId>&&&TaskId&&&</TaskId><RetrievePossibleActions>false</RetrievePossibleActions><Target type=\"user\">&&&user&&&</Target></GetTask></SOAP:Body></SOAP:Envelope>";
	/**
	 * Cursor attributes take the page begin and length from the filter's PageCondition, and
	 * XMLTaskFilter receives a whole fragment of child elements built in getMyTasks rather than a
	 * single escaped value.
	 */
	public final static String SOAP_GetMyTasksByXML = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetMyTasksByXML xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><cursor position=\"&&&POSITION&&&\" numRows=\"&&&NUMROWS&&&\" sameConnection=\"false\" /><XMLTaskFilter>&&&XMLTaskFilter&&&</XMLTaskFilter></GetMyTasksByXML></SOAP:Body></SOAP:Envelope>";
	/**
	 * Takes the id of a finished task; the reply lists the task instances that follow it.
	 */
	private final static String SOAP_getNextTaskInstByFinTaskInstID = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetNextTaskInstByFinTaskInstID xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><taskInstId>&&&taskInstId&&&</taskInstId></GetNextTaskInstByFinTaskInstID></SOAP:Body></SOAP:Envelope>";
	/**
	 * Takes an activity instance id; the reply lists the task instances created for it.
	 */
	private final static String soap_GetTaskInstByActivityInst = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetTaskInstByActivityInst xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><ACTIVITY_INSTANCE_ID>&&&ACTIVITY_INSTANCE_ID&&&</ACTIVITY_INSTANCE_ID></GetTaskInstByActivityInst></SOAP:Body></SOAP:Envelope>";
	/**
	 * Takes a task instance id; the reply is expected to contain a tuple with one
	 * UCLOUD_TASK_INSTANCE element.
	 */
	private final static String soap_getTaskObject = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetUcloudTaskInstanceObjectForView xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><TASK_INSTANCE_ID>&&&TASK_INSTANCE_ID&&&</TASK_INSTANCE_ID></GetUcloudTaskInstanceObjectForView></SOAP:Body></SOAP:Envelope>";
	/**
	 * XMLTaskFilter here receives the same kind of element fragment as in SOAP_GetMyTasksByXML,
	 * built by getMyTaskStatistics, but with no cursor because only a count comes back.
	 */
	private final static String SOAP_GetTaskStatisticsByXML = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetTaskStatisticsByXML xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><XMLTaskFilter>&&&XMLTaskFilter&&&</XMLTaskFilter></GetTaskStatisticsByXML></SOAP:Body></SOAP:Envelope>";
	/**
	 * Unlike the other templates this one has no placeholders: convertTaskInstanceToXmlReq parses
	 * it and fills TaskId, Action, StartMsg_model, ConditionMsg and SubProcessMsg as dom4j nodes.
	 */
	private final static String soap_performTaskAction = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><PerformTaskAction xmlns=\"http://schemas.melvirel.com/notification/workflow/1.0\"><TaskId></TaskId><Action></Action><Data><formoutputdata xmlns=\"http://schemas.melvirel.com/1.0/xforms/processapi\"><StartMsg_model xmlns=\"http://schemas.melvirel.com/1.0/xforms/processapi\"></StartMsg_model><ConditionMsg_model xmlns=\"http://schemas.melvirel.com/1.0/xforms/processapi\"><ConditionMsg xmlns=\"http://schemas.melvirel.com/default\"></ConditionMsg></ConditionMsg_model><SubProcessMsg_model xmlns=\"http://schemas.melvirel.com/1.0/xforms/processapi\"><SubProcessMsg xmlns=\"http://schemas.melvirel.com/default\"/></SubProcessMsg_model></formoutputdata></Data></PerformTaskAction></SOAP:Body></SOAP:Envelope>";
	/**
	 * endDate is filled with the new due date formatted in GMT by ResetTaskTimeOut.
	 */
	private final static String SOAP_ResetTaskTimeOut = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><ResetTaskTimeOut xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><taskInstId>&&&TASKINSTID&&&</taskInstId><endDate>&&&ENDDATE&&&</endDate></ResetTaskTimeOut></SOAP:Body></SOAP:Envelope>";
	/**
	 * Undoes a claim; only the task instance id is substituted.
	 */
	private final static String SOAP_RevokeClaimTask = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><RevokeClaimTask xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><taskInstId>&&&TASKINSTID&&&</taskInstId></RevokeClaimTask></SOAP:Body></SOAP:Envelope>";

	/**
	 * Field-by-field statistics request filled by getTaskStatistics; every placeholder must be
	 * replaced there, the four date ones with an empty string when the filter date is null.
	 */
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

	private static final String SOAP_FORWARDNOTIFICATION =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<ForwardNotification xmlns=\"http://schemas.melvirel.com/notification/workflow/1.0\">"
					+ "<NotificationId>&&&NOTIFICATIONID&&&</NotificationId>" + "<SendTo><UserDN>&&&USERDN&&&</UserDN></SendTo>"
					+ "</ForwardNotification></SOAP:Body></SOAP:Envelope>";

	/**
	 * 抄送任务
	 * 
	 * @param notificationInstID
	 *            抄送实例id
	 * @param participant_list
	 *            参与者
	 * @param wsclient
	 * 
	 * @throws WFException
	 */
	public static void ccTask(String notificationInstID, List<Participant> participant_list, WsClient wsclient) throws WFException {
		String req_cc;
		// MELVIREL_PARTICIPANT.getParticipant resolves the participant list into one
		// semicolon-separated string of user DNs; an empty result means no request is sent and no
		// error is raised.
		String userdns = MELVIREL_PARTICIPANT.getParticipant(participant_list, wsclient);
		if (userdns.length() > 0) {
			// Each DN gets its own request, so "a;b" produces two CcUcloudNotification calls with
			// the same notification id and owner.
			String[] userdn = userdns.split(";");
			for (int i = 0; i < userdn.length; i++) {
				// Starts again from the untouched template on every pass, because the previous
				// pass's string no longer holds any placeholders to replace.
				req_cc = SOAP_CCUCLOUDNOTIFICATION;
				req_cc = req_cc.replaceAll("&&&NOTF_INSTANCE_ID&&&", xmlValue(notificationInstID));
				req_cc = req_cc.replaceAll("&&&NOTF_OWNER&&&", xmlValue(wsclient.getUser()));
				req_cc = req_cc.replaceAll("&&&RECEIVER&&&", xmlValue(userdn[i]));
				try {
					// A failed send ends the loop with a WFException; receivers earlier in the
					// list have already been sent their copy.
					wsclient.sendRequest(req_cc);
				} catch (Exception e) {
					throw new WFException(ExceptionUtil.getStackTrace(e), e);
				}
			}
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
		// Copies the template reference; replaceAll returns a new string, so the constant itself
		// is never altered.
		String req = SOAP_ClaimTask;
		// xmlValue both escapes XML characters and quotes regex replacement characters, so an id
		// containing $ or \ is inserted literally.
		req = req.replaceAll("&&&TASKINSTID&&&", xmlValue(taskInstID));
		try {
			wsclient.sendRequest(req);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/**
	 * 完成一个WAITING状态的任务
	 * 
	 * @param ti
	 *            任务实例
	 * @param participant_list
	 *            下一步参与者
	 * @param wsclient
	 * 
	 * @throws WFException
	 */
	public static void commitTask(TaskInstance ti, List<Participant> participant_list, WsClient wsclient) throws WFException {
		try {
			// Only the first participant of the task is compared with the current user; another
			// user gets a WFException naming the owner.
			if (!((Participant) ti.getParticipants().get(0)).getParticipantID().equals(wsclient.getUser())) {
				throw new WFException(wsclient.getUser() + " can not commit this task as it belongs to " + ((Participant) ti.getParticipants().get(0)).getParticipantID() + ". ");
			}
			// The state is read from the server rather than from ti, so a stale local object
			// cannot pass the check; states "1" and "4" are the only ones accepted, matching the
			// WAITING wording of the error.
			if (!getTaskInstanceObject(ti.getTaskInstID(), wsclient).getCurrentState().equals("1") && !getTaskInstanceObject(ti.getTaskInstID(), wsclient).getCurrentState().equals("4")) {
				throw new WFException("can not commit this task as it's not WAITING. ");
			}
			// The completion request is built by convertTaskInstanceToXmlReq, which also writes
			// the next participants into ti's process message before sending.
			wsclient.sendRequest(convertTaskInstanceToXmlReq(ti, participant_list));
		} catch (Exception e) {
			// The WFExceptions thrown by the two checks above are also caught here and wrapped
			// again with their stack trace as the message.
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}

	}

	/**
	 * Convert a TaskInstance Object to Xml Request
	 * 
	 * @param ti
	 * @return
	 * @throws WFException
	 */
	private static String convertTaskInstanceToXmlReq(TaskInstance ti, List<Participant> participant_list) throws WFException {
		try {
			// Participants are grouped by type into three semicolon-joined strings that become the
			// TO_USER, orgcode and roleclass parameters.
			String to_user = "";
			String to_org = "";
			String to_role = "";
			// A null or empty list leaves all three strings empty, and those empty values are
			// still written to the process message below.
			if (participant_list != null && participant_list.size() != 0) {
				Iterator<Participant> iterator_p = participant_list.iterator();
				while (iterator_p.hasNext()) {
					Participant tmp = iterator_p.next();
					// A participant with no type aborts the whole conversion before anything is
					// written to ti.
					if (tmp.getParticipantType() == null) {
						throw new WFException("participant type can not be null ");
					} else if (tmp.getParticipantType().equals("1")) {
						// The separator goes only between entries: ids u1 then u2 of type "1" give
						// "u1;u2", not ";u1;u2".
						if (to_user.length() <= 0) {
							to_user += tmp.getParticipantID();
						} else {
							to_user += (";" + tmp.getParticipantID());
						}
					} else if (tmp.getParticipantType().equals("3")) {
						if (to_org.length() <= 0) {
							to_org += tmp.getParticipantID();
						} else {
							to_org += (";" + tmp.getParticipantID());
						}
					} else if (tmp.getParticipantType().equals("2")) {
						if (to_role.length() <= 0) {
							to_role += tmp.getParticipantID();
						} else {
							to_role += (";" + tmp.getParticipantID());
						}
					} else {
						// Any type code other than "1", "2" or "3" aborts the conversion, with the
						// offending code quoted in the message.
						throw new WFException("unknow participant type:\"" + tmp.getParticipantType() + "\"");
					}
				}
			}
			// These calls change the caller's TaskInstance itself, so the participant values stay
			// on ti after the request is built.
			ti.getProcessMessage().setParameter("TO_USER", to_user);
			ti.getProcessMessage().setParameter("orgcode", to_org);
			ti.getProcessMessage().setParameter("roleclass", to_role);
			// FROM_STEP_ID carries the activity definition id of the task being completed, set
			// alongside the participant parameters.
			ti.getProcessMessage().setParameter("FROM_STEP_ID", ti.getActivityDefID());
			String req = soap_performTaskAction;
			// Parsing the template lets dom4j place and escape the values through setText and add,
			// instead of string substitution.
			Document d = DocumentHelper.parseText(req);
			// local-name() matches elements whatever their namespace, which is needed because the
			// template declares several default namespaces.
			d.selectSingleNode(".//*[local-name()='TaskId']").setText(ti.getTaskInstID());
			// The action sent is always COMPLETE; this method builds only completion requests.
			d.selectSingleNode(".//*[local-name()='Action']").setText("COMPLETE");
			Element StartMsg_modelElement = (Element) d.selectSingleNode(".//*[local-name()='StartMsg_model']");
			// The StartMsg element belongs to a separate template document, so it is cloned; dom4j
			// refuses to add a node that already has a parent.
			StartMsg_modelElement.add((Element) getStartMsgXmlFromMap(ti.getProcessMessage().getParameters()).selectSingleNode(".//*[local-name()='StartMsg']").clone());
			Element SubProcessMsgElement = (Element) d.selectSingleNode(".//*[local-name()='SubProcessMsg']");
			// A null subprocess list is skipped; each entry otherwise adds its own StartMsg under
			// SubProcessMsg, built from that entry's parameters.
			List<ProcessModelParams> list = ti.getSubprocessMessageList();
			if (list != null) {
				Iterator iterator = list.iterator();
				while (iterator.hasNext()) {
					ProcessModelParams p = (ProcessModelParams) iterator.next();
					SubProcessMsgElement.add((Element) getStartMsgXmlFromMap(p.getParameters()).selectSingleNode(".//*[local-name()='StartMsg']").clone());
				}
			}
			Element ConditionMsgElement = (Element) d.selectSingleNode(".//*[local-name()='ConditionMsg']");
			// Every condition becomes a child element named after its key under ConditionMsg.
			Set set = ti.getProcessConditionMessage().getConditions().keySet();
			Iterator i = set.iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				String value = (String) ti.getProcessConditionMessage().getConditions().get(key);
				// Because keys become element names, key and value are checked by
				// StringUtil.validateXmlContent before the element is created.
				StringUtil.validateXmlContent(key, value);
				Element e = ConditionMsgElement.addElement(key);
				MsgUtil.setTextForElement(e, value);
			}
			// The whole modified envelope is serialized and returned as the request body for
			// PerformTaskAction.
			return d.asXML();
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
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
		// Resolves participants into semicolon-separated DNs; an empty result sends nothing and
		// raises no error.
		String userdns = MELVIREL_PARTICIPANT.getParticipant(participant_list, wsclient);
		if (userdns.length() > 0) {
			String[] userdn = userdns.split(";");
			// Two or more resolved users raise a WFException before anything is sent, so the loop
			// below runs at most once.
			if (userdn.length > 1)
				throw new WFException("协办用户只能选择一个人！");
			for (int i = 0; i < userdn.length; i++) {
				String req = soap_delegateTask;
				// The task id and the single DN fill the two placeholders; TransferOwnership stays
				// false from the template.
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
	 * 根据任务ID转办任务
	 * 
	 * @param taskInstID       任务实例ID
	 * @param participant_list 参与者列表
	 * @param wsclient         wsclient对象
	 * @throws WFException
	 */
	public static void forwardTask(String taskInstID, List<Participant> participant_list, WsClient wsclient)
			throws WFException {
		// Resolves participants into semicolon-separated DNs; an empty result sends nothing and
		// raises no error.
		String userdns = MELVIREL_PARTICIPANT.getParticipant(participant_list, wsclient);
		if (userdns.length() > 0) {
			String[] userdn = userdns.split(";");
			// Two or more resolved users raise a WFException before any request, so the loop below
			// runs at most once.
			if (userdn.length > 1)
				throw new WFException("转办用户只能选择一个人！");
			for (int i = 0; i < userdn.length; i++) {
				String req = soap_forwardTask;
				// Same substitution as delegateTask, but the template sets TransferOwnership to
				// true.
				req = req.replaceAll("&&&TASKID&&&", xmlValue(taskInstID)).replaceAll("&&&USERDN&&&", xmlValue(userdn[i]));
				try {
					wsclient.sendRequest(req);
				} catch (Exception e) {
					throw new WFException(ExceptionUtil.getStackTrace(e), e);
				}
			}
		}
	}

	/**
	 * 根据TaskInstanceId获取其原始的ACTIVITY_PROPERTIES
	 * 
	 * @param taskInstID
	 * @param wsclient
	 * @return ACTIVITY_PROPERTIES的XML字符串
	 * @throws WFException
	 */
	public static String getActivityExtendAttributes(String taskInstID, WsClient wsclient) throws WFException {
		String req = SOAP_GET_TASK_DETAILS;
		// The target is a DN: e.g. user u1 in organization o=x gives "cn=u1,cn=organizational
		// users,o=x", with the user part escaped by DnUtil for DN syntax before xmlValue escapes
		// it for XML.
		String org_user = "cn=" + DnUtil.escapeDnValue(wsclient.getUser()) + ",cn=organizational users," + wsclient.getOrganization();
		req = req.replaceAll("&&&TaskId&&&", xmlValue(taskInstID)).replaceAll("&&&user&&&", xmlValue(org_user));
		try {
			String response = wsclient.sendRequest(req);
			Document document = DocumentHelper.parseText(response);
			// The first ACTIVITY_PROPERTIES element anywhere in the reply is taken; if there is
			// none, node is null and the call below fails, surfacing as a WFException.
			Node node = document.selectSingleNode(".//*[local-name()='ACTIVITY_PROPERTIES']");
			// asXML returns the element with its own tags and children, not just its text.
			return node.asXML();
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/**
	 * 获取待办的任务实例列表
	 * 
	 * @param taskfilter
	 * @param wsclient
	 * 
	 * @return
	 * @throws WFException
	 */
	public static List<TaskInstance> getMyWaitingTasks(TaskFilter taskfilter, WsClient wsclient) throws WFException {
		// Overwrites the caller's filter task type with "1"; getMyTasks maps it through
		// StatusMapUtil.convertTaskType, and the filter keeps the new value afterwards.
		taskfilter.setTaskType("1");
		return getMyTasks(taskfilter, wsclient);
	}

	/**
	 * 获取已办工作列表
	 * 
	 * @param taskfilter
	 * @param wsclient
	 * 
	 * @return
	 * @throws WFException
	 */
	public static List<TaskInstance> getMyCompletedTasks(TaskFilter taskfilter, WsClient wsclient) throws WFException {
		// Same as getMyWaitingTasks but with task type "2"; the caller's filter is changed.
		taskfilter.setTaskType("2");
		return getMyTasks(taskfilter, wsclient);
	}

	/**
	 * 获取暂停工作列表
	 * 
	 * @param taskfilter
	 * @param wsclient
	 * 
	 * @return
	 * @throws WFException
	 */
	public static List<TaskInstance> getMySuspendTasks(TaskFilter taskfilter, WsClient wsclient) throws WFException {
		// Same as getMyWaitingTasks but with task type "3"; the caller's filter is changed.
		taskfilter.setTaskType("3");
		return getMyTasks(taskfilter, wsclient);
	}

	/**
	 * Ampersand is replaced first so the entities added afterwards are not escaped a second time:
	 * "a&b<c" becomes "a&amp;b&lt;c". A null value throws NullPointerException, which is why
	 * callers default nulls to empty or check them first.
	 */
	private static String xmlValue(String value) {
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
		// The result is used as a replaceAll replacement, where $ and \ are special; without
		// quoting, a value such as "$1" would be read as a group reference.
		return Matcher.quoteReplacement(escaped);
	}

	public static int getTaskStatistics(TaskFilter taskfilter, WsClient wsclient) throws WFException {
		// Dates are sent as ISO-style timestamps with a fractional part, formatted in GMT so the
		// local time zone does not shift them.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		String response = "";
		try {
			// Null string fields are defaulted to empty because every placeholder must be replaced
			// and xmlValue cannot take null; these defaults stay on the caller's filter.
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
			// Task type is the one required field; it is later mapped by
			// StatusMapUtil.convertTaskType.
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
			// A null date leaves the element empty; set dates are inserted without xmlValue, since
			// the pattern yields only digits, dashes, colons, T and a dot.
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
			// The reply is parsed before the text check, so a reply that is not XML still fails
			// rather than returning 0.
			Document document = DocumentHelper.parseText(response);
			// A reply that lacks the getTaskStatistics element name is read as a count of zero.
			if (!response.contains("getTaskStatistics"))
				return 0;

			// The count sits in a getTaskStatistics element nested inside another of the same
			// name; non-numeric text raises NumberFormatException, wrapped as WFException.
			return Integer.parseInt(document
					.selectSingleNode(".//*[local-name()='getTaskStatistics']/*[local-name()='getTaskStatistics']")
					.getText());
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// Doubling single quotes keeps a value inside its SQL literal: it's becomes it''s; null
		// passes through as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * TaskStatus arrives already converted by StatusMapUtil.convertTaskType, and the result page
	 * is taken from the filter's PageCondition.
	 */
	private static List<TaskInstance> getMyTasksBySql(TaskFilter taskfilter, String TaskStatus, WsClient wsclient) throws WFException {
		try {
			// read data from TaskFilter
			StringBuffer sql = new StringBuffer();
			// Owner and application always come from the client, so only the current user's tasks
			// in the current app are selected.
			sql.append("SELECT * FROM UCLOUD_TASK_INSTANCE WHERE TASK_OWNER = " + ("'" + wsclient.getUser() + "'"));
			sql.append((" AND APP_ID = '" + wsclient.getAppid() + "'"));
			sql.append((" AND TASK_STATUS = '" + TaskStatus + "'"));
			// Each optional condition is appended only when the filter field is non-null and
			// non-empty, so an unset field does not narrow the query.
			if (taskfilter.getTaskInstID() != null && taskfilter.getTaskInstID().length() > 0) {
				sql.append((" AND TASK_INSTANCE_ID = '" + escapeSql(taskfilter.getTaskInstID()) + "'"));
			}

			if (taskfilter.getParentTaskInstID() != null && taskfilter.getParentTaskInstID().length() > 0) {
				sql.append((" AND PARENT_TASK_INSTANCE_ID = '" + escapeSql(taskfilter.getParentTaskInstID()) + "'"));
			}

			if (taskfilter.getProcessInstID() != null && taskfilter.getProcessInstID().length() > 0) {
				sql.append((" AND PROCESS_INSTANCE_ID = '" + escapeSql(taskfilter.getProcessInstID()) + "'"));
			}
			
			// For a waiting-status query with a process instance id, this waits before querying:
			// it polls up to 120 times, sleeping UcloudConstants.loop_interval each time, until
			// the activity static assignment exists or the process status reads "6". Any exception
			// during polling ends the wait silently and the query still runs.
			if(TaskStatus.contains("WAITING") && taskfilter.getProcessInstID() != null) {
				try {
					int i = 0;
					while(MELVIREL_PROCESS_ACTIVITY.GetActivityStaticAssignment(taskfilter.getProcessInstID(), wsclient) == null && i < 120
							&& !MELVIREL_PROCESS_INSTANCE.getProcessInstance(taskfilter.getProcessInstID(), wsclient).getProcessInstStatus().equals("6")) {
						Thread.sleep(UcloudConstants.loop_interval);
						i++;
					}
				}catch(Exception e) {
					
				}
			}

			// The filter's activityID is matched against the ACTIVITY_INSTANCE_ID column, while
			// activityDefId is not used on this SQL path.
			if (taskfilter.getActivityID() != null && taskfilter.getActivityID().length() > 0) {
				sql.append((" AND ACTIVITY_INSTANCE_ID = '" + escapeSql(taskfilter.getActivityID()) + "'"));
			}

			if (taskfilter.getActivityName() != null && taskfilter.getActivityName().length() > 0) {
				// Wrapping the value in % on both sides makes this a substring match, e.g. "audit"
				// also matches "pre-audit step".
				sql.append((" AND ACTIVITY_INSTANCE_NAME like '%" + escapeSql(taskfilter.getActivityName()) + "%'"));
			}

			// jobTitle
			if (taskfilter.getJobTitle() != null && taskfilter.getJobTitle().length() > 0) {
				sql.append((" AND BO_NAME like '%" + escapeSql(taskfilter.getJobTitle()) + "%'"));
			}

			// jobID
			if (taskfilter.getJobID() != null && taskfilter.getJobID().length() > 0) {
				sql.append((" AND BO_ID = '" + escapeSql(taskfilter.getJobID()) + "'"));
			}

			// sender ID
			if (taskfilter.getSenderID() != null && taskfilter.getSenderID().length() > 0) {
				sql.append((" AND SENDER_ID = '" + escapeSql(taskfilter.getSenderID()) + "'"));
			}

			// SQL dates use a space separator and no fraction, unlike the T-style format sent in
			// the XML requests, and are also in GMT.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			// start: from-date
			if (taskfilter.getBeginStartDate() != null) {
				sql.append((" AND CREATE_DATE >= '" + df.format(taskfilter.getBeginStartDate()) + "'"));
			}
			// start ： to-date
			if (taskfilter.getEndStartDate() != null) {
				sql.append((" AND CREATE_DATE <= '" + df.format(taskfilter.getEndStartDate()) + "'"));
			}
			// due: from-date
			if (taskfilter.getBeginEndDate() != null) {
				sql.append((" AND DUE_DATE >= '" + df.format(taskfilter.getBeginEndDate()) + "'"));
			}

			// due: to-date
			if (taskfilter.getEndEndDate() != null) {
				sql.append((" AND DUE_DATE <= '" + df.format(taskfilter.getEndEndDate()) + "'"));
			}

			if (taskfilter.getProcessModelName() != null && taskfilter.getProcessModelName().length() > 0) {
				sql.append((" AND PROCESS_MODEL_NAME LIKE '%" + escapeSql(taskfilter.getProcessModelName()) + "%'"));
			}

			// The search map pairs a process model id with comma-separated activity ids, and each
			// pair becomes one OR alternative: {M1:"A,B"} gives (M1 and A) OR (M1 and B) inside a
			// single AND group.
			if (taskfilter.getSearchMap() != null && taskfilter.getSearchMap().size() > 0) {
				sql.append(" AND (");
				Iterator key_iterator = taskfilter.getSearchMap().keySet().iterator();
				while (key_iterator.hasNext()) {
					String key = (String) key_iterator.next();
					String value = (String) taskfilter.getSearchMap().get(key);

					// Splitting on comma means a value like "A," yields only "A", because
					// String.split drops trailing empty strings.
					String[] value_list = value.split(",");
					for (int i = 0; i < value_list.length; i++) {
						sql.append((" (PROCESS_MODEL_ID='" + escapeSql(key) + "'" + " AND " + "ACTIVITY_ID='" + escapeSql(value_list[i]) + "')"));
						// OR is appended only when another value of this key or another key
						// follows, so the group ends without a dangling OR.
						if (key_iterator.hasNext() || i < value_list.length - 1) {
							sql.append(" OR ");
						}
					}
				}
				sql.append(" )");
			}

			if (taskfilter.getSortMap() != null && taskfilter.getSortMap().size() > 0) {
				Iterator sort_iterator = taskfilter.getSortMap().keySet().iterator();
				while (sort_iterator.hasNext()) {
					// ORDER BY is written once, before the first sort key, by checking the text
					// built so far.
					if (!sql.toString().contains("ORDER BY")) {
						sql.append(" ORDER BY ");
					}
					String key = (String) sort_iterator.next();
					// Sort directions are accepted in any case and written in upper case; anything
					// other than ASC or DESC aborts the query.
					if (!((String) taskfilter.getSortMap().get(key)).toUpperCase().matches("ASC|DESC")) {
						throw new WFException("unknow sort order:\"" + taskfilter.getSortMap().get(key) + "\"");
					}
					// Only beginStartDate, processModelID and activityDefID map to columns
					// (CREATE_DATE, PROCESS_MODEL_ID, ACTIVITY_ID).
					if (key.equals("beginStartDate")) {
						sql.append(("CREATE_DATE " + ((String) taskfilter.getSortMap().get(key)).toUpperCase() + " "));
					}
					if (key.equals("processModelID")) {
						sql.append(("PROCESS_MODEL_ID " + ((String) taskfilter.getSortMap().get(key)).toUpperCase() + " "));
					}
					if (key.equals("activityDefID")) {
						sql.append(("ACTIVITY_ID " + ((String) taskfilter.getSortMap().get(key)).toUpperCase() + " "));
					}

					// A comma separates consecutive sort keys and none follows the last key.
					if (sort_iterator.hasNext()) {
						sql.append(",");
					}
				}
			} else {
				// With no sort map, the newest tasks come first.
				sql.append(" ORDER BY CREATE_DATE DESC");
			}

			// Constants.getUcloudSqlReq wraps the SQL with the page begin and length, so paging
			// happens on the service side.
			String response = wsclient.sendRequest(Constants.getUcloudSqlReq(sql.toString(), taskfilter.getPageCondition().getBegin(), taskfilter.getPageCondition().getLength()));
			// parse XML response
			List<TaskInstance> list = new ArrayList<TaskInstance>();
			Document document = DocumentHelper.parseText(response);
			// Each returned UCLOUD_TASK_INSTANCE row becomes one TaskInstance; no rows give an
			// empty list.
			List<Node> nodelist = document.selectNodes(".//*[local-name()='UCLOUD_TASK_INSTANCE']");
			Iterator iterator = nodelist.iterator();
			while (iterator.hasNext()) {
				list.add(TaskUtil.convertTaskNodeToTaskInstance((Node) iterator.next()));
			}
			return list;
		} catch (Exception e) {
			// Unlike most methods here, the wrapped exception keeps only the cause's message, not
			// its stack trace or the cause itself.
			throw new WFException(e.getMessage());
		}
	}
	
	/**
	 * Builds the same WHERE clause as getMyTasksBySql, including the wait for waiting tasks, but
	 * selects COUNT(1) and applies no ordering.
	 */
	private static int getMyTaskStaticsBySql(TaskFilter taskfilter, String TaskStatus, WsClient wsclient) throws WFException {
		try {

			// read data from TaskFilter
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT COUNT(1) AS COUNT FROM UCLOUD_TASK_INSTANCE WHERE TASK_OWNER = " + ("'" + wsclient.getUser() + "'"));
			sql.append((" AND APP_ID = '" + wsclient.getAppid() + "'"));
			sql.append((" AND TASK_STATUS = '" + TaskStatus + "'"));
			if (taskfilter.getTaskInstID() != null && taskfilter.getTaskInstID().length() > 0) {
				sql.append((" AND TASK_INSTANCE_ID = '" + escapeSql(taskfilter.getTaskInstID()) + "'"));
			}

			if (taskfilter.getParentTaskInstID() != null && taskfilter.getParentTaskInstID().length() > 0) {
				sql.append((" AND PARENT_TASK_INSTANCE_ID = '" + escapeSql(taskfilter.getParentTaskInstID()) + "'"));
			}

			if (taskfilter.getProcessInstID() != null && taskfilter.getProcessInstID().length() > 0) {
				sql.append((" AND PROCESS_INSTANCE_ID = '" + escapeSql(taskfilter.getProcessInstID()) + "'"));
			}
			
			// Same bounded wait as in getMyTasksBySql: at most 120 polls, ending early when the
			// static assignment appears or the process status is "6", with errors ignored.
			if(TaskStatus.contains("WAITING") && taskfilter.getProcessInstID() != null) {
				try {
					int i = 0;
					while(MELVIREL_PROCESS_ACTIVITY.GetActivityStaticAssignment(taskfilter.getProcessInstID(), wsclient) == null && i < 120
							&& !MELVIREL_PROCESS_INSTANCE.getProcessInstance(taskfilter.getProcessInstID(), wsclient).getProcessInstStatus().equals("6")) {
						Thread.sleep(UcloudConstants.loop_interval);
						i++;
					}
				}catch(Exception e) {
					
				}
			}

			if (taskfilter.getActivityID() != null && taskfilter.getActivityID().length() > 0) {
				sql.append((" AND ACTIVITY_INSTANCE_ID = '" + escapeSql(taskfilter.getActivityID()) + "'"));
			}

			if (taskfilter.getActivityName() != null && taskfilter.getActivityName().length() > 0) {
				sql.append((" AND ACTIVITY_INSTANCE_NAME like '%" + escapeSql(taskfilter.getActivityName()) + "%'"));
			}

			// jobTitle
			if (taskfilter.getJobTitle() != null && taskfilter.getJobTitle().length() > 0) {
				sql.append((" AND BO_NAME like '%" + escapeSql(taskfilter.getJobTitle()) + "%'"));
			}

			// jobID
			if (taskfilter.getJobID() != null && taskfilter.getJobID().length() > 0) {
				sql.append((" AND BO_ID = '" + escapeSql(taskfilter.getJobID()) + "'"));
			}

			// sender ID
			if (taskfilter.getSenderID() != null && taskfilter.getSenderID().length() > 0) {
				sql.append((" AND SENDER_ID = '" + escapeSql(taskfilter.getSenderID()) + "'"));
			}

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			// start: from-date
			if (taskfilter.getBeginStartDate() != null) {
				sql.append((" AND CREATE_DATE >= '" + df.format(taskfilter.getBeginStartDate()) + "'"));
			}
			// start ： to-date
			if (taskfilter.getEndStartDate() != null) {
				sql.append((" AND CREATE_DATE <= '" + df.format(taskfilter.getEndStartDate()) + "'"));
			}
			// due: from-date
			if (taskfilter.getBeginEndDate() != null) {
				sql.append((" AND DUE_DATE >= '" + df.format(taskfilter.getBeginEndDate()) + "'"));
			}

			// due: to-date
			if (taskfilter.getEndEndDate() != null) {
				sql.append((" AND DUE_DATE <= '" + df.format(taskfilter.getEndEndDate()) + "'"));
			}

			if (taskfilter.getProcessModelName() != null && taskfilter.getProcessModelName().length() > 0) {
				sql.append((" AND PROCESS_MODEL_NAME LIKE '%" + escapeSql(taskfilter.getProcessModelName()) + "%'"));
			}

			// Same OR group as in getMyTasksBySql, so both methods count and list the same rows
			// for a given filter.
			if (taskfilter.getSearchMap() != null && taskfilter.getSearchMap().size() > 0) {
				sql.append(" AND (");
				Iterator key_iterator = taskfilter.getSearchMap().keySet().iterator();
				while (key_iterator.hasNext()) {
					String key = (String) key_iterator.next();
					String value = (String) taskfilter.getSearchMap().get(key);
					String[] value_list = value.split(",");
					for (int i = 0; i < value_list.length; i++) {
						sql.append((" (PROCESS_MODEL_ID='" + escapeSql(key) + "'" + " AND " + "ACTIVITY_ID='" + escapeSql(value_list[i]) + "')"));
						if (key_iterator.hasNext() || i < value_list.length - 1) {
							sql.append(" OR ");
						}
					}
				}
				sql.append(" )");
			}

			// The count query returns one row, so the request asks for a page starting at 0 with
			// length 1.
			String response = wsclient.sendRequest(Constants.getUcloudSqlReq(sql.toString(), 0, 1));
			// parse XML response
			List<TaskInstance> list = new ArrayList<TaskInstance>();
			Document document = DocumentHelper.parseText(response);
			// The COUNT alias from the SELECT becomes an element of that name in the reply; its
			// text is parsed as the count.
			Node count_node = document.selectSingleNode(".//*[local-name()='COUNT']");

			return Integer.valueOf(count_node.getText());
		} catch (Exception e) {
			throw new WFException(e.getMessage());
		}
	}

	/**
	 * 获取任务的总个数
	 * @param taskfilter
	 * @param wsclient
	 * @return
	 * @throws WFException
	 */
	public static int getMyTaskStatistics(TaskFilter taskfilter, WsClient wsclient) throws WFException {

		// A non-empty search map can only be expressed in SQL, so those counts go to
		// getMyTaskStaticsBySql with the mapped task type.
		if (taskfilter.getSearchMap() != null && taskfilter.getSearchMap().size() != 0) {
			return getMyTaskStaticsBySql(taskfilter, StatusMapUtil.convertTaskType(taskfilter.getTaskType()), wsclient);
		}
		
		// Dates in the XML filter use the same GMT T-style format as getTaskStatistics.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		String response = "";
		try {
			String req = SOAP_GetTaskStatisticsByXML;
			StringBuffer xml = new StringBuffer("");
			// Task type is required for counting, unlike getMyTasks where it is optional.
			if (taskfilter.getTaskType() == null || "".equals(taskfilter.getTaskType())) {
				throw new WFException("TaskType不能为空!");
			} else {
				// TASK_TYPE is written without xmlValue; it holds the code returned by
				// StatusMapUtil.convertTaskType.
				xml.append("<TASK_TYPE>" + StatusMapUtil.convertTaskType(taskfilter.getTaskType()) + "</TASK_TYPE>");
			}
			if (taskfilter.getProcessModelName() != null && !"".equals(taskfilter.getProcessModelName())) {
				xml.append("<PROCESS_MODEL_NAME>" + xmlValue(taskfilter.getProcessModelName()) + "</PROCESS_MODEL_NAME>");
			}
			if (taskfilter.getProcessModelID() != null && !"".equals(taskfilter.getProcessModelID())) {
				xml.append("<PROCESS_MODEL_ID>" + xmlValue(taskfilter.getProcessModelID()) + "</PROCESS_MODEL_ID>");
			}
			if (taskfilter.getAppID() != null && !"".equals(taskfilter.getAppID())) {
				xml.append("<APP_ID>" + xmlValue(taskfilter.getAppID()) + "</APP_ID>");
			}
			if (taskfilter.getTaskInstID() != null && !"".equals(taskfilter.getTaskInstID())) {
				xml.append("<TASK_INSTANCE_ID>" + xmlValue(taskfilter.getTaskInstID()) + "</TASK_INSTANCE_ID>");
			}
			if (taskfilter.getParentTaskInstID() != null && !"".equals(taskfilter.getParentTaskInstID())) {
				xml.append("<PARENT_TASK_INSTANCE_ID>" + xmlValue(taskfilter.getParentTaskInstID()) + "</PARENT_TASK_INSTANCE_ID>");
			}
			if (taskfilter.getProcessInstID() != null && !"".equals(taskfilter.getProcessInstID())) {
				xml.append("<PROCESS_INSTANCE_ID>" + xmlValue(taskfilter.getProcessInstID()) + "</PROCESS_INSTANCE_ID>");
			}
			if (taskfilter.getActivityDefId() != null && !"".equals(taskfilter.getActivityDefId())) {
				// The filter's activityDefId maps to ACTIVITY_ID here, while activityID maps to
				// ACTIVITY_INSTANCE_ID a few fields below.
				xml.append("<ACTIVITY_ID>" + xmlValue(taskfilter.getActivityDefId()) + "</ACTIVITY_ID>");
			}
			if (taskfilter.getActivityName() != null && !"".equals(taskfilter.getActivityName())) {
				xml.append("<ACTIVITY_INSTANCE_NAME>" + xmlValue(taskfilter.getActivityName()) + "</ACTIVITY_INSTANCE_NAME>");
			}
			if (taskfilter.getActivityID() != null && !"".equals(taskfilter.getActivityID())) {
				xml.append("<ACTIVITY_INSTANCE_ID>" + xmlValue(taskfilter.getActivityID()) + "</ACTIVITY_INSTANCE_ID>");
			}
			// jobTitle
			if (taskfilter.getJobTitle() != null && !"".equals(taskfilter.getJobTitle())) {
				xml.append("<BO_NAME>" + xmlValue(taskfilter.getJobTitle()) + "</BO_NAME>");
			}	
			// jobID
			if (taskfilter.getJobID() != null && !"".equals(taskfilter.getJobID())) {
				xml.append("<BO_ID>" + xmlValue(taskfilter.getJobID()) + "</BO_ID>");
			}
			// sender ID
			if (taskfilter.getSenderID() != null && !"".equals(taskfilter.getSenderID())) {
				xml.append("<SENDER_ID>" + xmlValue(taskfilter.getSenderID()) + "</SENDER_ID>");
			}
			if (taskfilter.getBeginStartDate() != null) {
				xml.append("<BEGIN_CREATE_DATE>" + df.format(taskfilter.getBeginStartDate()) + "</BEGIN_CREATE_DATE>");
			}
			if (taskfilter.getEndStartDate() != null) {
				xml.append("<END_CREATE_DATE>" + df.format(taskfilter.getEndStartDate()) + "</END_CREATE_DATE>");
			}
			if (taskfilter.getBeginEndDate() != null) {
				xml.append("<BEGIN_DUE_DATE>" + df.format(taskfilter.getBeginEndDate()) + "</BEGIN_DUE_DATE>");
			}
			if (taskfilter.getEndEndDate() != null) {
				xml.append("<END_DUE_DATE>" + df.format(taskfilter.getEndEndDate()) + "</END_DUE_DATE>");
			}
			// The five free string columns map to STR_SEARCH1 through STR_SEARCH5 and are sent
			// only when non-empty.
			if (taskfilter.getStrColumn1() != null && !"".equals(taskfilter.getStrColumn1())) {
				xml.append("<STR_SEARCH1>" + xmlValue(taskfilter.getStrColumn1()) + "</STR_SEARCH1>");
			}
			if (taskfilter.getStrColumn2() != null && !"".equals(taskfilter.getStrColumn2())) {
				xml.append("<STR_SEARCH2>" + xmlValue(taskfilter.getStrColumn2()) + "</STR_SEARCH2>");
			}
			if (taskfilter.getStrColumn3() != null && !"".equals(taskfilter.getStrColumn3())) {
				xml.append("<STR_SEARCH3>" + xmlValue(taskfilter.getStrColumn3()) + "</STR_SEARCH3>");
			}
			if (taskfilter.getStrColumn4() != null && !"".equals(taskfilter.getStrColumn4())) {
				xml.append("<STR_SEARCH4>" + xmlValue(taskfilter.getStrColumn4()) + "</STR_SEARCH4>");
			}
			if (taskfilter.getStrColumn5() != null && !"".equals(taskfilter.getStrColumn5())) {
				xml.append("<STR_SEARCH5>" + xmlValue(taskfilter.getStrColumn5()) + "</STR_SEARCH5>");
			}
			// Values inside the fragment were already quoted by xmlValue for replacement use, so
			// this single replaceAll restores them literally; dates and TASK_TYPE need no quoting.
			req = req.replaceAll("&&&XMLTaskFilter&&&", xml.toString());
			response = wsclient.sendRequest(req);
			Document document = DocumentHelper.parseText(response);
			// A reply without the getTaskStatisticsByXML element name counts as zero.
			if (!response.contains("getTaskStatisticsByXML")) {
				return 0;
			}
			// The count is the text of the inner getTaskStatisticsByXML element nested in the
			// outer one of the same name.
			return Integer.parseInt(document.selectSingleNode(".//*[local-name()='getTaskStatisticsByXML']/*[local-name()='getTaskStatisticsByXML']").getText());
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/**
	 * 分页查询
	 * @param taskfilter
	 * @param wsclient
	 * @return
	 * @throws WFException
	 */
	public static List<TaskInstance> getMyTasks(TaskFilter taskfilter, WsClient wsclient) throws WFException {
		// These checks run before any request: begin must be 0 or more and length 1 or more,
		// otherwise a WFException is thrown.
		if (taskfilter == null) {
			throw new WFException("taskfilter为空!");
		}
		if (taskfilter.getPageCondition() == null) {
			throw new WFException("PageCondition为空!");
		}
		if (taskfilter.getPageCondition().getBegin() < 0) {
			throw new WFException("PageCondition Begin值不能小于0!");
		}
		if (taskfilter.getPageCondition().getLength() <= 0) {
			throw new WFException("PageCondition Length值必须大于0!");
		}
		
		// A non-empty search map switches to the SQL path, which also honours the filter's sort
		// map; the XML path below sends no ordering.
		if (taskfilter.getSearchMap() != null && taskfilter.getSearchMap().size() != 0) {
			return getMyTasksBySql(taskfilter, StatusMapUtil.convertTaskType(taskfilter.getTaskType()), wsclient);
		}

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		String response = "";
		try {
			// send request
			String req = SOAP_GetMyTasksByXML;
			StringBuffer xml = new StringBuffer("");
			// Task type is optional here; when it is empty no TASK_TYPE element is sent and no
			// status narrowing is requested.
			if (taskfilter.getTaskType() != null && !"".equals(taskfilter.getTaskType())) {
				xml.append("<TASK_TYPE>" + StatusMapUtil.convertTaskType(taskfilter.getTaskType()) + "</TASK_TYPE>");
			}
			if (taskfilter.getProcessModelName() != null && !"".equals(taskfilter.getProcessModelName())) {
				xml.append("<PROCESS_MODEL_NAME>" + xmlValue(taskfilter.getProcessModelName()) + "</PROCESS_MODEL_NAME>");
			}
			if (taskfilter.getProcessModelID() != null && !"".equals(taskfilter.getProcessModelID())) {
				xml.append("<PROCESS_MODEL_ID>" + xmlValue(taskfilter.getProcessModelID()) + "</PROCESS_MODEL_ID>");
			}
			if (taskfilter.getAppID() != null && !"".equals(taskfilter.getAppID())) {
				xml.append("<APP_ID>" + xmlValue(taskfilter.getAppID()) + "</APP_ID>");
			}
			if (taskfilter.getTaskInstID() != null && !"".equals(taskfilter.getTaskInstID())) {
				xml.append("<TASK_INSTANCE_ID>" + xmlValue(taskfilter.getTaskInstID()) + "</TASK_INSTANCE_ID>");
			}
			if (taskfilter.getParentTaskInstID() != null && !"".equals(taskfilter.getParentTaskInstID())) {
				xml.append("<PARENT_TASK_INSTANCE_ID>" + xmlValue(taskfilter.getParentTaskInstID()) + "</PARENT_TASK_INSTANCE_ID>");
			}
			if (taskfilter.getProcessInstID() != null && !"".equals(taskfilter.getProcessInstID())) {
				xml.append("<PROCESS_INSTANCE_ID>" + xmlValue(taskfilter.getProcessInstID()) + "</PROCESS_INSTANCE_ID>");
			}
			if (taskfilter.getActivityDefId() != null && !"".equals(taskfilter.getActivityDefId())) {
				xml.append("<ACTIVITY_ID>" + xmlValue(taskfilter.getActivityDefId()) + "</ACTIVITY_ID>");
			}
			if (taskfilter.getActivityName() != null && !"".equals(taskfilter.getActivityName())) {
				xml.append("<ACTIVITY_INSTANCE_NAME>" + xmlValue(taskfilter.getActivityName()) + "</ACTIVITY_INSTANCE_NAME>");
			}
			if (taskfilter.getActivityID() != null && !"".equals(taskfilter.getActivityID())) {
				xml.append("<ACTIVITY_INSTANCE_ID>" + xmlValue(taskfilter.getActivityID()) + "</ACTIVITY_INSTANCE_ID>");
			}
			// jobTitle
			if (taskfilter.getJobTitle() != null && !"".equals(taskfilter.getJobTitle())) {
				xml.append("<BO_NAME>" + xmlValue(taskfilter.getJobTitle()) + "</BO_NAME>");
			}
			// jobID
			if (taskfilter.getJobID() != null && !"".equals(taskfilter.getJobID())) {
				xml.append("<BO_ID>" + xmlValue(taskfilter.getJobID()) + "</BO_ID>");
			}
			// sender ID
			if (taskfilter.getSenderID() != null && !"".equals(taskfilter.getSenderID())) {
				xml.append("<SENDER_ID>" + xmlValue(taskfilter.getSenderID()) + "</SENDER_ID>");
			}
			if (taskfilter.getBeginStartDate() != null) {
				xml.append("<BEGIN_CREATE_DATE>" + df.format(taskfilter.getBeginStartDate()) + "</BEGIN_CREATE_DATE>");
			}
			if (taskfilter.getEndStartDate() != null) {
				xml.append("<END_CREATE_DATE>" + df.format(taskfilter.getEndStartDate()) + "</END_CREATE_DATE>");
			}
			if (taskfilter.getBeginEndDate() != null) {
				xml.append("<BEGIN_DUE_DATE>" + df.format(taskfilter.getBeginEndDate()) + "</BEGIN_DUE_DATE>");
			}
			if (taskfilter.getEndEndDate() != null) {
				xml.append("<END_DUE_DATE>" + df.format(taskfilter.getEndEndDate()) + "</END_DUE_DATE>");
			}
			if (taskfilter.getStrColumn1() != null && !"".equals(taskfilter.getStrColumn1())) {
				xml.append("<STR_SEARCH1>" + xmlValue(taskfilter.getStrColumn1()) + "</STR_SEARCH1>");
			}
			if (taskfilter.getStrColumn2() != null && !"".equals(taskfilter.getStrColumn2())) {
				xml.append("<STR_SEARCH2>" + xmlValue(taskfilter.getStrColumn2()) + "</STR_SEARCH2>");
			}
			if (taskfilter.getStrColumn3() != null && !"".equals(taskfilter.getStrColumn3())) {
				xml.append("<STR_SEARCH3>" + xmlValue(taskfilter.getStrColumn3()) + "</STR_SEARCH3>");
			}
			if (taskfilter.getStrColumn4() != null && !"".equals(taskfilter.getStrColumn4())) {
				xml.append("<STR_SEARCH4>" + xmlValue(taskfilter.getStrColumn4()) + "</STR_SEARCH4>");
			}
			if (taskfilter.getStrColumn5() != null && !"".equals(taskfilter.getStrColumn5())) {
				xml.append("<STR_SEARCH5>" + xmlValue(taskfilter.getStrColumn5()) + "</STR_SEARCH5>");
			}
			// Page values fill the cursor attributes: begin 20 and length 10 give position="20"
			// numRows="10".
			req = req.replaceAll("&&&XMLTaskFilter&&&", xml.toString()).replaceAll("&&&POSITION&&&", String.valueOf(taskfilter.getPageCondition().getBegin())).replaceAll("&&&NUMROWS&&&", String.valueOf(taskfilter.getPageCondition().getLength()));
			response = wsclient.sendRequest(req);
			// parse XML response
			List<TaskInstance> list = new ArrayList<TaskInstance>();
			Document document = DocumentHelper.parseText(response);
			// Every UCLOUD_TASK_INSTANCE element in the reply becomes a TaskInstance, in reply
			// order; none gives an empty list.
			List<Node> nodelist = document.selectNodes(".//*[local-name()='UCLOUD_TASK_INSTANCE']");
			Iterator<Node> iterator = nodelist.iterator();
			while (iterator.hasNext()) {
				list.add(TaskUtil.convertTaskNodeToTaskInstance(iterator.next()));
			}

			return list;
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/**
	 * 根据已完成任务的ID获取下一步的待办
	 * 
	 * @param taskInstId
	 * @param wsclient
	 * 
	 * @return
	 * @throws WFException
	 */
	public static List<TaskInstance> getNextTaskInstByFinTaskInstID(String taskInstId, WsClient wsclient)
			throws WFException {
		String req = SOAP_getNextTaskInstByFinTaskInstID;
		// The finished task's id is escaped and quoted by xmlValue before substitution.
		req = req.replaceAll("&&&taskInstId&&&", xmlValue(taskInstId));
		try {
			String response = wsclient.sendRequest(req);
			List<TaskInstance> list = new ArrayList<TaskInstance>();
			Document document = DocumentHelper.parseText(response);
			// The reply may list several next tasks, one per UCLOUD_TASK_INSTANCE element; none
			// gives an empty list.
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

	private static Document getStartMsgXmlFromMap(Map<String, Object> hm) throws Exception {
		// A fresh template is taken on each call, so values from one message do not leak into the
		// next.
		Document start_msg = StartMsg.getStartMsgTemplate();
		Set set = hm.keySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			// Every map value is cast to String, so a non-String value fails with
			// ClassCastException.
			String value = (String) hm.get(key);
			// Null or empty values are skipped, leaving the template's default for that key.
			if (value != null && value.length() > 0) {
				StartMsg.setData(start_msg, key, value);
			}
		}
		return start_msg;
	}


	/**
	 * 获取任务详情
	 * 
	 * @param TaskInstID
	 * @param wsclient
	 * 
	 * @return
	 * @throws WFException
	 */
	public static TaskInstance getTaskInstanceObject(String TaskInstID, WsClient wsclient) throws WFException {
		String req = soap_getTaskObject;
		req = req.replaceAll("&&&TASK_INSTANCE_ID&&&", xmlValue(TaskInstID));
		String response = "";
		try {
			response = wsclient.sendRequest(req);
			// A reply without the text tuple is treated as task not found; that WFException is
			// caught below and wrapped again.
			if (!response.contains("tuple"))
				throw new WFException("Can't find task instance object by id: \"" + TaskInstID + "\".  ");
			Document document = DocumentHelper.parseText(response);
			// Only the first UCLOUD_TASK_INSTANCE element is converted.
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
			// Substitution sits inside the try, so a null id (which fails in xmlValue) also
			// surfaces as WFException.
			req = req.replaceAll("&&&ACTIVITY_INSTANCE_ID&&&", xmlValue(activityInstID));
			String response = wsclient.sendRequest(req);
			List<TaskInstance> list = new ArrayList<TaskInstance>();
			Document document = DocumentHelper.parseText(response);
			// Each task created for the activity instance becomes one list entry; none gives an
			// empty list.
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

	/**
	 * 修改任务的过期时间
	 * 
	 * @param taskInstID
	 * @param dueDate
	 * @param wsclient
	 * 
	 * @throws WFException
	 */
	public static void ResetTaskTimeOut(String taskInstID, Date dueDate, WsClient wsclient) throws WFException {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		// The new due date is sent in GMT with the same T-style format used by the other XML
		// requests.
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		String req = SOAP_ResetTaskTimeOut;
		try {
			// A null dueDate makes df.format fail, and that failure is wrapped as WFException
			// before any request is sent.
			req = req.replaceAll("&&&TASKINSTID&&&", xmlValue(taskInstID)).replaceAll("&&&ENDDATE&&&",
					df.format(dueDate));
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
		// Mirrors claimTask; only the task instance id is substituted, after escaping and quoting
		// by xmlValue.
		req = req.replaceAll("&&&TASKINSTID&&&", xmlValue(taskInstID));
		try {
			wsclient.sendRequest(req);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

}
