package com.melvirel.objects;

import com.melvirel.config.ConfigUtil;
import com.melvirel.exception.ExceptionUtil;
import com.melvirel.message.StartMsg;
import com.melvirel.util.DateUtil;
import com.melvirel.util.MsgUtil;
import com.melvirel.util.StatusMapUtil;
import com.melvirel.util.TaskUtil;
import com.melvirel.webservice.WsClient;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.objects.Participant;
import com.unicom.ucloud.workflow.objects.ProcessInstance;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** 
 *  	挂起、终结、恢复流程实例
 */

public class MELVIREL_PROCESS_INSTANCE {
	private static final String soap_suspendProcessInst = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><SuspendProcess xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><receiver>&&&ProcessInstID&&&</receiver><batch>true</batch></SuspendProcess></SOAP:Body></SOAP:Envelope>";
	private static final String soap_terminateProcessInst = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><TerminateProcess xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><receiver>&&&ProcessInstID&&&</receiver><batch>true</batch></TerminateProcess></SOAP:Body></SOAP:Envelope>";
	private static final String soap_resumeProcessInstance = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><ResumeProcess xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><receiver>&&&ProcessInstID&&&</receiver><batch>true</batch></ResumeProcess></SOAP:Body></SOAP:Envelope>";
	private static final String soap_getSubProcessInstance = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><QueryAdminData xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><dataset><constructor language=\"DBSQL\"><query>SELECT INSTANCE_ID,PARENT_ID,ORGANIZATION,MODEL_ID,PROCESS_NAME,STATUS,START_TIME,USER_NAME,MESSAGE FROM PROCESS_INSTANCE WHERE PARENT_ID='&&&processInstID&&&' ORDER BY START_TIME</query></constructor></dataset></QueryAdminData></SOAP:Body></SOAP:Envelope>";
	private static final String soap_getProcessInstance = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><QueryAdminData xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><dataset><constructor language=\"DBSQL\"><query>SELECT INSTANCE_ID,PARENT_ID,ORGANIZATION,MODEL_ID,PROCESS_NAME,STATUS,START_TIME,USER_NAME,MESSAGE FROM PROCESS_INSTANCE WHERE INSTANCE_ID='&&&processInstID&&&'</query></constructor></dataset></QueryAdminData></SOAP:Body></SOAP:Envelope>";
	public static final String soap_Excuteprocess	= "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><ExecuteProcess xmlns=\"http://schemas.melvirel.com/bpm/execution/1.0\"><type>instance</type><receiver>&&&PROCESS_INSTANCE_ID&&&</receiver><message></message></ExecuteProcess></SOAP:Body></SOAP:Envelope>";
	public static final String soap_GetProcessInstances							= "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetProcessInstances xmlns=\"http://schemas.melvirel.com/pim/queryinstancedata/1.0\"><Query xmlns=\"http://schemas.melvirel.com/cql/1.0\"><Select><QueryableObject>PROCESS_INSTANCE</QueryableObject><Field>MESSAGE_MAP</Field></Select><Filters><EQ field=\"INSTANCE_ID\"><Value>&&&INSTANCE_ID&&&</Value></EQ></Filters><Cursor numRows=\"50\"/></Query></GetProcessInstances></SOAP:Body></SOAP:Envelope>";
	
