/*
 * Wraps administrative operations on workflow process instances as SOAP calls sent through a
 * WsClient: suspend, terminate, resume, start with a start message, and read-only lookups of one
 * instance, its children, its whole descendant tree, a filtered page and a filtered count. Each
 * method copies a constant envelope template, fills its &&&NAME&&& placeholders, sends it with
 * wsclient.sendRequest and reads the XML reply with dom4j XPath using local-name(), so namespace
 * prefixes in the reply do not matter. strToProcessInstanceList is the shared parser behind the
 * single, child and page lookups, turning each tuple row into a ProcessInstance. Suspend, child
 * lookup and message-map reads first poll the instance until it is no longer RUNNING. The class
 * holds no mutable state; failures in the send or parse steps are rethrown as WFException carrying
 * the stack trace text.
 */
package com.melvirel.objects;

import com.melvirel.config.ConfigUtil;
import com.melvirel.exception.ExceptionUtil;
import com.melvirel.message.StartMsg;
import com.melvirel.util.DateUtil;
import com.melvirel.util.MsgUtil;
import com.melvirel.util.StatusMapUtil;
import com.melvirel.util.TaskUtil;
import com.melvirel.util.UcloudConstants;
import com.melvirel.webservice.WsClient;
import com.melvirel.webservice.util.Constants;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.filters.ProcessInstanceFilter;
import com.unicom.ucloud.workflow.objects.PageCondition;
import com.unicom.ucloud.workflow.objects.Participant;
import com.unicom.ucloud.workflow.objects.ProcessInstance;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/** 
 *  	挂起、终结、恢复流程实例
 */

public class MELVIREL_PROCESS_INSTANCE {

	/**
	 * The suspend, terminate and resume templates differ only in the operation element; each has a
	 * single &&&ProcessInstID&&& placeholder that callers fill with the XML-escaped instance ID.
	 */
	private final static String soap_suspendProcessInst = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><SuspendProcess xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><receiver>&&&ProcessInstID&&&</receiver><batch>true</batch></SuspendProcess></SOAP:Body></SOAP:Envelope>";
	
	private final static String soap_terminateProcessInst = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><TerminateProcess xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><receiver>&&&ProcessInstID&&&</receiver><batch>true</batch></TerminateProcess></SOAP:Body></SOAP:Envelope>";
	
	private final static String soap_resumeProcessInstance = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><ResumeProcess xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><receiver>&&&ProcessInstID&&&</receiver><batch>true</batch></ResumeProcess></SOAP:Body></SOAP:Envelope>";
	
	/**
	 * Lists the direct children of one parent, oldest first; the ID lands inside a quoted SQL
	 * literal, so callers must both XML-escape it and double its single quotes (escapeQueryValue).
	 */
	private final static String soap_getSubProcessInstance = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><QueryAdminData xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><dataset><constructor language=\"DBSQL\"><query>SELECT PI.INSTANCE_ID,PI.PARENT_ID,PI.ORGANIZATION,PI.MODEL_ID,PI.PROCESS_NAME,PI.STATUS,PI.START_TIME,PI.USER_NAME,PID.INSTANCE_DATA FROM PROCESS_INSTANCE PI LEFT JOIN PROCESS_INSTANCE_DATA PID ON PID.INSTANCE_ID = PI.INSTANCE_ID WHERE PI.PARENT_ID='&&&processInstID&&&' ORDER BY START_TIME</query></constructor></dataset></QueryAdminData></SOAP:Body></SOAP:Envelope>";
	
	private final static String soap_getProcessInstance = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><QueryAdminData xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><dataset><constructor language=\"DBSQL\"><query>SELECT PI.INSTANCE_ID,PI.PARENT_ID,PI.ORGANIZATION,MODEL_ID,PI.PROCESS_NAME,PI.STATUS,PI.START_TIME,PI.USER_NAME,PID.INSTANCE_DATA FROM PROCESS_INSTANCE PI LEFT JOIN PROCESS_INSTANCE_DATA PID ON PID.INSTANCE_ID = PI.INSTANCE_ID WHERE PI.INSTANCE_ID='&&&processInstID&&&'</query></constructor></dataset></QueryAdminData></SOAP:Body></SOAP:Envelope>";
	
	/**
	 * The placeholder sits in an XML text node, so only XML escaping applies here, not SQL
	 * quoting.
	 */
	public static final String soap_GetProcessInstanceStatus = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetProcessInstances xmlns=\"http://schemas.melvirel.com/pim/queryinstancedata/1.0\"><Query xmlns=\"http://schemas.melvirel.com/cql/1.0\"><Select><QueryableObject>PROCESS_INSTANCE</QueryableObject><Field>STATUS</Field></Select><Filters><EQ field=\"INSTANCE_ID\"><Value>&&&INSTANCE_ID&&&</Value></EQ></Filters><Cursor numRows=\"50\"/></Query></GetProcessInstances></SOAP:Body></SOAP:Envelope>"; 

