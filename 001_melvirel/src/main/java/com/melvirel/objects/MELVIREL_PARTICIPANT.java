package com.melvirel.objects;

import com.melvirel.exception.ExceptionUtil;
import com.melvirel.util.MsgUtil;
import com.melvirel.webservice.WsClient;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.objects.Participant;
import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class MELVIREL_PARTICIPANT {
	private static final String SOAP_GETPARTICIPANT = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetParticipant xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\" preserveSpace=\"no\" qAccess=\"0\" qValues=\"\"><ACCOUNT_ID>&&&ACCOUNT_ID&&&</ACCOUNT_ID><ORG_ID>&&&ORG_ID&&&</ORG_ID><ROLE_ID>&&&ROLE_ID&&&</ROLE_ID><RESOURCE_ID>&&&RESOURCE_ID&&&</RESOURCE_ID></GetParticipant></SOAP:Body></SOAP:Envelope>";
	private static final String SOAP_FindRoleListByDimensions = "";
	private static final String SOAP_GetUserByRoleId = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetUserByRoleId xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud.aaaa\"><ROLE_ID>&&&ROLE_ID&&&</ROLE_ID></GetUserByRoleId></SOAP:Body></SOAP:Envelope>";

	public MELVIREL_PARTICIPANT() {
	}

	public static String getParticipant(Participant participant,
			WsClient wsclient) throws WFException {
		String req = SOAP_GETPARTICIPANT;
		req = req
				.replaceAll(
						"&&&ACCOUNT_ID&&&",
						xmlText(participant.getParticipantType().equals("1") ? participant
								.getParticipantID() : ""))
				.replaceAll(
						"&&&ORG_ID&&&",
						xmlText(participant.getParticipantType().equals("3") ? participant
								.getParticipantID() : ""))
				.replaceAll(
						"&&&ROLE_ID&&&",
						xmlText(participant.getParticipantType().equals("2") ? participant
								.getParticipantID() : ""))
				.replaceAll("&&&RESOURCE_ID&&&", "");
		
		    String userdns="";
			try {
				String response=wsclient.sendRequest(req);
				Document d=DocumentHelper.parseText(response);
				userdns = MsgUtil.getTextFromElement(d.getRootElement(),
						".//*[local-name()='return']");
			} catch (Exception e) {
				throw new WFException(ExceptionUtil.getStackTrace(e), e);
			}
			return userdns;
	}

	public static String getParticipant(List<Participant> participant_list,
			WsClient wsclient) throws WFException {
		if (participant_list.isEmpty()) {
			throw new WFException("Participant can not be empty");
		}
		Iterator<Participant> iterator = participant_list.iterator();
		String userdns = "";
		int i = 0;
		while (iterator.hasNext()) {
			Participant tmp = iterator.next();
			if (i == 0) {
				userdns += getParticipant(tmp, wsclient);
			} else {
				userdns += ";" + getParticipant(tmp, wsclient);
			}
			i++;
		}
		return userdns;
	}

	public static List<Participant> getProbableParticipants(
			String processInstID, String activityInstID, WsClient wsclient)
			throws WFException 
	{
		TaskInstance ti;
		try {
			ti = (TaskInstance) MELVIREL_TASK_INSTANCE.GetTaskInstByActivityInst(
					activityInstID, wsclient).get(0);
			String task_data = MELVIREL_TASK_INSTANCE
					.getActivityExtendAttributes(ti.getTaskInstID(), wsclient);
			Document d = DocumentHelper.parseText(task_data);
			String fields_list = MsgUtil
					.getTextFromElement(
							(Element) d
									.selectSingleNode(".//*[local-name()='ACTIVITY_PROPERTIES']"),
							".//*[local-name()='NEXT_ACTIVITY_PARTICIPANT']");
		
			if (fields_list.equals("")) {
				return null;
			}
		
			Element start_model_element = (Element) d.selectSingleNode(".//*[local-name()='StartMsg_model']");
			
			String gORG = MsgUtil.getTextFromElement(start_model_element, ".//*[local-name()='ORG_ID']");
			String gROLE = MsgUtil.getTextFromElement(start_model_element, ".//*[local-name()='ABSTRACT_ROLE_ID']");
			String gMAJOR = MsgUtil.getTextFromElement(start_model_element, ".//*[local-name()='MAJOR_ID']");
            String gPRODUCT = MsgUtil.getTextFromElement(start_model_element, ".//*[local-name()='PRODUCT_ID']");
            String gAREA = MsgUtil.getTextFromElement(start_model_element, ".//*[local-name()='AREA_ID']");
            
			String nROLE = "";
			String nORG = "";
			String nMAJOR="";
			String nPRODUCT="";
			String nAREA="";


			String[] fields = fields_list.split(",");
			for (int i = 0; i < fields.length; i++) {
				
				if(fields[i].startsWith("ORG"))
				{
					nORG=fields[i].substring(fields[i].indexOf("=") + 1,fields[i].length());
				}
				if (fields[i].startsWith("ROLE")) {
					nROLE = fields[i].substring(fields[i].indexOf("=") + 1,fields[i].length());
				}
				if(fields[i].startsWith("PRODUCT"))
				{
					nPRODUCT=fields[i].substring(fields[i].indexOf("=") + 1,fields[i].length());
				}
				if(fields[i].startsWith("MAJOR"))
				{
					nMAJOR=fields[i].substring(fields[i].indexOf("=") + 1,fields[i].length());
				}
				if(fields[i].startsWith("AREA"))
				{
					nAREA=fields[i].substring(fields[i].indexOf("=") + 1,fields[i].length());
				}
			}

			String ROLE = (gROLE == null ? nROLE : gROLE);
			String ORG = (gORG == null ? nORG : gORG);
			String MAJOR=(gMAJOR==null?nMAJOR:gMAJOR);
			String PRODUCT=(gPRODUCT==null?nPRODUCT:gPRODUCT);
			String AREA=(gAREA==null?nAREA:gAREA);
			String req=SOAP_FindRoleListByDimensions;
			req=req.replaceAll("&&&PRODUCT_ID&&&", xmlText(PRODUCT)).replaceAll("&&&AREA_ID&&&", xmlText(AREA)).replaceAll("&&&MAJOR_ID&&&", xmlText(MAJOR)).replaceAll("&&&ORG_ID&&&", xmlText(ORG)).replaceAll("&&&ABSTRACT_ROLE_ID&&&", xmlText(ROLE));
			String response=wsclient.sendRequest(req);
			d=DocumentHelper.parseText(response);
			List<Node> nodelist=d.selectNodes(".//*[local-name()='tuple']");
			if(nodelist.isEmpty())
			{
				return null;
			}
			Iterator iterator=nodelist.iterator();
			List<Participant> list=new ArrayList<Participant>();
			while(iterator.hasNext())
			{
				Node node=(Node)iterator.next();
				List<Node> AccountList=getAccountByRoleId(node.selectSingleNode(".//*[local-name()='AAAA_ROLE_ID']").getText(), wsclient);
				if(AccountList.isEmpty())
				{
					continue;
				}
				Iterator account_iterator=AccountList.iterator();
				while(account_iterator.hasNext())
				{
					Node account_node=(Node)account_iterator.next();
					Participant p=new Participant();
					p.setParticipantID(account_node.selectSingleNode(".//*[local-name()='AAAA_USER_ACCOUNT_ID']").getText());
					p.setParticipantType("1");
					list.add(p);
				}
			}
			return list;
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}
	
	private static List<Node> getAccountByRoleId(String ROLE_ID,WsClient wsclient) throws Exception
	{
		String req=SOAP_GetUserByRoleId;
		req=req.replaceAll("&&&ROLE_ID&&&", xmlText(ROLE_ID));
		String response=wsclient.sendRequest(req);
		return DocumentHelper.parseText(response).selectNodes(".//*[local-name()='tuple']");
	}

	private static String xmlText(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return Matcher.quoteReplacement(sb.toString());
	}
	
}
