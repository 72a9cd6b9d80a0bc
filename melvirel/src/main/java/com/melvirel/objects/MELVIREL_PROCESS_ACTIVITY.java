/*
 * Reads and changes the activity instances of workflow process instances by sending SOAP requests
 * through the supplied WsClient and parsing the replies with dom4j. Most methods fill an envelope
 * template by replacing &&&NAME&&& placeholders with escaped values. A value that sits inside a
 * SQL literal has its quotes doubled first, and then every value is XML-escaped. Replies are
 * searched with XPath on local names, so namespace prefixes do not matter. Query rows become
 * ActivityInstance or ActivityDef objects, and per-activity settings become nested maps keyed by
 * activity id. backActivity chains the most calls: it looks up the target, suspends, resets,
 * rewrites the message map and resumes in a finally block.
 */
package com.melvirel.objects;

import com.melvirel.exception.ExceptionUtil;
import com.melvirel.util.DateUtil;
import com.melvirel.util.MsgUtil;
import com.melvirel.util.StatusMapUtil;
import com.melvirel.webservice.WsClient;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.objects.ActivityDef;
import com.unicom.ucloud.workflow.objects.ActivityInstance;
import com.unicom.ucloud.workflow.objects.Participant;
import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds only static helpers and constant templates, with no per-instance state. Each call stands
 * alone, and failures inside the request and parse steps are rethrown as WFException whose message
 * is the stack trace text.
 */
public class MELVIREL_PROCESS_ACTIVITY {
	/**
	 * The placeholder takes a process instance id, not an activity instance id, so callers must
	 * resolve that id first.
	 */
	private static final String soap_suspendActivityInstance = //
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<SuspendProcess xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">"
					+ "<receiver>&&&ProcessInstID&&&</receiver>"
					+ "<batch>true</batch>" + "</SuspendProcess>" + "</SOAP:Body></SOAP:Envelope>";
	/**
	 * The placeholder sits inside a quoted SQL literal, so its value needs quote doubling before
	 * XML escaping. Only START, TASK, INFO, WEBSERVICE, PROCESS and END PROCESS rows come back,
	 * newest START_TIME first. strToActivityInstanceList relies on that order for REPLACED end
	 * times.
	 */
	private static final String SOAP_GETACTIVITYINSTANCES = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
			+ "<QueryAdminData xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">"
			+ "<dataset><constructor language=\"DBSQL\">"
			+ "<query>SELECT INSTANCE_ID,ACTIVITY_ID,ITERATION_COUNT,REPLACED,ACTIVITY_NAME,"
			+ "ACTIVITY_TYPE,STATUS,START_TIME,END_TIME,MESSAGE_ID FROM PROCESS_ACTIVITY "
			+ "WHERE instance_id='&&&PROCESSINSTID&&&' AND ACTIVITY_TYPE IN ('START','TASK','INFO','WEBSERVICE','PROCESS','END PROCESS') ORDER BY START_TIME DESC"
			+ "</query>"
			+ "</constructor>" + "</dataset>" + "</QueryAdminData>" + "</SOAP:Body></SOAP:Envelope>";

	/**
	 * Resume counterpart of the suspend template, filled the same way with a process instance id.
	 */
	private static final String soap_resumeActivityInstance = //
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<ResumeProcess xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">"
					+ "<receiver>&&&ProcessInstID&&&</receiver>"
					+ "<batch>true</batch>" + "</ResumeProcess>" + "</SOAP:Body></SOAP:Envelope>";
	/**
	 * Three placeholders: the process instance id, the activity definition id as element text, and
	 * the iteration count as an attribute value. includeCurrentActivity is fixed to true.
	 */
	private static final String soap_backActivity = //
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<ResetProcessInstance xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">"
					+ "<instanceID>&&&ProcessInstID&&&</instanceID>"
					+ "<activityID iterationcount=\"&&&iteration_count&&&\" includeCurrentActivity=\"true\">"
					+ "&&&ActivityID&&&</activityID>"
					+ "</ResetProcessInstance>" + "</SOAP:Body></SOAP:Envelope>";
	/**
	 * Generic query template. The whole SQL statement goes into the placeholder and must be
	 * XML-escaped as one string, because a < or & in the statement would otherwise break the
	 * envelope.
	 */
	private static final String soap_getProcessActivity = //
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<QueryAdminData xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">"
					+ "<dataset><constructor language=\"DBSQL\">"
					+ "<query>&&&SQL&&&</query>"
					+ "</constructor></dataset></QueryAdminData>"
					+ "</SOAP:Body></SOAP:Envelope>";

	/**
	 * Reads INSTANCE_ID and MESSAGE_MAP of the process instance whose id matches, with a cursor of
	 * 50 rows.
	 */
	private static final String soap_getMsgMap = //
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<GetProcessInstances xmlns=\"http://schemas.melvirel.com/pim/queryinstancedata/1.0\">"
					+ "<Query xmlns=\"http://schemas.melvirel.com/cql/1.0\">"
					+ "<Select><QueryableObject>PROCESS_INSTANCE</QueryableObject>"
					+ "<Field>INSTANCE_ID</Field>"
					+ "<Field>MESSAGE_MAP</Field>"
					+ "</Select><Filters>"
					+ "<EQ field=\"INSTANCE_ID\"><Value>&&&INSTANCE_ID&&&</Value></EQ>"
					+ "</Filters><Cursor numRows=\"50\"/></Query>"
					+ "</GetProcessInstances>" + "</SOAP:Body></SOAP:Envelope>";

	/**
	 * Asks for the task instances of one activity instance; backActivity reads TASK_OWNER and
	 * forminputdata elements from its reply.
	 */
	private static final String soap_GetTaskInstByActivityInst = //
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<GetTaskInstByActivityInst xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<ACTIVITY_INSTANCE_ID>&&&ACTIVITY_INSTANCE_ID&&&</ACTIVITY_INSTANCE_ID>"
					+ "</GetTaskInstByActivityInst>" + "</SOAP:Body></SOAP:Envelope>";