	/**
	 * Receiver and message are left empty on purpose; excuteProcess parses this into a DOM and
	 * fills them as nodes rather than by string replacement.
	 */
	public static final String soap_Excuteprocess = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><ExecuteProcess xmlns=\"http://schemas.melvirel.com/bpm/execution/1.0\"><type>instance</type><receiver></receiver><message></message></ExecuteProcess></SOAP:Body></SOAP:Envelope>"; 

	public static final String soap_GetProcessInstances = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetProcessInstances xmlns=\"http://schemas.melvirel.com/pim/queryinstancedata/1.0\"><Query xmlns=\"http://schemas.melvirel.com/cql/1.0\"><Select><QueryableObject>PROCESS_INSTANCE</QueryableObject><Field>MESSAGE_MAP</Field><Field>STATUS</Field></Select><Filters><EQ field=\"INSTANCE_ID\"><Value>&&&INSTANCE_ID&&&</Value></EQ></Filters><Cursor numRows=\"50\"/></Query></GetProcessInstances></SOAP:Body></SOAP:Envelope>"; 

	/**
	 * The SQL goes inside a CDATA section, so it is inserted without XML escaping; POSITION and
	 * NUMROWS set the server-side cursor that pages the result.
	 */
	private static final String soap_GetUcloudProcessInstanceList = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetProcessInstanceList xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\" preserveSpace=\"no\" qAccess=\"0\" qValues=\"\"><cursor id=\"0\" position=\"&&&POSITION&&&\" numRows=\"&&&NUMROWS&&&\" sameConnection=\"false\" /><sql><![CDATA[&&&QureyUPI&&&]]></sql></GetProcessInstanceList></SOAP:Body></SOAP:Envelope>";

	/**
	 * The whole query text replaces &&&QureyPI&&&; the caller is responsible for making that text
	 * valid inside XML.
	 */
	private final static String soap_getProcessInstanceList = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><QueryAdminData xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><dataset><constructor language=\"DBSQL\"><query>&&&QureyPI&&&</query></constructor></dataset></QueryAdminData></SOAP:Body></SOAP:Envelope>";
	
