package com.melvirel.objects;

import com.melvirel.exception.ExceptionUtil;
import com.melvirel.util.DateUtil;
import com.melvirel.util.MsgUtil;
import com.melvirel.util.StatusMapUtil;
import com.melvirel.webservice.WsClient;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.objects.ActivityDef;
import com.unicom.ucloud.workflow.objects.ActivityInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class MELVIREL_PROCESS_ACTIVITY {

	private static final String soap_suspendActivityInstance = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><SuspendProcess xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">" + 
			"<receiver>&&&ProcessInstID&&&</receiver>" + 
			"<batch>true</batch></SuspendProcess></SOAP:Body></SOAP:Envelope>";
														
	private static final String SOAP_GETACTIVITYINSTANCES = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><QueryAdminData xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">" + 
			"\t<dataset>" + 
			"\t\t<constructor language=\"DBSQL\">" + 
			"\t\t\t<query>SELECT INSTANCE_ID,ACTIVITY_ID,ITERATION_COUNT,REPLACED,ACTIVITY_NAME,ACTIVITY_TYPE,STATUS,START_TIME,END_TIME,MESSAGE_ID "+
					"FROM PROCESS_ACTIVITY WHERE instance_id='&&&PROCESSINSTID&&&' "+
					"AND ACTIVITY_TYPE IN ('START','TASK','INFO','WEBSERVICE','PROCESS','ADMINISTRATION','END PROCESS') "+
					"ORDER BY START_TIME</query>" + 
			"\t\t</constructor>" + 
			"\t</dataset></QueryAdminData></SOAP:Body></SOAP:Envelope>";
			
	private static final String soap_resumeActivityInstance = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><ResumeProcess xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">" + 
			"<receiver>&&&ProcessInstID&&&</receiver>" + 
			"<batch>true</batch>" + 
			"</ResumeProcess>" + 
			"</SOAP:Body>" + 
			"</SOAP:Envelope>";

	private static final String soap_backActivity = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><ResetProcessInstance xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">" + 
			"<instanceID>&&&ProcessInstID&&&</instanceID>" + 
			"<activityID iterationcount=\"&&&iteration_count&&&\" includeCurrentActivity=\"true\">&&&ActivityID&&&</activityID>" + 
			"</ResetProcessInstance></SOAP:Body></SOAP:Envelope>";

	private static final String soap_getProcessActivity = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><QueryAdminData xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\">" + 
			"\t<dataset>" + 
			"\t\t<constructor language=\"DBSQL\">" + 
			"\t\t\t<query>&&&SQL&&&</query>" + 
			"\t\t</constructor>" + 
			"\t</dataset></QueryAdminData></SOAP:Body></SOAP:Envelope>";

	private static final String soap_getMsgMap = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">" + 
			"  <SOAP:Body>" + 
			"    <GetProcessInstances xmlns=\"http://schemas.melvirel.com/pim/queryinstancedata/1.0\">" + 
			"      <Query xmlns=\"http://schemas.melvirel.com/cql/1.0\">" + 
			"        <Select>" + 
			"          <QueryableObject>PROCESS_INSTANCE</QueryableObject>" + 
			"          <Field>INSTANCE_ID</Field>" + 
			"          <Field>MESSAGE_MAP</Field>" + 
			"        </Select>" + 
			"        <Filters>" + 
			"          <EQ field=\"INSTANCE_ID\">" + 
			"            <Value>&&&INSTANCE_ID&&&</Value>" + 
			"          </EQ>" + 
			"        </Filters>" + 
			"        <Cursor numRows=\"50\"/>" + 
			"      </Query>" + 
			"    </GetProcessInstances>" + 
			"  </SOAP:Body>" + 
			"</SOAP:Envelope>";

	private static final String soap_GetTaskInstByActivityInst = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">" + 
			"<SOAP:Body>" + 
			"<GetTaskInstByActivityInst xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">" + 
			"<ACTIVITY_INSTANCE_ID>&&&ACTIVITY_INSTANCE_ID&&&</ACTIVITY_INSTANCE_ID>" + 
			"</GetTaskInstByActivityInst>" + 
			"</SOAP:Body>" + 
			"</SOAP:Envelope>";

	private static final String soap_updateMsgMap = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><UpdateMessageMap xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><receiver>&&&INSTANCE_ID&&&</receiver></UpdateMessageMap></SOAP:Body></SOAP:Envelope>";

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// Encodes XML special characters so the value stays text inside the SOAP envelope
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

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
	
	public static void suspendActivityInstance(String activityInstID, WsClient wsclient) throws WFException {
		String sql = new StringBuilder()
				.append("SELECT P.INSTANCE_ID,P.ACTIVITY_ID FROM PROCESS_ACTIVITY P WHERE MESSAGE_ID='")
				.append(escapeSqlLiteral(activityInstID))
				.append("'").toString();
		
		String sql_req = soap_getProcessActivity;
		String instanceId="";
		sql_req = sql_req.replace("&&&SQL&&&", escapeXml(sql));
		try {
			String response = wsclient.sendRequest(sql_req);
			Document d = DocumentHelper.parseText(response);
			instanceId = d.selectSingleNode(".//*[local-name()='INSTANCE_ID']").getText();
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
		
		String req = soap_suspendActivityInstance.replace("&&&ProcessInstID&&&", escapeXml(instanceId)); 
		try {
			wsclient.sendRequest(req);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}		
	}
	
	public static void resumeActivityInstance(String activityInstID, WsClient wsclient) throws WFException {
		String sql = new StringBuilder()
				.append("SELECT P.INSTANCE_ID,P.ACTIVITY_ID FROM PROCESS_ACTIVITY P WHERE MESSAGE_ID='")
				.append(escapeSqlLiteral(activityInstID))
				.append("'").toString();
		
		String sql_req = soap_getProcessActivity;
		String instanceId="";
		sql_req = sql_req.replace("&&&SQL&&&", escapeXml(sql));
		try {
			String response = wsclient.sendRequest(sql_req);
			Document d = DocumentHelper.parseText(response);
			instanceId = d.selectSingleNode(".//*[local-name()='INSTANCE_ID']").getText();
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
		
		
		String req = soap_resumeActivityInstance.replace("&&&ProcessInstID&&&", escapeXml(instanceId)); 
		try {
			wsclient.sendRequest(req);
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
		
	}

	public static void backActivity(String current_activity_instance_id, String target_activity_instance_id, WsClient wsclient) throws WFException {
		String sql = new StringBuilder()
				.append("SELECT P.INSTANCE_ID,P.ACTIVITY_ID,P.ITERATION_COUNT,P.MESSAGE_ID FROM PROCESS_ACTIVITY P WHERE MESSAGE_ID='")
				.append(escapeSqlLiteral(target_activity_instance_id))
				.append("'").toString();
		
		String sql_req = soap_getProcessActivity;
		String instanceId="";
		String activityId="";
		String iteration_count="";
		String message_id="";
		sql_req = sql_req.replace("&&&SQL&&&", escapeXml(sql));
		try {
			String response = wsclient.sendRequest(sql_req);
			Document d = DocumentHelper.parseText(response);
			instanceId = d.selectSingleNode(".//*[local-name()='INSTANCE_ID']").getText();
			activityId = d.selectSingleNode(".//*[local-name()='ACTIVITY_ID']").getText();
			iteration_count = d.selectSingleNode(".//*[local-name()='ITERATION_COUNT']").getText();
			message_id = d.selectSingleNode(".//*[local-name()='MESSAGE_ID']").getText();
			String sql1 = new StringBuilder()
					.append("SELECT INSTANCE_ID, ACTIVITY_ID, ITERATION_COUNT, MESSAGE_ID FROM PROCESS_ACTIVITY WHERE INSTANCE_ID='")
					.append(escapeSqlLiteral(instanceId))
					.append("' AND ACTIVITY_ID='")
					.append(escapeSqlLiteral(activityId))
					.append("' ORDER BY START_TIME DESC LIMIT 1")
					.toString();
			String sql1_req = soap_getProcessActivity.replace("&&&SQL&&&", escapeXml(sql1));
			response = wsclient.sendRequest(sql1_req);
			d = DocumentHelper.parseText(response);
			instanceId = d.selectSingleNode(".//*[local-name()='INSTANCE_ID']").getText();
			activityId = d.selectSingleNode(".//*[local-name()='ACTIVITY_ID']").getText();
			iteration_count = d.selectSingleNode(".//*[local-name()='ITERATION_COUNT']").getText();
			message_id = d.selectSingleNode(".//*[local-name()='MESSAGE_ID']").getText();
		
			suspendActivityInstance(message_id, wsclient);
			String req = soap_backActivity.replace("&&&ProcessInstID&&&", escapeXml(instanceId)).replace("&&&ActivityID&&&", escapeXml(activityId)).replace("&&&iteration_count&&&", escapeXml(iteration_count));		
			wsclient.sendRequest(req);
			
			req = soap_getMsgMap.replace("&&&INSTANCE_ID&&&", escapeXml(instanceId));
			response = wsclient.sendRequest(req);
			
			d = DocumentHelper.parseText(response);
			Element msgElement = (Element)d.selectSingleNode(".//*[local-name()='messagemap']");
			
			req = soap_GetTaskInstByActivityInst.replace("&&&ACTIVITY_INSTANCE_ID&&&", escapeXml(message_id));
			response = wsclient.sendRequest(req);
			d = DocumentHelper.parseText(response);
			Element originalInputDataElement = (Element)d.selectNodes(".//*[local-name()='forminputdata']").get(0);
			
			
			Element currentInputDataElement = (Element)msgElement.selectSingleNode(".//*[local-name()='forminputdata']");
			
			Element currentModel_IP = currentInputDataElement.getParent();
			
			currentModel_IP.remove(currentInputDataElement);
			currentModel_IP.add((Element)originalInputDataElement.clone());
			
			req = soap_updateMsgMap.replace("&&&INSTANCE_ID&&&", escapeXml(instanceId));
			d = DocumentHelper.parseText(req);
			((Element)d.selectSingleNode(".//*[local-name()='UpdateMessageMap']")).add((Element)msgElement.clone());
			req = d.asXML();
			wsclient.sendRequest(req);
			
			resumeActivityInstance(message_id, wsclient);
			
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
		
	}
	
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

	public static List<ActivityDef> getActivitDefLists(String processModelID, WsClient wsclient) throws WFException {
		String sql = new StringBuilder()
				.append("SELECT BMA.ACTIVITY_ID, BMA.ACTIVITY_NAME "
						+ "FROM BPM_MODEL BM, BPM_MODEL_ACTIVITY BMA WHERE BM.MODEL_NAME = '")
				.append(escapeSqlLiteral(processModelID))
				.append("' AND BM.MODEL_ID=BMA.MODEL_ID AND BM.CURRENT_REVISION=BMA.MODEL_REVISION_ID AND BMA.ACTIVITY_TYPE NOT IN ('FAULT', 'EMPTY', 'ALL', 'SWITCH', 'Start Event', 'SEND_MESSAGE', 'Receive Event', 'END PROCESS', 'UNTIL', 'CONTEXT')")
				.toString();
		
		String request = soap_getProcessActivity.replace("&&&SQL&&&", escapeXml(sql));
		List<ActivityDef> list = new ArrayList<ActivityDef>();
		try {
			String response = wsclient.sendRequest(request);
			Document document = DocumentHelper.parseText(response);
			List<Node> nodelist = document.selectNodes(".//*[local-name()='tuple']");
			Iterator<Node> iterator = nodelist.iterator();
			while(iterator.hasNext()) {
				ActivityDef ad = new ActivityDef();
				Node node = iterator.next();
				ad.setActivityID(node.selectSingleNode(".//*[local-name()='ACTIVITY_ID']").getText());
				ad.setActivityName(node.selectSingleNode(".//*[local-name()='ACTIVITY_NAME']").getText());
				list.add(ad);
			}
		}catch(Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}		
		return list;
	}
	
}