	/**
	 * Carries only the receiver. backActivity parses it and appends the edited message map under
	 * UpdateMessageMap before sending.
	 */
	private static final String soap_updateMsgMap = //
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<UpdateMessageMap xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">"
					+ "<receiver>&&&INSTANCE_ID&&&</receiver>"
					+ "</UpdateMessageMap>" + "</SOAP:Body></SOAP:Envelope>";

	/**
	 * Keyed by process instance id; the reply lists Activity elements with per-activity assignment
	 * data.
	 */
	private static final String soap_GetActivityStaticAssignment = //
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<GetActivityStaticAssignment xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<PROCESS_INSTANCE_ID>&&&PROCESS_INSTANCE_ID&&&</PROCESS_INSTANCE_ID>"
					+ "</GetActivityStaticAssignment>" + "</SOAP:Body></SOAP:Envelope>";

	/**
	 * Keyed by process model id; the reply lists the extended attributes of the model's
	 * activities.
	 */
	private static final String soap_GetProcessModelActivityExtendAttributes = //
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<GetProcessModelActivityExtendAttributes xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<PROCESS_MODEL_ID>&&&PROCESS_MODEL_ID&&&</PROCESS_MODEL_ID>"
					+ "</GetProcessModelActivityExtendAttributes>"
					+ "</SOAP:Body></SOAP:Envelope>";