	/**
	 * 挂起流程实例
	 * @param ProcessInstID
	 * @param wsclient
	 * @throws WFException 
	 */
	public static void suspendProcessInst(String ProcessInstID,WsClient wsclient) throws WFException{
		
		try {
			
			// Fetching first means an unknown ID fails here with WFException before any suspend
			// request is sent.
			ProcessInstance pi = getProcessInstance(ProcessInstID,wsclient);
			
			// Polls up to 20 times, one second apart, while the instance is still RUNNING; after
			// the 20th wait the loop breaks and the suspend is sent anyway, so this wait is
			// bounded at about 20 seconds and never throws on timeout.
			int i = 0;
			while(pi.getProcessInstStatus().equals(StatusMapUtil.convertProcessInstanceStatus("RUNNING"))) {
				if(i < 20) {
					Thread.sleep(1000);
				}else {
					break;
				}
				pi = getProcessInstance(ProcessInstID, wsclient);
				i++;
			}
			String req = soap_suspendProcessInst;
			// Matcher.quoteReplacement is needed because replaceAll treats $ and \ in the
			// replacement as group references; escapeXml keeps the ID from breaking the envelope,
			// e.g. "a&b" becomes "a&amp;b".
			req = req.replaceAll("&&&ProcessInstID&&&", Matcher.quoteReplacement(escapeXml(ProcessInstID)));
			
			wsclient.sendRequest(req);
		
		} catch (Exception e) {
			
			// Any failure, including an interrupted sleep, surfaces as WFException whose message
			// is the full stack trace text.
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
	}
	
	/**
	 * 终止流程实例
	 * @param ProcessInstID
	 * @throws WFException 
	 */
	public static void terminateProcessInst(String ProcessInstID,WsClient wsclient) throws WFException{
		
		// Unlike suspend, terminate and resume send at once without checking the current status.
		String req = soap_terminateProcessInst;
		req = req.replaceAll("&&&ProcessInstID&&&", Matcher.quoteReplacement(escapeXml(ProcessInstID)));
		
		try {
			
			wsclient.sendRequest(req);
			
		} catch (Exception e) {
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
	}
	
	/**
	 * 激活流程实例
	 * @param ProcessInstID
	 * @throws WFException 
	 */
	public static void resumeProcessInstance(String ProcessInstID,WsClient wsclient) throws WFException{
		
		String req = soap_resumeProcessInstance;
		req = req.replaceAll("&&&ProcessInstID&&&", Matcher.quoteReplacement(escapeXml(ProcessInstID)));
		
		try {
			
			wsclient.sendRequest(req);
			
		} catch (Exception e) {
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
	}
	
	/**
	 * 返回子流程
	 * @param processInstID
	 * @return
	 * @throws WFException 
	 */
	public static List<ProcessInstance> getSubProcessInstance(String processInstID,WsClient wsclient) throws WFException{
		
		try {
			ProcessInstance pi = getProcessInstance(processInstID, wsclient);
			
			// Waits up to 120 polls of UcloudConstants.loop_interval while the parent is RUNNING,
			// on the reading that children are only listed once the parent has moved past that
			// state.
			int i = 0;
			while(pi.getProcessInstStatus().equals(StatusMapUtil.convertProcessInstanceStatus("RUNNING"))) {
				if(i < 120) {
					Thread.sleep(UcloudConstants.loop_interval);
				}else {
					break;
				}
				pi = getProcessInstance(processInstID, wsclient);
				i++;
			}
			
			// The loop only reaches i == 120 by breaking, so this pairing distinguishes a real
			// timeout from a parent that stopped running on the last poll; the WFException thrown
			// here is then caught below and wrapped again.
			if(i == 120 && pi.getProcessInstStatus().equals(StatusMapUtil.convertProcessInstanceStatus("RUNNING"))) {
				throw new WFException("can't find sub process instance by instance id: \"" + processInstID + "\"");
			}
			
			// Returns an empty list, not an error, when the parent has no children.
			List<ProcessInstance> list = getSubProcessInstanceList(processInstID, wsclient);
			return list;
			
		}catch(Exception e) {
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}
	
	public static List<ProcessInstance> getSubProcessInstanceList(String processInstID,WsClient wsclient) throws WFException{
		
		String req = soap_getSubProcessInstance;
		// escapeQueryValue both XML-escapes the ID and doubles single quotes, e.g. O'Neil becomes
		// O''Neil, because the value sits inside '...' in SQL inside XML.
		req = req.replaceAll("&&&processInstID&&&", Matcher.quoteReplacement(escapeQueryValue(processInstID)));
		
		try{
				
			String rsp = wsclient.sendRequest(req);
				
			List<ProcessInstance> list = strToProcessInstanceList(rsp);
			return list;
			
		}catch(Exception e){
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
	}
	
	/**
	 * 返回流程实例
	 * @param processInstID
	 * @return
	 * @throws WFException 
	 */
	/*
	 * 根据流程实例ＩＤ获取流程实例
	 * @param  processInstID: 流程实例ＩＤ
	 * @param  wsclent: WsClient
	 * @return ProcessInstance
	 */
	public static ProcessInstance getProcessInstance(String processInstID,WsClient wsclient) throws WFException{
		
		String req = soap_getProcessInstance;
		// Same two-level escaping as the child lookup, since this template also embeds the ID in a
		// quoted SQL literal.
		req = req.replaceAll("&&&processInstID&&&", Matcher.quoteReplacement(escapeQueryValue(processInstID)));
		
		List<ProcessInstance> list = null;
		
		try{
			
			String rsp = wsclient.sendRequest(req);
			
			list = strToProcessInstanceList(rsp);
			
		}catch(Exception e){
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
		
		// An empty reply list means no row matched; this check lies outside the try so its message
		// is not replaced by a stack trace.
		if(list.size() == 0){
			
			throw new WFException("can find process instance by instance id: \"" + processInstID + "\"");	
		
		}
		
		// INSTANCE_ID is matched by equality, so at most the first row is meaningful; extra rows
		// would be ignored.
		return list.get(0);
	}
	
	// 转义SQL字符串常量中的值（该SQL嵌在SOAP XML中）
	private static String escapeQueryValue(String value) {
		// The ampersand is replaced first so the entities produced by the later replacements are
		// not escaped a second time; the quote doubling comes last because it does not interact
		// with the XML entities.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "''");
	}
	
	// 转义嵌入SOAP XML中的文本值
	private static String escapeXml(String value) {
		// The ampersand must go first here too; otherwise "<" would become "&lt;" and then
		// "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * 将字符串解析成流程实例List
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public static List<ProcessInstance> strToProcessInstanceList(String response) throws Exception{
		
		List<ProcessInstance> list = new ArrayList<ProcessInstance>();
		
		// A reply that is not well-formed XML throws DocumentException, which each caller wraps in
		// WFException.
		Document d = DocumentHelper.parseText(response);
		
		// Each tuple element is one result row; matching by local name finds rows at any depth
		// regardless of namespace.
		List l1 = d.selectNodes(".//*[local-name()='tuple']");
			
		ProcessInstance pi = null;
		
		for(int i=0;i<l1.size();i++){
			
			Element e = (Element)l1.get(i);
			
			pi = new ProcessInstance();
			
			pi.setProcessInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='INSTANCE_ID']"));
			
			pi.setParentProcessInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='PARENT_ID']"));
			
			String org = MsgUtil.getTextFromElement(e, ".//*[local-name()='ORGANIZATION']");
			
			// Takes the text between position 2 and the first comma, e.g. "o=app1,cn=x" gives
			// "app1"; a value with no comma makes indexOf return -1 and substring throw.
			pi.setAppID(org.substring(2, org.indexOf(",")));
			
			pi.setProcessModelID(MsgUtil.getTextFromElement(e, ".//*[local-name()='MODEL_ID']"));
			
			pi.setProcessModelName(MsgUtil.getTextFromElement(e, ".//*[local-name()='PROCESS_NAME']"));
			
			// The raw STATUS text is mapped through StatusMapUtil, so ProcessInstStatus holds the
			// converted form, which is why the polling loops compare against
			// convertProcessInstanceStatus("RUNNING").
			pi.setProcessInstStatus(StatusMapUtil.convertProcessInstanceStatus(MsgUtil.getTextFromElement(e, ".//*[local-name()='STATUS']")));
			
			// START_TIME is read as milliseconds text and converted by DateUtil.millisToDate.
			pi.setStartDate(DateUtil.millisToDate(MsgUtil.getTextFromElement(e, ".//*[local-name()='START_TIME']")));
			
			pi.setStartAccount(MsgUtil.getTextFromElement(e, ".//*[local-name()='USER_NAME']"));
			
			// The start message is looked up under messagemap/Start/StartMsg inside the same row;
			// when absent, message is null and that null is passed on to TaskUtil.getMap.
			Element message = (Element)e.selectSingleNode(".//*[local-name()='messagemap']/*[local-name()='Start']/*[local-name()='StartMsg']");
			
			pi.setProcessModelParams(TaskUtil.convertMapToProcessModelParams(TaskUtil.getMap(message)));
			
			list.add(pi);
		}
		
		return list;
	}
	
	/**
	 * 返回客户端工作流程视图链接地址
	 * @param processInstID
	 * @return
	 * @throws WFException 
	 */
	public static String getProcessView(String processInstID,WsClient wsclient) throws WFException{
		
		// The server base URL is combined with the configured path, whose &&&INSTANCE_ID&&&,
		// &&&SAMLart&&& and &&&ORG&&& placeholders are filled below.
		String url = wsclient.getMelvirelUrl() + ConfigUtil.getPimUrl();
		
		String SAMLArt = "";
		
		try {
			
			// The artifact is URL-encoded because it becomes a query parameter and may contain
			// characters such as + or /.
			SAMLArt = URLEncoder.encode(wsclient.getSamlArtifact(),"UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
		
		// Only the artifact is encoded; the instance ID and organization are inserted as given,
		// and replaceAll will interpret any $ or \ in them as group references.
		url = url.replaceAll("&&&INSTANCE_ID&&&", processInstID).replaceAll("&&&SAMLart&&&", SAMLArt).replaceAll("&&&ORG&&&", wsclient.getOrganization());
		
		return url;
	}
	
	public static String excuteProcess(String processInstID,Map<String,Object> hm,Participant participant,WsClient wsclient) throws WFException{
		
		boolean isBO_IDexsit = false;
		
		try{
			
			Document start_msg = StartMsg.getStartMsgTemplate();
			
			// With no participant, any TO_USER, orgcode or roleclass already in hm is kept as the
			// caller set it.
			if(participant != null){
				//按参与者类型（1用户、3组织、2角色）设置对应的流程变量，其余置为空
				if(participant.getParticipantType().equals("1")){
					hm.put("TO_USER", participant.getParticipantID());
				}else{
					hm.put("TO_USER", "");
				}
				if(participant.getParticipantType().equals("3")){
					hm.put("orgcode", participant.getParticipantID());
				}else{
					hm.put("orgcode", "");
				}
				if(participant.getParticipantType().equals("2")){
					hm.put("roleclass", participant.getParticipantID());
				}else{
					hm.put("roleclass", "");
				}
			}
			
			// Every entry in hm becomes a field of the start message, so the participant keys set
			// above are written in too; each value is cast to String, and a non-String value
			// throws ClassCastException, which is wrapped below.
			Set set = hm.keySet();
			Iterator iterator = set.iterator();
			while(iterator.hasNext()){
				
				String key = (String)iterator.next();
				String value = (String)hm.get(key);
				
				// A null jobID value makes length() throw NullPointerException; an empty one
				// leaves the flag false and fails at the check below.
				if(key.equals("jobID") && value.length() > 0){
					isBO_IDexsit = true;
				}
				
				StartMsg.setData(start_msg, key, value);
			}
			
			// The check runs after all fields are written, so the request is only rejected, never
			// partly sent, when jobID is missing.
			if(!isBO_IDexsit){
				throw new WFException("jobID can not be null!");
			}
				
			// The template is parsed fresh on each call, so the constant string is never mutated
			// and concurrent calls do not share a document.
			Document d = DocumentHelper.parseText(soap_Excuteprocess);
				
			Element ReceiverElement =  (Element)d.selectSingleNode(".//*[local-name()='receiver']");
				
			ReceiverElement.setText(processInstID);
				
			Element MsgElement = (Element)d.selectSingleNode(".//*[local-name()='message']");
			
			// Moving the start message's root into the message element nests the whole StartMsg
			// document inside the SOAP body.
			MsgElement.add(start_msg.getRootElement());
				
			String response = wsclient.sendRequest(d.asXML());
				
			d = DocumentHelper.parseText(response);
				
			// The new instance's ID is read from the instance_id element of the reply; if that
			// element is absent, selectSingleNode returns null and the NullPointerException is
			// wrapped.
			return d.selectSingleNode(".//*[local-name()='instance_id']").getText();
			
		}catch(Exception e){
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
	}
	
	/*
	 * 获取启动消息的Message Map 数据
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,Object> getMessageMapData(String processInstID,List<String> keylist,WsClient wsclient) throws WFException{
		
		try{
			
			// This compares the raw server status string "RUNNING", not the converted form used by
			// getProcessInstance.
			String status = getProcessInstanceStatus(processInstID, wsclient);
			
			int count = 0;
			
			// Polls at most 120 times at UcloudConstants.loop_interval, printing the status to
			// standard output on each wait.
			while(status.equals("RUNNING")){
				if(count < 120){
					System.out.println(status);
					Thread.sleep(UcloudConstants.loop_interval);
				}else{
					break;
				}
				status = getProcessInstanceStatus(processInstID, wsclient);
				count++;
			}
			
			// As in getSubProcessInstance, count reaches 120 only through the break, so this
			// throws only when the instance is still RUNNING after the last allowed wait.
			if(count == 120 && status.equals("RUNNING")){
				throw new WFException("can't find process instance by instance id: \"" + processInstID + "\"");
			}
			
			String req = soap_GetProcessInstances;
				
			req = req.replaceAll("&&&INSTANCE_ID&&&", Matcher.quoteReplacement(escapeXml(processInstID)));
			
			String response = wsclient.sendRequest(req);
						
			Document d = DocumentHelper.parseText(response);
				
			// A missing StartMsg yields null rather than an empty map, so callers must check for
			// null.
			Element StartMsgElement =  (Element)d.selectSingleNode(".//*[local-name()='Start']/*[local-name()='StartMsg']");
				
			if(StartMsgElement == null){
				return null;
			}
				
			Map<String,Object> hm = new HashMap<String,Object>();
				
			Iterator<Element> iter = StartMsgElement.elementIterator();

			// Every direct child of StartMsg becomes one entry keyed by element name; if two
			// children share a name, the later text overwrites the earlier.
			while(iter.hasNext()){
				
				Element tmp = iter.next();
					
				hm.put(tmp.getName(), tmp.getText());
			}

			// A null keylist means no filtering, and the full map is returned.
			if(keylist == null){
				
				return hm;
				
			}
				
			// Requested keys absent from the message are left out rather than mapped to null, so
			// the result can hold fewer keys than keylist; e.g. keylist [jobID, foo] with only
			// jobID present gives {jobID=...}.
			Map<String,Object> m = new HashMap<String,Object>();
				
			Iterator<String> i = keylist.iterator();
				
			while(i.hasNext()){
				
				String tmpkey = i.next();
					
				if(hm.get(tmpkey) != null){
					
					m.put(tmpkey, hm.get(tmpkey));
					
				}
			}
				
			return m;
		}catch(Exception e){
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
	}
	
	public static String getProcessInstanceStatus(String processInstID,WsClient wsclient) throws WFException{
		
		try{
			
			String req = soap_GetProcessInstances;
			
			// Reuses the template that also selects MESSAGE_MAP; only the first STATUS element in
			// the reply is read.
			req = req.replaceAll("&&&INSTANCE_ID&&&", Matcher.quoteReplacement(escapeXml(processInstID)));
			
			String response = wsclient.sendRequest(req);
				
			Document d = DocumentHelper.parseText(response);
				
			Element StatusElement =  (Element)d.selectSingleNode(".//*[local-name()='STATUS']");
				
			String status = "";
				
			// A reply without STATUS yields "" rather than null, which callers such as the polling
			// loop treat as not RUNNING.
			if(StatusElement != null){
				status = StatusElement.getText();
			}

			return status;
			
		}catch(Exception e){
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
		
	}
	
	/**
	 * 根据流程实例过滤器得到流程实例列表
	 * @param processinstancefilter
	 * @return
	 * @throws WFException 
	 */
	public static final List<ProcessInstance> getProcessInstanceList(ProcessInstanceFilter processinstancefilter,WsClient wsclient) throws WFException{
		
		// Validation happens before any request, and these WFExceptions carry plain messages
		// rather than stack traces.
		if(processinstancefilter == null){
			
			throw new WFException("processinstancefilter不能为空!");
			
		}
		
		PageCondition pageCondition = processinstancefilter.getPageCondition();
		
		if(pageCondition == null){
			
			throw new WFException("PageCondition不能为空!");
			
		}
		
		int begin = pageCondition.getBegin();
		
		int length  = pageCondition.getLength();
		
		// begin is the zero-based cursor position and length the page size; e.g. begin 20, length
		// 10 asks for rows 21 through 30.
		if(begin < 0){
			
			throw new WFException("PageCondition Begin要大于等于0!");
			
		}
		
		if(length <= 0){
			
			throw new WFException("PageCondition Length要大于0");
			
		}
		
		// The query joins the two instance tables on the instance ID, and each non-empty filter
		// below appends one AND clause; string values have single quotes doubled by escapeSql.
		String sql = "SELECT PROCESS_INSTANCE_ID FROM PROCESS_INSTANCE, UCLOUD_PROCESS_INSTANCE WHERE INSTANCE_ID = PROCESS_INSTANCE_ID ";
		
		String appId = processinstancefilter.getAppId();
		
		if(appId != null && !"".equals(appId)){
			
			sql += " and APP_ID = '" + escapeSql(appId) + "'";
			
		}
		
		String modelId = processinstancefilter.getProcessModelID();
		
		if(modelId != null && !"".equals(modelId)){
			
			sql += " and PROCESS_MODEL_ID = '" + escapeSql(modelId) + "'";
			
		}
		
		String startAccountId = processinstancefilter.getStartAccountID();
		
		if(startAccountId != null && !"".equals(startAccountId)){
			
			sql += " and USER_NAME = '" + escapeSql(startAccountId) + "'";
			
		}
		
		String modelName = processinstancefilter.getProcessModelName();
		
		if(modelName != null && !"".equals(modelName)){
			
			// Splitting on commas and collecting into a TreeSet removes duplicates and sorts the
			// names, e.g. "b,a,b" gives ['a', 'b'], which toString renders as "['a', 'b']"; the
			// substring strips the brackets to "'a', 'b'" for the IN list.
			String[] modelNameArray =  modelName.split(",");
			
			Set<String> treeSet = new TreeSet<String>();
			
			for(String mn : modelNameArray){
				
				treeSet.add("'" + escapeSql(mn) + "'");
				
			}
			
			String mnStr = treeSet.toString();
			
			if(!"".equals(mnStr)){
				
				sql += " and PROCESS_MODEL_NAME in (" + mnStr.substring(1, mnStr.length() - 1) + ")";
			
			}
		}
		
		String status = processinstancefilter.getProcessInstStatus();
		
		if(status != null && !"".equals(status)){
			
			// The status must be a numeric string; it is mapped to the stored code by
			// StatusMapUtil, and a non-numeric value throws NumberFormatException outside the try,
			// so it is not wrapped.
			status = StatusMapUtil.getProcessStatusCode(Integer.parseInt(status));
			
			sql += " and STATUS = '" + status + "'";
			
		}
		
		// Dates are formatted in GMT, so a filter date is compared as UTC wall-clock text, e.g.
		// 08:00 at UTC+8 becomes 00:00.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		
		Date beginStartDate = processinstancefilter.getBeginStartDate();
		
		Date beginEndDate = processinstancefilter.getBeginEndDate();
		
		
		if(beginStartDate != null && !"".equals(beginStartDate)){
			
			sql += " and CREATE_DATE >= '" + df.format(beginStartDate) + "'";
			
		}
		
		if(beginEndDate != null && !"".equals(beginEndDate)){
			
			sql += " and CREATE_DATE <= '" + df.format(beginEndDate) + "'";
			
		}
		
		Date startDate = processinstancefilter.getEndStartDate();
		
		Date endDate = processinstancefilter.getEndEndDate();
		
		
		if(startDate != null && !"".equals(startDate)){
			
			sql += " and DUE_DATE >= '" + df.format(startDate) + "'";
			
		}
		
		if(endDate != null && !"".equals(endDate)){
			
			sql += " and DUE_DATE <= '" + df.format(endDate) + "'";
			
		}

		String ureq = soap_GetUcloudProcessInstanceList;
		
		// The first request returns only the IDs of the requested page, with paging done by the
		// cursor rather than in SQL.
		ureq = ureq.replaceAll("&&&POSITION&&&", String.valueOf(begin)).replaceAll("&&&NUMROWS&&&", String.valueOf(length)).replaceAll("&&&QureyUPI&&&", Matcher.quoteReplacement(sql));
		
		List<ProcessInstance> list = new ArrayList<ProcessInstance>();
		
		try{
			
			String response = wsclient.sendRequest(ureq);
			
			// Returns "" for an empty page, in which case the empty list is returned without a
			// second request.
			String instanceIdStr = getConditionByInstanceId(response);
			
			if("".equals(instanceIdStr)){
				
				return list;
				
			}
			
			// The second query fetches full rows for exactly those IDs, ordered newest first, so
			// the page order comes from this sort, not the first query.
			String sql0 = "SELECT PI.INSTANCE_ID,PI.PARENT_ID,PI.ORGANIZATION,PI.MODEL_ID,PI.PROCESS_NAME,PI.STATUS,PI.START_TIME,PI.USER_NAME,PID.INSTANCE_DATA  FROM PROCESS_INSTANCE PI LEFT JOIN PROCESS_INSTANCE_DATA PID ON PID.INSTANCE_ID = PI.INSTANCE_ID WHERE PI.INSTANCE_ID in(" + instanceIdStr + ")";
				
			sql0 += " ORDER BY PI.START_TIME DESC";
			
			String req = soap_getProcessInstanceList;
			
			// The IDs come from the server's own reply and are already quoted by
			// getConditionByInstanceId.
			req = req.replaceAll("&&&POSITION&&&", String.valueOf(begin)).replaceAll("&&&NUMROWS&&&", String.valueOf(length)).replaceAll("&&&QureyPI&&&", sql0);
				
			response = wsclient.sendRequest(req);
					
			list = strToProcessInstanceList(response);
			
			return list;
			
			
		}catch(Exception e){
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
	}
	
	private static String getConditionByInstanceId(String response) throws Exception{
		
		Document d = DocumentHelper.parseText(response);
		
		// Each UCLOUD_PROCESS_INSTANCE element in the reply is one row carrying a
		// PROCESS_INSTANCE_ID.
		List list = d.selectNodes(".//*[local-name()='UCLOUD_PROCESS_INSTANCE']");
		
		Set<String> treeSet = new TreeSet<String>();
		
		for(int i=0;i<list.size();i++){
			
			Element e = (Element)list.get(i);
			
			String instanceId = MsgUtil.getTextFromElement(e, ".//*[local-name()='PROCESS_INSTANCE_ID']");
			
			// The TreeSet removes duplicate IDs and sorts them, so the IN list does not repeat an
			// ID.
			treeSet.add("'" + instanceId + "'");
			
		}
		
		// An empty set renders as "[]", which the substring below reduces to "", the value the
		// list method treats as no results.
		String instanceIdStr = treeSet.toString();
		
		if("".equals(instanceIdStr)){
			
			return instanceIdStr;
			
		}
		
		// Strips the brackets, e.g. "['A', 'B']" becomes "'A', 'B'", ready for an SQL IN list.
		instanceIdStr = instanceIdStr.substring(1, instanceIdStr.length() - 1);
		
		return instanceIdStr;
	}
	
	/**
	 * 转义SQL字符串字面量中的单引号
	 * @param value
	 * @return
	 */
	private static String escapeSql(String value){
		
		return value.replace("'", "''");
	}
	
	/**
	 * 返回流程实例总数
	 * @param processinstancefilter
	 * @return
	 * @throws WFException 
	 */
	public static int getProcessInstanceCount(ProcessInstanceFilter processinstancefilter,WsClient wsclient) throws WFException{
		
		// No PageCondition is required here because the count query always reads a single row.
		if(processinstancefilter == null){
			
			throw new WFException("processinstancefilter不能为空!");
			
		}
		
		// Builds the same filter clauses as getProcessInstanceList, so a count and a page agree
		// for the same filter; a change to one filter should be made in both methods.
		String sql = "SELECT COUNT(*) as INSTANCE_COUNT FROM PROCESS_INSTANCE, UCLOUD_PROCESS_INSTANCE WHERE INSTANCE_ID = PROCESS_INSTANCE_ID ";
		
		String appId = processinstancefilter.getAppId();
		
		if(appId != null && !"".equals(appId)){
			
			sql += " and APP_ID = '" + escapeSql(appId) + "'";
			
		}
		
		String modelId = processinstancefilter.getProcessModelID();
		
		if(modelId != null && !"".equals(modelId)){
			
			sql += " and PROCESS_MODEL_ID = '" + escapeSql(modelId) + "'";
			
		}
		
		String startAccountId = processinstancefilter.getStartAccountID();
		
		if(startAccountId != null && !"".equals(startAccountId)){
			
			sql += " and USER_NAME = '" + escapeSql(startAccountId) + "'";
			
		}
		
		String modelName = processinstancefilter.getProcessModelName();
		
		if(modelName != null && !"".equals(modelName)){
			
			String[] modelNameArray =  modelName.split(",");
			
			Set<String> treeSet = new TreeSet<String>();
			
			for(String mn : modelNameArray){
				
				treeSet.add("'" + escapeSql(mn) + "'");
				
			}
			
			String mnStr = treeSet.toString();
			
			if(!"".equals(mnStr)){
				
				sql += " and PROCESS_MODEL_NAME in (" + mnStr.substring(1, mnStr.length() - 1) + ")";
			
			}
		}
		
		String status = processinstancefilter.getProcessInstStatus();
		
		if(status != null && !"".equals(status)){
			
			status = StatusMapUtil.getProcessStatusCode(Integer.parseInt(status));
			
			sql += " and STATUS = '" + status + "'";
			
		}
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		
		Date beginStartDate = processinstancefilter.getBeginStartDate();
		
		Date beginEndDate = processinstancefilter.getBeginEndDate();
		
		
		if(beginStartDate != null && !"".equals(beginStartDate)){
			
			sql += " and CREATE_DATE >= '" + df.format(beginStartDate) + "'";
			
		}
		
		if(beginEndDate != null && !"".equals(beginEndDate)){
			
			sql += " and CREATE_DATE <= '" + df.format(beginEndDate) + "'";
			
		}
		
		Date startDate = processinstancefilter.getEndStartDate();
		
		Date endDate = processinstancefilter.getEndEndDate();
		
		
		if(startDate != null && !"".equals(startDate)){
			
			sql += " and DUE_DATE >= '" + df.format(startDate) + "'";
			
		}
		
		if(endDate != null && !"".equals(endDate)){
			
			sql += " and DUE_DATE <= '" + df.format(endDate) + "'";
			
		}

		String ureq = soap_GetUcloudProcessInstanceList;
		
		// Cursor position 0 with one row is enough because COUNT(*) returns exactly one row.
		ureq = ureq.replaceAll("&&&POSITION&&&", "0").replaceAll("&&&NUMROWS&&&", "1").replaceAll("&&&QureyUPI&&&", Matcher.quoteReplacement(sql));
		
		int count = 0;
		
		try{
			
			String response = wsclient.sendRequest(ureq);
			
			Document d = DocumentHelper.parseText(response);
			
			// If INSTANCE_COUNT is missing, selectSingleNode returns null and the
			// NullPointerException is wrapped; an empty value returns 0.
			String instanceCount = d.selectSingleNode(".//*[local-name()='INSTANCE_COUNT']").getText();
			
			if(instanceCount == null || "".equals(instanceCount)){
				
				return count;
			}
			
			return Integer.parseInt(instanceCount);
			
			
		}catch(Exception e){
			
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
			
		}
	}
	
	/**
	 * 递归获取该流程实例下的所有子流程实例，包括它自身
	 * @param processInstID
	 * @param wsclient
	 * @return
	 * @throws WFException 
	 */
	@SuppressWarnings("unchecked")
	public static String getAllSubProcessInstByInsID(String processInstID,WsClient wsclient) throws WFException{
		
		// The argument is placed raw into IN (...), so it may be one ID or an already quoted,
		// comma-separated list, which is how the recursive calls below pass a whole level of
		// children at once.
		String sql = "SELECT INSTANCE_ID AS INSTANCE_ID" + " FROM PROCESS_INSTANCE" + " WHERE PARENT_ID IN (" + processInstID + ")";
		
		String req = Constants.getQueryAdminDataReq(sql);
		
		
		try {
			
			String response = wsclient.sendRequest(req.replaceAll("&&&sql&&&", sql));
			
			Document document = DocumentHelper.parseText(response);
			
			List<Node> nodelist = document.selectNodes(".//*[local-name()='INSTANCE_ID']");
			
			// No children ends the recursion, returning just the argument unchanged.
			if(nodelist == null || nodelist.size() == 0) {
				
				return processInstID;
				
			}else {
				
				String tmp = "";
				
				// Builds a quoted, comma-separated list of this level's child IDs, e.g. children A
				// and B give "'A','B'".
				for(int i = 0;i < nodelist.size(); i++) {
					
					if(i == 0) {
						
						tmp += "'" + nodelist.get(i).getText() + "'";
						
					}else {
						
						tmp += ",'" + nodelist.get(i).getText() + "'";
						
					}
				}
				
				// Each level costs one request, and the recursion depth equals the depth of the
				// tree; e.g. R with children A, B, where A has child C, gives "R," then "'A','B',"
				// then "'C'", so the result is "R,'A','B','C'" with the starting ID left unquoted.
				return processInstID + "," + getAllSubProcessInstByInsID(tmp, wsclient);
			}
			
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}
}