	public static void suspendProcessInst(String ProcessInstID, WsClient wsclent) throws WFException {
		
		String req = soap_suspendProcessInst;
		
		req = req.replaceAll("&&&ProcessInstID&&&", Matcher.quoteReplacement(escapeXml(ProcessInstID)));
		
		try {			
			
			@SuppressWarnings("unused")
			String response = wsclent.sendRequest(req);			
			
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
	}
	
	public static void terminateProcessInst(String ProcessInstID, WsClient wsclent) throws WFException {
		String req = soap_terminateProcessInst;
		
		req = req.replaceAll("&&&ProcessInstID&&&", Matcher.quoteReplacement(escapeXml(ProcessInstID)));
		
		try {			
			@SuppressWarnings("unused")
			String response = wsclent.sendRequest(req);			
			
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
	}
	
	public static void resumeProcessInstance(String ProcessInstID, WsClient wsclent) throws WFException {
		
		String req = soap_resumeProcessInstance;
		
		req = req.replaceAll("&&&ProcessInstID&&&", Matcher.quoteReplacement(escapeXml(ProcessInstID)));
		
		try {			
			@SuppressWarnings("unused")
			String response = wsclent.sendRequest(req);			
			
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}		
	}
	
	public static List<ProcessInstance> getSubProcessInstance(String processInstID, WsClient wsclent) throws WFException {
		String req;
		String response;
		List<ProcessInstance> list = null;
		
		req = soap_getSubProcessInstance;
		
		req = req.replaceAll("&&&processInstID&&&", Matcher.quoteReplacement(escapeQueryValue(processInstID)));
		
		try {			
			response = wsclent.sendRequest(req);
			list = strToProcessInstanceList(response);			
			
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
		
		if (list.size() == 0) {
			throw new WFException("can find sub process instance by instance id: \"" + processInstID + "\"");
		}		
		
		return list;		
	}
	
	/*
	 * 根据流程实例ＩＤ获取流程实例
	 * @param  processInstID: 流程实例ＩＤ
	 * @param  wsclent: WsClient
	 * @return ProcessInstance
	 */
	public static ProcessInstance getProcessInstance (String processInstID, WsClient wsclent) throws WFException {
		String req;
		String response;
		List<ProcessInstance> list = null;
		
		req = soap_getProcessInstance;
		
		req = req.replaceAll("&&&processInstID&&&", Matcher.quoteReplacement(escapeQueryValue(processInstID)));
		
		try {			
			response = wsclent.sendRequest(req);
			list = strToProcessInstanceList(response);			
			
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
		
		if (list.size() == 0) {
			throw new WFException("can find process instance by instance id: \"" + processInstID + "\"");
		}		
		
		return list.get(0);		
	}
	
	// 转义SQL字符串常量中的值（该SQL嵌在SOAP XML中）
	private static String escapeQueryValue(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "''");
	}
	
	// 转义嵌入SOAP XML中的文本值
	private static String escapeXml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public static List<ProcessInstance> strToProcessInstanceList(String response) throws Exception {
		
		List<ProcessInstance> list = new ArrayList<ProcessInstance>();
		
		Document d = DocumentHelper.parseText(response);
		List l1 = d.selectNodes(".//*[local-name()='PROCESS_INSTANCE']");
		
		ProcessInstance pi = null;
		for (int i = 0; i < l1.size(); i++) {
			Element e = (Element)l1.get(i);
			
			pi = new ProcessInstance();
			
			pi.setProcessInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='INSTANCE_ID']"));
			pi.setParentProcessInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='PARENT_ID']"));
			pi.setAppID(MsgUtil.getTextFromElement(e, ".//*[local-name()='ORGANIZATION']"));
			pi.setProcessModelID(MsgUtil.getTextFromElement(e, ".//*[local-name()='MODEL_ID']"));
			pi.setProcessModelName(MsgUtil.getTextFromElement(e, ".//*[local-name()='PROCESS_NAME']"));
			pi.setProcessInstStatus(StatusMapUtil.convertProcessInstanceStatus(MsgUtil.getTextFromElement(e, ".//*[local-name()='STATUS']")));
			pi.setStartDate(DateUtil.millisToDate(MsgUtil.getTextFromElement(e, ".//*[local-name()='START_TIME']")));
			pi.setStartAccount(MsgUtil.getTextFromElement(e, ".//*[local-name()='USER_NAME']"));
			
			Element message = (Element)e.selectSingleNode(".//*[local-name()='MESSAGE']/*[local-name()='Start']/*[local-name()='StartMsg']");			
						
			pi.setProcessModelParams(TaskUtil.convertMapToProcessModelParams(TaskUtil.getMap(message)));
			
			list.add(pi);
		}		
		
		return list;
	}
	
	public static String getProcessView(String processInstID, WsClient wsclient) throws WFException {
		String url = wsclient.getMelvirelUrl()+ConfigUtil.getPimUrl();
		String SAMLArt = "";
		try {
			SAMLArt = URLEncoder.encode(wsclient.getSamlArtifact(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
		url = url.replaceAll("&&&INSTANCE_ID&&&", processInstID);
		url = url.replaceAll("&&&SAMLart&&&", SAMLArt);
		url = url.replaceAll("&&&ORG&&&", wsclient.getOrganization());		
		
		return url;
	}
	
	
	public static String excuteProcess(String processInstID,Map<String,Object>hm,Participant participant, WsClient wsclient) throws WFException{
			
		boolean	isBO_IDexsit = false;
		try{	
			Document start_msg = StartMsg.getStartMsgTemplate();		
						
			if(participant != null){
				if(participant.getParticipantType().equals("1")){
					hm.put("TO_USER",participant.getParticipantID());
				}else {
					hm.put("TO_USER","");
				}
				if(participant.getParticipantType().equals("3")){
					hm.put("TO_ORG",participant.getParticipantID());
				}else {
					hm.put("TO_ORG","");
				}
				if(participant.getParticipantType().equals("2")){
					hm.put("TO_ROLE",participant.getParticipantID());
				}else {
					hm.put("TO_ROLE","");
				}
			}	

			Set set = hm.keySet();
			Iterator iterator = set.iterator();
			
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = (String)hm.get(key);
				if(key.equals("BO_ID")&&(!value.equals(""))) {
					isBO_IDexsit = true;
				}

				StartMsg.setData(start_msg, key, value);
			}
			
			if(!isBO_IDexsit){
				throw new WFException("BO_ID can not be null!");
			}
		
			Document d = DocumentHelper.parseText(soap_Excuteprocess);
			Element ReceiverElement = (Element)d.selectSingleNode(".//*[local-name()='receiver']");		
			ReceiverElement.setText(processInstID);
			Element MsgElement = (Element)d.selectSingleNode(".//*[local-name()='message']");
			MsgElement.add(start_msg.getRootElement());
			String response = wsclient.sendRequest(d.asXML());						
			
			d = DocumentHelper.parseText(response);
			return d.selectSingleNode(".//*[local-name()='instance_id']").getText();
			
		}catch (Exception e){
			throw new WFException(ExceptionUtil.getStackTrace(e),e);		
		}      
	}
	/*
	 * 获取启动消息的Message Map 数据
	 */

	public static Map<String, Object> getMessageMapData (String processInstID,List<String> keylist,WsClient wsclient) throws WFException{
		try {		
			String req = soap_GetProcessInstances;
			
			req = req.replaceAll("&&&INSTANCE_ID&&&", Matcher.quoteReplacement(escapeXml(processInstID)));
			
		
			String response = wsclient.sendRequest(req);
			
			
			Document d = DocumentHelper.parseText(response.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\""));
			Element StartMsgElement = (Element)d.selectSingleNode(".//*[local-name()='Start']/*[local-name()='StartMsg']");
			
			if(StartMsgElement==null) return null;
		
			HashMap<String,Object> hm = new HashMap<String,Object>();
			hm.clear();
			
			Iterator<Element> iter = StartMsgElement.elementIterator();
			while (iter.hasNext()) {
	        	Element tmp = iter.next();
	        	hm.put(tmp.getName(), tmp.getText());
			}
			Map<String,Object> m = new HashMap<String,Object>();
			m.clear();
			Iterator<String> i = keylist.iterator();
			while(i.hasNext()){
				String tmpkey = i.next();
				if(hm.get(tmpkey)!=null)
				m.put(tmpkey, hm.get(tmpkey));
			}
			
			return m;	
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e),e);
		}
		
	}	

}