	/**
	 * Assigns participants to one activity of one process instance. USER, ROLE and ORG each
	 * receive a semicolon-joined id list, which is empty when there are none.
	 */
	private static final String soap_AppointActivityParticipant = //
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
					+ "<AppointActivityParticipant xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<PROCESS_INSTANCE_ID>&&&PROCESS_INSTANCE_ID&&&</PROCESS_INSTANCE_ID>"
					+ "<ACTIVITY_ID>&&&ACTIVITY_ID&&&</ACTIVITY_ID>"
					+ "<USER>&&&USER&&&</USER>"
					+ "<ROLE>&&&ROLE&&&</ROLE>"
					+ "<ORG>&&&ORG&&&</ORG>"
					+ "</AppointActivityParticipant>" + "</SOAP:Body></SOAP:Envelope>";

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSqlValue(String value) {
		// Doubling keeps the value inside its quoted literal: O'Neil becomes O''Neil. Null passes
		// through as null, which string concatenation then writes as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 转义XML文本和属性值中的特殊字符
	 */
	private static String escapeXmlValue(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand must be replaced first. If it came later, the &lt; produced for "a<b"
		// would turn into &amp;lt;. Apostrophes are left unchanged here.
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * 根据流程实例ID和活动定义ID获取活动实例
	 * 
	 * @param processInstID
	 * @param activityDefID
	 * @param wsclient
	 * @return
	 */
	public static ActivityInstance findActivityInstByActivityDefID(
			String processInstID, String activityDefID, WsClient wsclient)
			throws WFException {
		// Only a row whose STATUS is WAITING can match; rows in any other state never do. The ids
		// are SQL-escaped inside the statement, and the statement as a whole is XML-escaped next.
		String sql = "SELECT INSTANCE_ID,ACTIVITY_ID,ITERATION_COUNT,REPLACED,ACTIVITY_NAME,ACTIVITY_TYPE,STATUS,START_TIME,"
				+ "END_TIME,MESSAGE_ID FROM PROCESS_ACTIVITY WHERE INSTANCE_ID='"
				+ escapeSqlValue(processInstID)
				+ "'"
				+ " AND ACTIVITY_ID='"
				+ escapeSqlValue(activityDefID) + "' AND STATUS = 'WAITING'";
		String req = soap_getProcessActivity;
		req = req.replace("&&&SQL&&&", escapeXmlValue(sql));
		String response;
		List<ActivityInstance> list = null;
		try {
			response = wsclient.sendRequest(req);
			// No property filter is passed, so every matching row is converted. The conversion
			// also fetches the instance's static assignments, so the call makes two requests
			// whenever at least one row comes back.
			list = strToActivityInstanceList(response, null, wsclient);
		} catch (Exception e) {
			// Any failure, including a parse error of the reply, is rethrown as WFException
			// carrying the stack trace text.
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
		// Only the first converted row is returned. The statement has no ORDER BY, so with several
		// WAITING rows the choice follows the reply order.
		if (null != list && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * 获取流程实例对应的活动实例列表
	 * 
	 * @param processInstID
	 * @param activity_properties_map
	 * @param wsclient
	 * @return
	 */
	public static List<ActivityInstance> getActivityInstances(
			String processInstID, Map<String, String> activity_properties_map,
			WsClient wsclient) throws WFException {
		String req = SOAP_GETACTIVITYINSTANCES;
		// Quotes are doubled first and XML characters encoded second, because the id lands in a
		// SQL literal that itself sits in XML. A null id makes replace throw NullPointerException
		// here, outside the try, so it is not wrapped.
		req = req.replace("&&&PROCESSINSTID&&&", escapeXmlValue(escapeSqlValue(processInstID)));
		String response;
		List<ActivityInstance> list = null;
		try {
			response = wsclient.sendRequest(req);
			// activity_properties_map keeps only rows whose activity's static assignment values
			// match every entry; a null or empty map keeps all rows.
			list = strToActivityInstanceList(response, activity_properties_map,
					wsclient);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
		return list;
	}

	/**
	 * 暂停活动实例
	 * 
	 * @param activityInstID
	 *            String
	 * @param wsclient
	 */
	public static void suspendActivityInstance(String activityInstID,
			WsClient wsclient) throws WFException {

		// The activity instance id is matched against MESSAGE_ID only to learn which process
		// instance owns it.
		String sql = "SELECT P.INSTANCE_ID,P.ACTIVITY_ID FROM PROCESS_ACTIVITY P WHERE MESSAGE_ID='"
				+ escapeSqlValue(activityInstID) + "'";
		String sql_req = soap_getProcessActivity;
		String instanceId = "";
		sql_req = sql_req.replace("&&&SQL&&&", escapeXmlValue(sql));
		try {
			String response = wsclient.sendRequest(sql_req);
			Document d = DocumentHelper.parseText(response);
			// The first INSTANCE_ID in the reply is used. With no matching row, selectSingleNode
			// returns null and getText throws, which reaches the caller as WFException.
			instanceId = d.selectSingleNode(
					".//*[local-name()='INSTANCE_ID']").getText();
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}

		String req = soap_suspendActivityInstance;

		// The request names the process instance found above, not the activity instance passed in.
		req = req.replace("&&&ProcessInstID&&&", escapeXmlValue(instanceId));
		try {
			wsclient.sendRequest(req);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/**
	 * 恢复活动实例
	 * 
	 * @param activityInstID
	 *            String
	 * @param wsclient
	 */
	public static void resumeActivityInstance(String activityInstID,
			WsClient wsclient) throws WFException {

		// Same lookup as suspendActivityInstance: the MESSAGE_ID row yields the owning process
		// instance, which then receives ResumeProcess.
		String sql = "SELECT P.INSTANCE_ID,P.ACTIVITY_ID FROM PROCESS_ACTIVITY P WHERE MESSAGE_ID='"
				+ escapeSqlValue(activityInstID) + "'";
		String sql_req = soap_getProcessActivity;
		String instanceId = "";
		sql_req = sql_req.replace("&&&SQL&&&", escapeXmlValue(sql));
		try {
			String response = wsclient.sendRequest(sql_req);
			Document d = DocumentHelper.parseText(response);
			// No matching row makes getText throw on a null node, surfacing as WFException.
			instanceId = d.selectSingleNode(
					".//*[local-name()='INSTANCE_ID']").getText();
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}

		String req = soap_resumeActivityInstance;

		req = req.replace("&&&ProcessInstID&&&", escapeXmlValue(instanceId));
		try {
			wsclient.sendRequest(req);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/**
	 * 退回到之前的活动
	 * 
	 * @param current_activity_instance_id
	 *            String
	 * @param target_activity_instance_id
	 *            String
	 * @param wsclient
	 * @throws WFException
	 */
	public static void backActivity(String current_activity_instance_id,
			String target_activity_instance_id, WsClient wsclient)
			throws WFException {
		// The target is found by its MESSAGE_ID, and its STATUS, ids, iteration count and message
		// id are read from the first row of the reply.
		String sql = "SELECT P.INSTANCE_ID,P.ACTIVITY_ID,P.ITERATION_COUNT,P.STATUS,P.MESSAGE_ID FROM PROCESS_ACTIVITY P WHERE MESSAGE_ID='"
				+ escapeSqlValue(target_activity_instance_id) + "'";
		String sql_req = soap_getProcessActivity;
		String instanceId = "";
		String activityId = "";
		String iteration_count = "";
		String message_id = "";
		sql_req = sql_req.replace("&&&SQL&&&", escapeXmlValue(sql));
		try {
			String response = wsclient.sendRequest(sql_req);
			Document d = DocumentHelper.parseText(response);
			// Only a COMPLETE target is accepted. The WFException thrown here is caught by the
			// outer catch and wrapped a second time.
			if (!d.selectSingleNode(".//*[local-name()='STATUS']").getText()
					.equals("COMPLETE")) {
				throw new WFException(
						"can not back to the target activity as it's not complete. ");
			}
			instanceId = d.selectSingleNode(
					".//*[local-name()='INSTANCE_ID']").getText();
			activityId = d.selectSingleNode(".//*[local-name()='ACTIVITY_ID']")
					.getText();
			iteration_count = d.selectSingleNode(
					".//*[local-name()='ITERATION_COUNT']").getText();
			message_id = d.selectSingleNode(".//*[local-name()='MESSAGE_ID']")
					.getText();

			// 获取该活动最近一次的实例信息
			String sql1 = "SELECT INSTANCE_ID, ACTIVITY_ID, ITERATION_COUNT, MESSAGE_ID "
					+ "FROM PROCESS_ACTIVITY WHERE INSTANCE_ID='"
					+ escapeSqlValue(instanceId)
					+ "' AND ACTIVITY_ID='"
					+ escapeSqlValue(activityId)
					+ "' ORDER BY START_TIME DESC LIMIT 1";
			// This query picks the newest row of the same activity in the same instance, and its
			// values overwrite those read from the target row. For example, a target at iteration
			// 1 whose activity later ran again at iteration 2 is reset using iteration 2 and that
			// later run's message id.
			String sql1_req = soap_getProcessActivity;
			sql1_req = sql1_req.replace("&&&SQL&&&", escapeXmlValue(sql1));
			response = wsclient.sendRequest(sql1_req);
			d = DocumentHelper.parseText(response);
			instanceId = d.selectSingleNode(
					".//*[local-name()='INSTANCE_ID']").getText();
			activityId = d.selectSingleNode(".//*[local-name()='ACTIVITY_ID']")
					.getText();
			iteration_count = d.selectSingleNode(
					".//*[local-name()='ITERATION_COUNT']").getText();
			message_id = d.selectSingleNode(".//*[local-name()='MESSAGE_ID']")
					.getText();

			// The suspend call sits outside the inner try, so if it fails no resume is attempted.
			// Once it succeeds, the finally block always resumes with the same message_id.
			suspendActivityInstance(message_id, wsclient);
			// 退回过程中出错也要恢复流程实例
			try {
				String req = soap_backActivity;
				req = req.replace("&&&ProcessInstID&&&", escapeXmlValue(instanceId))
						.replace("&&&ActivityID&&&", escapeXmlValue(activityId))
						.replace("&&&iteration_count&&&", escapeXmlValue(iteration_count));
				// The reset uses the newest iteration count read above and includes the current
				// activity.
				wsclient.sendRequest(req);
				// 修改流程实例的MessageMap
				req = soap_getMsgMap;
				req = req.replace("&&&INSTANCE_ID&&&", escapeXmlValue(instanceId));
				response = wsclient.sendRequest(req);
				d = DocumentHelper.parseText(response);
				// This is the instance's current message map. It is edited in place below and
				// later sent back whole.
				Element msgElement = ((Element) d.selectSingleNode(".//*[local-name()='messagemap']"));

				// 获取目标活动的参与者
				req = soap_GetTaskInstByActivityInst;
				req = req.replace("&&&ACTIVITY_INSTANCE_ID&&&",
						escapeXmlValue(target_activity_instance_id));
				response = wsclient.sendRequest(req);
				d = DocumentHelper.parseText(response);
				// Owners are joined with semicolons in reply order: owners u1 and u2 give "u1;u2",
				// and no owners give an empty string.
				List<Node> taskOwners = d
						.selectNodes(".//*[local-name()='TASK_OWNER']");
				String toUser = "";
				for (int i = 0; i < taskOwners.size(); i++) {
					toUser += (toUser.length() <= 0) ? taskOwners.get(i)
							.getText() : (";" + taskOwners.get(i).getText());
				}

				// The first forminputdata of the target task reply is the data to restore, and a
				// reply without one throws on get(0). Its ACTIVITY_PROPERTIES and StartMsg
				// children must exist, since they are dereferenced without null checks.
				Element originalInputDataElement = (Element) (d
						.selectNodes(".//*[local-name()='forminputdata']"))
						.get(0);
				Element originalactivityElement = (Element) originalInputDataElement
						.selectSingleNode(".//*[local-name()='ACTIVITY_PROPERTIES']");
				Element originaltoUserElement = (Element) originalactivityElement
						.selectSingleNode(".//*[local-name()='TO_USER']");
				// TO_USER is overwritten when present and created otherwise, so both
				// ACTIVITY_PROPERTIES and StartMsg end up naming the target's owners.
				if (originaltoUserElement != null) {
					originaltoUserElement.setText(toUser);
				} else {
					originalactivityElement.addElement("TO_USER").setText(
							toUser);
				}
				Element originalStartElement = (Element) originalInputDataElement
						.selectSingleNode(".//*[local-name()='StartMsg']");
				Element originalStartToUserElement = (Element) originalStartElement
						.selectSingleNode(".//*[local-name()='TO_USER']");
				if (originalStartToUserElement != null) {
					originalStartToUserElement.setText(toUser);
				} else {
					originalStartElement.addElement("TO_USER").setText(toUser);
				}

				// 获取目标活动的条件消息
				Element originalConditionElement = (Element) originalInputDataElement
						.selectSingleNode(".//*[local-name()='ConditionMsg']");
				// The current forminputdata is replaced by a clone of the restored one. Cloning
				// gives a detached copy, since dom4j will not add an element that still has a
				// parent in the task reply document. add appends, so the new element goes to the
				// end of its parent's children.
				Element currentInputDataElement = ((Element) msgElement
						.selectSingleNode(".//*[local-name()='forminputdata']"));
				Element currentModel_IP = currentInputDataElement.getParent();
				currentModel_IP.remove(currentInputDataElement);
				currentModel_IP.add((Element) originalInputDataElement.clone());
				// StartMsg is searched only below a Start element, and the current map must
				// contain one, because getParent is called on it directly.
				Element currentStartElement = ((Element) msgElement
						.selectSingleNode(".//*[local-name()='Start']//*[local-name()='StartMsg']"));
				Element currentStartMsg = currentStartElement.getParent();
				currentStartMsg.remove(currentStartElement);
				currentStartMsg.add((Element) originalStartElement.clone());
				Element currentConditionMsgElement = ((Element) msgElement
						.selectSingleNode(".//*[local-name()='Condition']//*[local-name()='ConditionMsg']"));
				// The condition message is swapped only when both the current map and the restored
				// data carry one; otherwise the current ConditionMsg stays as it is.
				if (currentConditionMsgElement != null && originalConditionElement != null) {
					Element currentConditionMsg = currentConditionMsgElement
							.getParent();
					currentConditionMsg.remove(currentConditionMsgElement);
					currentConditionMsg.add((Element) originalConditionElement
							.clone());
				}

				req = soap_updateMsgMap;
				req = req.replace("&&&INSTANCE_ID&&&", escapeXmlValue(instanceId));
				// The template is parsed rather than filled by replace, so the edited message map
				// can be added as a real element and then serialized with asXML.
				d = DocumentHelper.parseText(req);
				((Element) d.selectSingleNode(".//*[local-name()='UpdateMessageMap']"))
						.add((Element) msgElement.clone());
				req = d.asXML();
				wsclient.sendRequest(req);
			} finally {
				// Resuming with the same message_id targets the same process instance that was
				// suspended.
				resumeActivityInstance(message_id, wsclient);
			}
		} catch (Exception e) {
			// Errors from every step, including the resume in the finally block, reach the caller
			// as WFException.
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/**
	 * 将查询结果展开为ActivityInstance列表
	 * 
	 * @param response
	 * @return
	 * @throws Exception
	 */
	private static List<ActivityInstance> strToActivityInstanceList(
			String response, Map<String, String> activity_properties_map,
			WsClient wsclient) throws Exception {
		// Assignment data for the process instance, keyed by activity id and then by child element
		// name. It is loaded from the first row and fetched again on later rows while it stays
		// null or empty. convertAttributeToHashMap returns null when the reply holds no Activity
		// element.
		HashMap<String, HashMap> ActivityAssignments = new HashMap<String, HashMap>();
		Document d = DocumentHelper.parseText(response);
		List<ActivityInstance> result = new ArrayList<ActivityInstance>();
		List<Node> list = d.selectNodes(".//*[local-name()='PROCESS_ACTIVITY']");
		ActivityInstance ai = null;
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			if ((null == ActivityAssignments)
					|| (0 == ActivityAssignments.size())) {
				// The current row's instance id is used, which works because every listing query
				// here restricts rows to one instance.
				ActivityAssignments = GetActivityStaticAssignment(MsgUtil
						.getTextFromElement(e, ".//*[local-name()='INSTANCE_ID']"), wsclient);
			}
			// 过滤活动属性，如果map为空则直接跳过，否则获取属性进行过滤
			boolean has_activity_properties = true;
			if ((null != activity_properties_map)
					&& (!activity_properties_map.isEmpty())) {
				// Each required key must match exactly. With the map {ROLE: r1}, a row whose
				// activity has ROLE r2 or no ROLE is dropped. The row's ACTIVITY_ID needs an entry
				// in the assignment map, since it is dereferenced without a check.
				String activity_def_id = MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_ID']");
				Iterator<String> activity_properties_iter = activity_properties_map
						.keySet().iterator();
				while (activity_properties_iter.hasNext()) {
					String map_key = activity_properties_iter.next();
					String map_value = activity_properties_map.get(map_key);
					String activity_propertie_value = (String) ActivityAssignments
							.get(activity_def_id).get(map_key);
					if (!map_value.equals(activity_propertie_value)) {
						has_activity_properties = false;
						break;
					}
				}
				if (!has_activity_properties) {
					continue;
				}
			}
			// 部分字段采用已有字段进行替代
			ai = new ActivityInstance();
			// ActivityInstID and MessageID both come from MESSAGE_ID. The activity name also
			// serves as the description, and START_TIME fills both create and start time.
			ai.setActivityInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='MESSAGE_ID']"));
			ai.setProcessInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='INSTANCE_ID']"));
			ai.setActivityInstName(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_NAME']"));
			ai.setActivityInstDesc(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_NAME']"));
			ai.setActivityType(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_TYPE']"));
			ai.setCurrentState(StatusMapUtil.convertActivityStatus(MsgUtil.getTextFromElement(e, ".//*[local-name()='STATUS']")));

			ai.setCreateTime(DateUtil.millisToDate(MsgUtil.getTextFromElement(e, ".//*[local-name()='START_TIME']")));
			ai.setStartTime(DateUtil.millisToDate(MsgUtil.getTextFromElement(e, ".//*[local-name()='START_TIME']")));
			// The end time is set here only when the mapped state equals the mapped COMPLETE
			// state.
			if (ai.getCurrentState().equals(
					StatusMapUtil.convertActivityStatus("COMPLETE"))) {
				ai.setEndTime(DateUtil.millisToDate(MsgUtil.getTextFromElement(e, ".//*[local-name()='END_TIME']")));
			}
			// A REPLACED row ends when the row before it in the list started. Under the
			// newest-first order of the listing query, that is the next later activity. For
			// example, rows B (start 200) then A (REPLACED, start 100) give A an end time of 200.
			// The first row cannot use this rule.
			if ((MsgUtil.getTextFromElement(e, ".//*[local-name()='STATUS']").equals("REPLACED"))
					&& i > 0 && (list.get(i - 1) != null)) {
				ai.setEndTime(DateUtil.millisToDate(MsgUtil.getTextFromElement((Element) list
						.get(i - 1), ".//*[local-name()='START_TIME']")));
			}
			// SKIPPED rows are dropped here, after the object was built, so they never reach the
			// result.
			if (MsgUtil.getTextFromElement(e, ".//*[local-name()='STATUS']").equals("SKIPPED")) {
				continue;
			}
			List<String> sub_process_instance_id_list = new ArrayList<String>();
			// The list always holds exactly one entry: the MESSAGE_ID for a PROCESS activity,
			// otherwise an empty string.
			sub_process_instance_id_list
					.add(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_TYPE']").equals("PROCESS") 
							? MsgUtil.getTextFromElement(e, ".//*[local-name()='MESSAGE_ID']")
							: "");
			ai.setSubProcessID(sub_process_instance_id_list);
			ai.setActivityDefID(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_ID']"));
			// 获取ACTIVITYROLE信息
			if ((String) ActivityAssignments.get(ai.getActivityDefID()).get(
					"ROLE") != null) {
				ai.setAbsroleId((String) ActivityAssignments.get(
						ai.getActivityDefID()).get("ROLE"));
			}
			// 获取ACTIVITYROLE信息
			if ((String) ActivityAssignments.get(ai.getActivityDefID()).get(
					"ACTIVITY_ROLE_NAME") != null) {
				ai.setActivityRolename((String) ActivityAssignments.get(
						ai.getActivityDefID()).get("ACTIVITY_ROLE_NAME"));
			}

			// 添加可回退标识
			String replaced = MsgUtil.getTextFromElement(e, ".//*[local-name()='REPLACED']");
			// Any REPLACED value other than "0", including null, gives the flag "1"; for example,
			// "2" gives "1".
			if (!"0".equals(replaced)) {
				ai.setRollbackFlag("1");
			} else {
				ai.setRollbackFlag("0");
			}
			// 添加活动实例的MESSAGE_ID
			ai.setMessageID(MsgUtil.getTextFromElement(e, ".//*[local-name()='MESSAGE_ID']"));

			result.add(ai);
		}
		return result;

	}

	/**
	 * 根据流程模板ID获取活动列表
	 * 
	 * @param processModelID
	 *            String，流程模板ID
	 * @param wsclient
	 * @return List<ActivityDef>
	 * @throws WFException
	 */
	public static List<ActivityDef> getActivitDefLists(String processModelID,
			WsClient wsclient) throws WFException {
		// Activities come from the ACTIVE model whose MODEL_NAME equals processModelID, at that
		// model's current revision. The listed types, such as FAULT, SWITCH and UNTIL, are left
		// out.
		String sql = "SELECT BMA.ACTIVITY_ID, BMA.ACTIVITY_NAME FROM BPM_MODEL BM, BPM_MODEL_ACTIVITY BMA WHERE BM.MODEL_NAME = '"
				+ escapeSqlValue(processModelID)
				+ "' AND BM.MODEL_ID=BMA.MODEL_ID AND BM.CURRENT_REVISION=BMA.MODEL_REVISION_ID "
				+ "AND BM.STATUS = 'ACTIVE' AND BMA.ACTIVITY_TYPE NOT IN "
				+ "('FAULT', 'EMPTY', 'ALL', 'SWITCH', 'AUDIT', 'SEND_MESSAGE', "
				+ "'Receive Event', 'UNTIL', 'CONTEXT')";
		String request = soap_getProcessActivity;
		request = request.replace("&&&SQL&&&", escapeXmlValue(sql));
		String response;
		List<ActivityDef> list = new ArrayList<ActivityDef>();
		try {
			response = wsclient.sendRequest(request);
			Document document = DocumentHelper.parseText(response);
			List<Node> nodelist = document
					.selectNodes(".//*[local-name()='tuple']");
			for (Iterator<Node> iterator = nodelist.iterator(); iterator
					.hasNext();) {
				ActivityDef ad = new ActivityDef();
				Node node = iterator.next();
				ad.setActivityID((node
						.selectSingleNode(".//*[local-name()='ACTIVITY_ID']"))
						.getText());
				ad.setActivityName((node
						.selectSingleNode(".//*[local-name()='ACTIVITY_NAME']"))
						.getText());
				list.add(ad);
			}
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
		return list;
	}

	/**
	 * 获取可能到达的活动
	 * 
	 * @param activityInstID
	 * @param wsclient
	 * @return
	 * @throws WFException
	 */
	public static List<ActivityDef> getNextActivitiesMaybeArrived(
			String activityInstID, WsClient wsclient) throws WFException {
			List<ActivityDef> list = new ArrayList<ActivityDef>();
			try {
				TaskInstance ti = null;
				// Among the activity instance's tasks, the first whose first participant has the
				// client's user id is taken. A task with no participants throws on get(0).
				List<TaskInstance> lti = MELVIREL_TASK_INSTANCE
						.GetTaskInstByActivityInst(activityInstID, wsclient);
				for (int i = 0; i < lti.size(); i++) {
					if (((Participant) lti.get(i).getParticipants().get(0)).getParticipantID()
							.equals(wsclient.getUser())) {
						ti = lti.get(i);
						break;
					}
				}
				if (ti == null) {
					// This exception is caught below and rewrapped, so callers see it nested
					// inside another WFException.
					throw new WFException("can not find any information by activity instance id: \"" + activityInstID + "\". ");
				}
				
				String process_instance_id = ti.getProcessInstID();
				// Names come from the process instance's static assignment data, not from the
				// model tables used by queryNextActivities.
				List<ActivityDef> all_steps = getActivityDefListByProcessInst(process_instance_id, wsclient);
				
				String task_data = MELVIREL_TASK_INSTANCE
						.getActivityExtendAttributes(ti.getTaskInstID(), wsclient);
				Document d = DocumentHelper.parseText(task_data);
				// POSSIBLE_NEXT_STEP_ID is read from the ACTIVITY_PROPERTIES of the chosen task's
				// extended attributes.
				String step_list = MsgUtil.getTextFromElement((Element) d.selectSingleNode(".//*[local-name()='ACTIVITY_PROPERTIES']"), 
						".//*[local-name()='POSSIBLE_NEXT_STEP_ID']");
				if ((step_list != null) && (step_list.length() > 0)) {
					// Results keep the order of the semicolon list, and unknown ids are dropped:
					// "A2;A9;A3" with no A9 defined gives A2 then A3. The break adds at most one
					// entry per listed id.
					String[] steps = step_list.split(";");
					for (int i = 0; i < steps.length; i++) {
						String step_id = steps[i];
						for (int j = 0; j < all_steps.size(); j++) {
							if (all_steps.get(j).getActivityID().equals(step_id)) {
								ActivityDef ad = new ActivityDef();
								ad.setActivityID(step_id);
								ad.setActivityName(all_steps.get(j).getActivityName());
								list.add(ad);
								break;
							}
						}
					}
				} else {
					// An absent or empty step list returns null rather than an empty list.
					return null;
				}
			} catch (Exception e) {
				throw new WFException(ExceptionUtil.getStackTrace(e), e);
			}
			return list;
	}

	/**
	 * 查询可操作的后继活动
	 * 
	 * @param process_model_id
	 * @param activityDefID
	 * @param wsclient
	 * @return
	 * @throws WFException
	 */
	public static List<ActivityDef> queryNextActivities(String process_model_id,
			String activityDefID, WsClient wsclient) throws WFException {
		List<ActivityDef> list = new ArrayList<ActivityDef>();
		try {
			// Only this activity's own XML fragment is fetched, so the POSSIBLE_NEXT_STEP_ID
			// search below stays inside this activity.
			String activity_configuration_string = getActivityExtendAttributes(process_model_id, activityDefID, wsclient);
			if (activity_configuration_string != null
					&& activity_configuration_string.length() > 0) {
				Document document = DocumentHelper
						.parseText(activity_configuration_string);
				if (document.selectSingleNode(".//*[local-name()='POSSIBLE_NEXT_STEP_ID']") == null) {
					// An activity without POSSIBLE_NEXT_STEP_ID yields an empty list, while an
					// activity not found at all throws below.
					return list;
				}
				String step_list = document.selectSingleNode(".//*[local-name()='POSSIBLE_NEXT_STEP_ID']").getText();
				// 获取后续活动列表，并与初始活动列表匹配，获取后续活动的ID和NAME
				List<ActivityDef> all_steps = getActivitDefLists(process_model_id, wsclient);
				String[] steps = step_list.split(";");
				// There is no break in the inner loop, so an id listed twice, or defined twice,
				// adds one entry per match.
				for (int i = 0; i < steps.length; i++) {
					String step_id = steps[i];
					for (int j = 0; j < all_steps.size(); j++) {
						if (all_steps.get(j).getActivityID().equals(step_id)) {
							ActivityDef ad = new ActivityDef();
							ad.setActivityID(step_id);
							ad.setActivityName(all_steps.get(j)
									.getActivityName());
							list.add(ad);
						}
					}
				}
			} else {
				// Caught by the catch below and wrapped again in another WFException.
				throw new WFException("can't find activity \"" + activityDefID
						+ "\" in the process model \"" + process_model_id
						+ "\"..");
			}

		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
		return list;
	}
	
	/**
	 * 根据ProcessInstID获取流程模板对应的活动定义列表
	 * @param process_instance_id
	 * @param wsclient
	 * @return
	 * @throws WFException
	 */
	public static List<ActivityDef> getActivityDefListByProcessInst(
			String process_instance_id, WsClient wsclient) throws WFException {
		
		List<ActivityDef> list = new ArrayList<ActivityDef>();
		try {
			String request = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<SOAP:Body><GetActivityStaticAssignment xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<PROCESS_INSTANCE_ID>&&&PROCESS_INSTANCE_ID&&&</PROCESS_INSTANCE_ID>"
					+ "</GetActivityStaticAssignment></SOAP:Body></SOAP:Envelope>";
			// Same request as GetActivityStaticAssignment, but only the id and name attributes of
			// each Activity are kept. No Activity element gives an empty list.
			String response = wsclient.sendRequest(request.replace("&&&PROCESS_INSTANCE_ID&&&", escapeXmlValue(process_instance_id)));
			Document document = DocumentHelper.parseText(response);
			List<Node> nodelist = document.selectNodes(".//*[local-name()='Activity']");
			if ((null == nodelist) || (nodelist.size() == 0)) {
				return list;
			}
			for (int i = 0; i < nodelist.size(); i++) {
				Element activity_node = (Element) nodelist.get(i);
				// An Activity without an id or name attribute throws here and fails the whole
				// call.
				String activity_id = activity_node.attribute("id").getValue();
				String activity_name = activity_node.attribute("name").getValue();
				ActivityDef ad = new ActivityDef();
				ad.setActivityID(activity_id);
				ad.setActivityName(activity_name);
				list.add(ad);
			}
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
		return list;
	}

	/**
	 * 获取流程实例中活动的实例化信息
	 * 
	 * @param process_instance_id
	 *            String，流程实例机器id
	 * @param wsclient
	 * @return HashMap<String, HashMap>
	 * @throws WFException
	 */
	public static HashMap<String, HashMap> GetActivityStaticAssignment(
			String process_instance_id, WsClient wsclient) throws WFException {
		try {
			String request = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<SOAP:Body><GetActivityStaticAssignment xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<PROCESS_INSTANCE_ID>&&&PROCESS_INSTANCE_ID&&&</PROCESS_INSTANCE_ID>"
					+ "</GetActivityStaticAssignment></SOAP:Body></SOAP:Envelope>";
			// The reply is flattened by convertAttributeToHashMap, so the result is null when it
			// holds no Activity element.
			String response = wsclient.sendRequest(request.replace("&&&PROCESS_INSTANCE_ID&&&", escapeXmlValue(process_instance_id)));
			return convertAttributeToHashMap(response);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/**
	 * 获取流程模板的活动属性
	 * 
	 * @param processModelID
	 *            String 流程模板ID
	 * @param activityDefID
	 *            String 活动定义ID
	 * @return
	 * @throws WFException
	 */
	public static HashMap<String, HashMap> getActivityExtendAttributesHashMap(
			String processModelID, String activityDefID, WsClient wsclient)
			throws WFException {
			try {
				String request = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
						+ "<GetProcessModelActivityExtendAttributes xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
						+ "<PROCESS_MODEL_ID>&&&PROCESS_MODEL_ID&&&</PROCESS_MODEL_ID>"
						+ "</GetProcessModelActivityExtendAttributes>"
						+ "</SOAP:Body></SOAP:Envelope>";
				// The map holds every Activity element of the model's reply, keyed by its id
				// attribute.
				String response = wsclient.sendRequest(request.replace(
						"&&&PROCESS_MODEL_ID&&&", escapeXmlValue(processModelID)));
				return convertAttributeToHashMap(response);
			} catch (Exception e) {
				throw new WFException(ExceptionUtil.getStackTrace(e), e);
			}

		}

	/**
	 * 获取流程模板的活动属性
	 * 
	 * @param processModelID
	 *            String 流程模板ID
	 * @param activityDefID
	 *            String 活动定义ID
	 * @return
	 * @throws WFException
	 */
	public static String getActivityExtendAttributes(String processModelID,
			String activityDefID, WsClient wsclient) throws WFException {
		String request = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
				+ "<GetProcessModelActivityExtendAttributes xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
				+ "<PROCESS_MODEL_ID>&&&PROCESS_MODEL_ID&&&</PROCESS_MODEL_ID>"
				+ "</GetProcessModelActivityExtendAttributes>" + "</SOAP:Body></SOAP:Envelope>";
		String response;
		try {
			response = wsclient.sendRequest(request.replace(
					"&&&PROCESS_MODEL_ID&&&", escapeXmlValue(processModelID)));
			Document document = DocumentHelper.parseText(response);
			// With an activity id, the first Activity whose id attribute matches is returned as
			// XML, or null when none matches. An Activity lacking an id attribute throws.
			if (null != activityDefID && activityDefID.length() > 0) {
				List<Node> nodelist = document
						.selectNodes(".//*[local-name()='Activity']");
				for (int i = 0; i < nodelist.size(); i++) {
					Element activity_node = (Element) nodelist.get(i);
					String activity_id = activity_node.attribute("id")
							.getValue();
					if (activity_id.equals(activityDefID)) {
						return activity_node.asXML();
					}
				}
				return null;
			} else {
				// Without an activity id, the whole Activities element is returned. A reply
				// without one throws and becomes WFException.
				return document.selectSingleNode(".//*[local-name()='Activities']").asXML();
			}
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	/**
	 * 将活动属性转换为map对象
	 * 
	 * @param activityProperties
	 *            String 活动属性XML
	 * @return HashMap<String, HashMap>
	 */
	public static HashMap<String, HashMap> convertAttributeToHashMap(
			String activityProperties) throws WFException {
		HashMap<String, HashMap> result = new HashMap<String, HashMap>();
		try {
			Document document = DocumentHelper.parseText(activityProperties);
			List<Node> nodelist = document
					.selectNodes(".//*[local-name()='Activity']");
			// No Activity elements give null, not an empty map, so callers must check for null.
			if ((nodelist == null) || (nodelist.isEmpty())) {
				return null;
			} else {
				for (int i = 0; i < nodelist.size(); i++) {
					Element activity_node = (Element) nodelist.get(i);

					// A later Activity with the same id replaces the map of an earlier one.
					String key = activity_node.attribute("id").getValue();

					Iterator<Element> assignment_iter = activity_node
							.elementIterator();
					HashMap<String, String> hm = new HashMap<String, String>();
					Element assignment_ele = null;
					// Only direct child elements are read, each name mapped to its text, and a
					// repeated child name keeps the last text. For example, <Activity
					// id="A1"><ROLE>r1</ROLE><TO_USER>u1</TO_USER></Activity> yields A1 ->
					// {ROLE=r1, TO_USER=u1}.
					while (assignment_iter.hasNext()) {
						assignment_ele = assignment_iter.next();
						hm.put(assignment_ele.getName(), assignment_ele
								.getText());
					}
					result.put(key, hm);
				}
			}

		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
		return result;
	}

	/**
	 * 指定活动的执行人
	 * 
	 * @param processInstID
	 *            String 流程实例机器ID
	 * @param activityID
	 *            String 节点定义ID
	 * @param participant_list
	 *            List<Participant> 参与者列表
	 * @throws WFException
	 */
	public static void appointActivityParticipant(String processInstID,
			String activityID, List<Participant> participant_list,
			WsClient wsclient) throws WFException {
		try {
			String req = soap_AppointActivityParticipant;
			req = req.replace("&&&PROCESS_INSTANCE_ID&&&", escapeXmlValue(processInstID))
					.replace("&&&ACTIVITY_ID&&&", escapeXmlValue(activityID));

			String to_user = "";
			String to_org = "";
			String to_role = "";
			// A null or empty participant list sends all three lists empty.
			if ((participant_list == null) || (participant_list.size() == 0)) {
			} else {
				Iterator<Participant> iterator_p = participant_list.iterator();
				while (iterator_p.hasNext()) {
					Participant tmp = iterator_p.next();
					// Type "1" goes to users, "2" to roles and "3" to organizations, each joined
					// with semicolons. For example, users u1 then u2 plus role r1 give USER
					// "u1;u2", ROLE "r1" and ORG "". A null or any other type aborts before any
					// request is sent.
					if (null == tmp.getParticipantType()) {
						throw new WFException(
								"participant type can not be null ");
					} else if (tmp.getParticipantType().equals("1")) {
						if (to_user.length() <= 0) {
							to_user = to_user + tmp.getParticipantID();
						} else {
							to_user = to_user + ";" + tmp.getParticipantID();
						}
					} else if (tmp.getParticipantType().equals("3")) {
						if (to_org.length() <= 0) {
							to_org = to_org + tmp.getParticipantID();
						} else {
							to_org = to_org + ";" + tmp.getParticipantID();
						}
					} else if (tmp.getParticipantType().equals("2")) {
						if (to_role.length() <= 0) {
							to_role = to_role + tmp.getParticipantID();
						} else {
							to_role = to_role + ";" + tmp.getParticipantID();
						}
					} else {
						throw new WFException("unknow participant type:\""
								+ tmp.getParticipantType() + "\"");
					}
				}
			}
			// The lists are element text rather than parts of a query, so they are XML-escaped
			// only.
			req = req.replace("&&&USER&&&", escapeXmlValue(to_user))
					.replace("&&&ROLE&&&", escapeXmlValue(to_role))
					.replace("&&&ORG&&&", escapeXmlValue(to_org));
			wsclient.sendRequest(req);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		// Same quote doubling as escapeSqlValue: O'Neil becomes O''Neil, and null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	// Encodes XML special characters so the value stays text inside the SOAP envelope
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Replaces in the same order as escapeXmlValue, with the ampersand first, and also encodes
		// the apostrophe as &apos;.
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Listing without property filtering or assignment lookup, so it makes a single request. A
	 * null id throws NullPointerException from replace before the try block.
	 */
	public static List<ActivityInstance> getActivityInstances(String processInstID, WsClient wsclient) throws WFException {
		String req = SOAP_GETACTIVITYINSTANCES.replace("&&&PROCESSINSTID&&&", escapeXml(escapeSqlLiteral(processInstID)));
		List<ActivityInstance> list = null;
		try {
			String response = wsclient.sendRequest(req);
			list = MELVIREL_PROCESS_ACTIVITY.strToActivityInstanceList(response);
		}catch(Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}		
		return list;
	}

	/**
	 * Unlike the filtering variant, this keeps every row, SKIPPED ones included. It sets END_TIME
	 * for each row whatever its status, sets the rollback flag to an empty string and sets no role
	 * data.
	 */
	private static List<ActivityInstance> strToActivityInstanceList(String response) throws Exception{
		Document d = DocumentHelper.parseText(response);
		List<ActivityInstance> result = new ArrayList<>();
		List<Node> list = d.selectNodes(".//*[local-name()='PROCESS_ACTIVITY']");
		ActivityInstance ai=null;
		for (int i=0; i<list.size(); i++) {
			ai = new ActivityInstance();
			Element e = (Element)list.get(i);
			ai.setActivityInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='MESSAGE_ID']"));
			ai.setProcessInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='INSTANCE_ID']"));
			ai.setActivityInstName(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_NAME']"));
			ai.setActivityInstDesc(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_NAME']"));
			ai.setActivityType(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_TYPE']"));
			ai.setCurrentState(StatusMapUtil.convertActivityStatus(MsgUtil.getTextFromElement(e, ".//*[local-name()='STATUS']")));
			ai.setCreateTime(DateUtil.millisToDate(MsgUtil.getTextFromElement(e, ".//*[local-name()='START_TIME']")));
			ai.setStartTime(DateUtil.millisToDate(MsgUtil.getTextFromElement(e, ".//*[local-name()='START_TIME']")));
			ai.setEndTime(DateUtil.millisToDate(MsgUtil.getTextFromElement(e, ".//*[local-name()='END_TIME']")));
			List<String> sub_process_instance_id_list = new ArrayList<>();
			sub_process_instance_id_list.add((MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_TYPE']").equals("PROCESS")) 
					? MsgUtil.getTextFromElement(e, ".//*[local-name()='MESSAGE_ID']") : "");
			ai.setSubProcessID(sub_process_instance_id_list);
			ai.setActivityDefID(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_ID']"));
			ai.setRollbackFlag("");
			ai.setMessageID(MsgUtil.getTextFromElement(e, ".//*[local-name()='MESSAGE_ID']"));
			result.add(ai);		
		}
		return result;
	}

}
