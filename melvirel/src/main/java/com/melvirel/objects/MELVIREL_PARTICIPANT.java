/*
 * Resolves workflow participants into user accounts by sending SOAP requests through a WsClient
 * and reading the XML replies with dom4j. Request templates carry &&&NAME&&& markers that are
 * filled with String.replaceAll before sending. Candidate users for an activity come from one of
 * two paths. In the first, six dimension values (product, area, major, org, abstract role, org
 * type) are sent to a role lookup, each returned role ID is expanded into accounts by a second
 * request, and each account becomes a type "1" participant. In the second, when an activity reuses
 * another activity's participants, the users who completed that activity are read by SQL. Caught
 * exceptions are rethrown as WFException carrying the stack trace text, except in getParticipants
 * when that text reports no data found.
 */
package com.melvirel.objects;

import com.melvirel.exception.ExceptionUtil;
import com.melvirel.util.DnUtil;
import com.melvirel.util.MsgUtil;
import com.melvirel.webservice.WsClient;
import com.melvirel.webservice.util.Constants;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.objects.Participant;
import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class MELVIREL_PARTICIPANT
{
  /**
   * getParticipant fills this template with just one of ACCOUNT_ID, ORG_ID or ROLE_ID, chosen by
   * participant type, and always leaves RESOURCE_ID blank.
   */
  private final static String SOAP_GETPARTICIPANT =
    "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetParticipant " +
      "xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\" preserveSpace=\"no\" qAccess=\"0\" qValues=\"\"><ACCOUNT_ID>&&&ACCOUNT_ID&&&</ACCOUNT_ID><ORG_ID>&&&ORG_ID&&&</ORG_ID><ROLE_ID>&&&ROLE_ID&&&</ROLE_ID><RESOURCE_ID>&&&RESOURCE_ID&&&</RESOURCE_ID></GetParticipant></SOAP:Body></SOAP:Envelope>";

  /**
   * Role lookup by six dimensions, filled by getParticipants; the activity-instance overload of
   * getProbableParticipants reaches it through the alias below and sends ORG_TYPE_ID empty.
   */
  private final static String SOAP_FindAaaaRoleObjectsByDimensions =
	    "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><FindAaaaRoleObjectsByDimensions " +
	      "xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud.aaaa\"><PRODUCT_ID>&&&PRODUCT_ID&&&</PRODUCT_ID><AREA_ID>&&&AREA_ID&&&</AREA_ID><MAJOR_ID>&&&MAJOR_ID&&&</MAJOR_ID><ORG_ID>&&&ORG_ID&&&</ORG_ID><ABSTRACT_ROLE_ID>&&&ABSTRACT_ROLE_ID&&&</ABSTRACT_ROLE_ID><ORG_TYPE_ID>&&&ORG_TYPE_ID&&&</ORG_TYPE_ID></FindAaaaRoleObjectsByDimensions></SOAP:Body></SOAP:Envelope>";

  /**
   * Expands one role ID into the accounts that hold it; filled only by getAccountByRoleId.
   */
  private final static String SOAP_GetUserByRoleId =
    "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetUserByRoleId " +
      "xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud.aaaa\"><ROLE_ID>&&&ROLE_ID&&&</ROLE_ID></GetUserByRoleId></SOAP:Body></SOAP:Envelope>";

  private final static String SOAP_FindRoleListByDimensions = SOAP_FindAaaaRoleObjectsByDimensions;

	public MELVIREL_PARTICIPANT() {
	}

	/**
	 * Asks the service for the users behind one participant and returns the text of the first
	 * 'return' element in the reply, as MsgUtil reads it.
	 */
	public static String getParticipant(Participant participant,
			WsClient wsclient) throws WFException {
		String req = SOAP_GETPARTICIPANT;
		// Type "1" puts the ID in ACCOUNT_ID, "3" in ORG_ID and "2" in ROLE_ID; any other type
		// leaves all three empty. For example, a type "2" participant with ID R1 sends ROLE_ID R1
		// with empty ACCOUNT_ID and ORG_ID. Each value goes through xmlText so markup characters
		// and replacement metacharacters reach the XML literally.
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
			// A failed send or a reply that is not well-formed XML both end up as a WFException
			// whose message is the full stack trace.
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

  /**
   * Makes one request per list entry, in list order, and joins the results with ';'. For example,
   * three entries returning a, b and c give "a;b;c". An entry whose lookup returns empty text
   * still adds its separator, so two empty results give ";". A null or empty list is rejected
   * before any request is sent.
   */
  public static String getParticipant(List<Participant> participant_list, WsClient wsclient) throws WFException
  {
    if (participant_list == null || participant_list.isEmpty())
      throw new WFException("Participant can not be empty");

    Iterator<Participant> iterator = participant_list.iterator();
    String userdns = "";
    int i = 0;
    while(iterator.hasNext())
    {
      Participant tmp = iterator.next();
      // The counter keeps the separator off the first result only.
      if(i == 0)
        userdns += (getParticipant(tmp, wsclient));
      else
        userdns += (";" + getParticipant(tmp, wsclient));
      i++;
    }
    return userdns;
  }

  /**
   * Reads the static assignment of activityID for this process instance. A non-empty
   * SAME_PARTICIPANT_ACTIVITY names another activity whose completers are reused, then
   * deduplicated and sorted. Otherwise candidates are resolved from the static and runtime
   * dimensions by getParticipants.
   */
  public static List<Participant> getProbableParticipants(String processInstID, String activityID,
    LinkedHashMap<String, Object> RuntimeParticipant, WsClient wsclient) throws WFException
  {
    HashMap<String, String> hm = MELVIREL_PROCESS_ACTIVITY.GetActivityStaticAssignment(processInstID, wsclient).get(activityID);

    if(hm.get("SAME_PARTICIPANT_ACTIVITY")!=null && hm.get("SAME_PARTICIPANT_ACTIVITY").length()>0)
    {
      return sortParticipantList(MELVIREL_PARTICIPANT.getOriginalParticipantForActivity(processInstID, hm.get("SAME_PARTICIPANT_ACTIVITY"), wsclient));
    }
    else
    {
      return getParticipants(hm, RuntimeParticipant, wsclient);
    }
  }

	/**
	 * Resolves next-step candidates from the first task instance of the activity instance.
	 * Dimension values come from the task's StartMsg_model, and NEXT_ACTIVITY_PARTICIPANT entries
	 * are used for any that are empty there. Unlike getParticipants, the result is neither sorted
	 * nor deduplicated.
	 */
	public static List<Participant> getProbableParticipants(
			String processInstID, String activityInstID, WsClient wsclient)
			throws WFException 
	{
		TaskInstance ti;
		try {
			// Only the first task instance is used. An empty list makes get(0) throw, and that
			// exception is wrapped as a WFException below.
			ti = MELVIREL_TASK_INSTANCE.GetTaskInstByActivityInst(
					activityInstID, wsclient).get(0);
			String task_data = MELVIREL_TASK_INSTANCE
					.getActivityExtendAttributes(ti.getTaskInstID(), wsclient);
			Document d = DocumentHelper.parseText(task_data);
			String fields_list = MsgUtil
					.getTextFromElement(
							(Element) d
									.selectSingleNode(".//*[local-name()='ACTIVITY_PROPERTIES']"),
							".//*[local-name()='NEXT_ACTIVITY_PARTICIPANT']");
		
			// With no NEXT_ACTIVITY_PARTICIPANT text the method returns null, before any role
			// request is sent.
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


			// Entries are comma-separated KEY=value pairs matched by prefix, and the value is
			// everything after the first '='. For example, "ORG=10,ROLE=R2" sets nORG to "10" and
			// nROLE to "R2". A later entry with the same prefix overwrites an earlier one. An
			// entry without '=' yields the whole entry, because indexOf returns -1 and the
			// substring then starts at 0.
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

			// Start-message values take priority, and a NEXT_ACTIVITY_PARTICIPANT value is used
			// only where the start-message value is empty. For example, gORG "" and nORG "10" give
			// ORG "10".
			String ROLE = (gROLE.equals("") ? nROLE : gROLE);
			String ORG = (gORG.equals("") ? nORG : gORG);
			String MAJOR=(gMAJOR.equals("")?nMAJOR:gMAJOR);
			String PRODUCT=(gPRODUCT.equals("")?nPRODUCT:gPRODUCT);
			String AREA=(gAREA.equals("")?nAREA:gAREA);
			String req=SOAP_FindRoleListByDimensions;
			// The five dimension values pass through xmlText, and ORG_TYPE_ID is always sent empty
			// on this path.
			req=req.replaceAll("&&&PRODUCT_ID&&&", xmlText(PRODUCT)).replaceAll("&&&AREA_ID&&&", xmlText(AREA)).replaceAll("&&&MAJOR_ID&&&", xmlText(MAJOR)).replaceAll("&&&ORG_ID&&&", xmlText(ORG)).replaceAll("&&&ABSTRACT_ROLE_ID&&&", xmlText(ROLE)).replaceAll("&&&ORG_TYPE_ID&&&", "");
			String response=wsclient.sendRequest(req);
			d=DocumentHelper.parseText(response);
			// Each 'tuple' in the reply is one matching role; a reply with none makes the method
			// return null instead of an empty list.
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
				// Each role is expanded with its own request, and roles with no accounts are
				// skipped. An account held under several roles is added once per role.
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
					// Each resolved account is recorded as type "1", the code that getParticipant
					// maps to ACCOUNT_ID.
					p.setParticipantType("1");
					list.add(p);
				}
			}
			return list;
		} catch (Exception e) {
			throw new WFException(ExceptionUtil.getStackTrace(e), e);
		}
	}

  /**
   * Resolves candidates the same way as the fallback branch of getProbableParticipants. Here the
   * static values come from the process model's activity extend attributes, so no
   * SAME_PARTICIPANT_ACTIVITY reuse is checked.
   */
  public static List<Participant> getActivityParticipants(String processModelID, String activityID,
    LinkedHashMap<String, Object> RuntimeParticipant, WsClient wsclient) throws WFException
  {
    HashMap<String, String> hm = MELVIREL_PROCESS_ACTIVITY.getActivityExtendAttributesHashMap(processModelID, activityID, wsclient).get(activityID);
    return getParticipants(hm, RuntimeParticipant, wsclient);
  }

  /**
   * Selection sort in place by participant ID, ignoring case, that also removes any later entry
   * whose ID equals the current pass minimum, so each ID remains once. The same list object is
   * returned, and a null or one-element list comes back untouched. For example, [b, A, a] becomes
   * [A, b]: the first pass picks A, drops a, then swaps A to the front.
   */
  public static List<Participant> sortParticipantList(List<Participant> oldList)
  {
    if(oldList != null && oldList.size()>1)
    {
      Participant temp = null;
      int min = 0;
      for(int i = 0 ; i < oldList.size()-1 ; i++)
      {
        min = i;
        for(int j = i+1 ; j < oldList.size() ; j++)
        {
          if(oldList.get(j).getParticipantID().compareToIgnoreCase(oldList.get(min).getParticipantID())==0)
          {
            // After a removal, j is stepped back so the element shifted into slot j is still
            // compared, and size() is re-read on each loop test.
            oldList.remove(j);
            j--;
          }
          else if(oldList.get(j).getParticipantID().compareToIgnoreCase(oldList.get(min).getParticipantID())<0)
          {
            min = j;
          }
        }
        if(i != min)
        {
          temp = oldList.get(min);
          oldList.set(min , oldList.get(i));
          oldList.set(i , temp);
        }
      }
    }
    return oldList;
  }

  /**
   * Merges static activity values with runtime values and resolves them to accounts through the
   * two-step role lookup. Returns a sorted, deduplicated list, an empty list when the roles have
   * no accounts, or null when no role matches.
   */
  @SuppressWarnings("rawtypes")
  private static List<Participant> getParticipants(HashMap<String, String> activityParticipant,
    HashMap<String, Object> RuntimeParticipant, WsClient wsclient) throws WFException
  {
    List<Participant> list = new ArrayList<Participant>();
    try
    {
      String static_USER = "";
      String static_ROLE = "";
      String static_ORG = "";
      String static_MAJOR = "";
      String static_PRODUCT = "";
      String static_AREA = "";
      String static_ORGTYPE = "";

      // A null or empty static map leaves every static value as an empty string.
      if(activityParticipant != null && activityParticipant.size() != 0)
      {
        Set set = activityParticipant.keySet();
        for (Iterator iterator = set.iterator(); iterator.hasNext();)
        {
          String key = (String)iterator.next();
          String value = activityParticipant.get(key);
          if(key.equals("USER"))
            static_USER = value;
          if(key.equals("ROLE"))
            static_ROLE = value;
          if(key.equals("ORG"))
            static_ORG = value;
          if(key.equals("MAJOR"))
            static_MAJOR = value;
          if(key.equals("PRODUCT"))
            static_PRODUCT = value;
          if(key.equals("AREA"))
            static_AREA = value;
          if(key.equals("ORGTYPE"))
            static_ORGTYPE = value;
        }
      }

      String runtime_USER = "";
      String runtime_ORG = "";
      String runtime_ROLE = "";
      String runtime_MAJOR = "";
      String runtime_PRODUCT = "";
      String runtime_AREA = "";
      String runtime_ORGTYPE = "";

      if(RuntimeParticipant != null)
      {
        Set set = RuntimeParticipant.keySet();
        for (Iterator iterator = set.iterator(); iterator.hasNext();)
        {
          String key = (String)iterator.next();
          // Null runtime entries are skipped. Non-null entries are cast to String, so a non-String
          // value fails the cast and lands in the catch below.
          if(RuntimeParticipant.get(key) ==null)
          {
            continue;
          }
          String value = (String) RuntimeParticipant.get(key);
          if(key.equals("TO_USER"))
            runtime_USER = value;
          if(key.equals("orgcode"))
            runtime_ORG = value;
          if(key.equals("roleclass"))
            runtime_ROLE = value;
          if(key.equals("majorcode"))
            runtime_MAJOR = value;
          if(key.equals("productcode"))
            runtime_PRODUCT = value;
          if(key.equals("areacode"))
            runtime_AREA = value;
          if(key.equals("ORG_TYPE"))
            runtime_ORGTYPE = value;
        }
      }
    
      // A runtime value replaces the static one only when it is non-empty. For example,
      // runtime_ORG "" and static_ORG "20" give ORG "20".
      String ROLE = (runtime_ROLE.length()>0) ? runtime_ROLE : static_ROLE;
      String ORG = (runtime_ORG.length()>0) ? runtime_ORG : static_ORG;
      String MAJOR = (runtime_MAJOR.length()>0) ? runtime_MAJOR : static_MAJOR;
      String PRODUCT = (runtime_PRODUCT.length()>0) ? runtime_PRODUCT : static_PRODUCT;
      String AREA = (runtime_AREA.length()>0) ? runtime_AREA : static_AREA;
      String ORGTYPE = (runtime_ORGTYPE.length()>0) ? runtime_ORGTYPE : static_ORGTYPE;
    
      // ORG_TYPE_ID carries ORGTYPE here, unlike the activity-instance lookup, which leaves it
      // empty.
      String req = SOAP_FindAaaaRoleObjectsByDimensions;
      req = req.replaceAll("&&&PRODUCT_ID&&&", PRODUCT);
      req = req.replaceAll("&&&AREA_ID&&&", AREA);
      req = req.replaceAll("&&&MAJOR_ID&&&", MAJOR);
      req = req.replaceAll("&&&ORG_ID&&&", ORG);
      req = req.replaceAll("&&&ABSTRACT_ROLE_ID&&&", ROLE);
      req = req.replaceAll("&&&ORG_TYPE_ID&&&", ORGTYPE);
     
      String response = wsclient.sendRequest(req);
      Document d = DocumentHelper.parseText(response);
      List<Node> nodelist = d.selectNodes(".//*[local-name()='tuple']");
      
      if(nodelist != null && !nodelist.isEmpty())
      {
        Iterator iterator = nodelist.iterator();
        while(iterator.hasNext())
        {
          Node node = (Node)iterator.next();
          List<Node> AccountList = getAccountByRoleId(node.selectSingleNode(".//*[local-name()='AAAA_ROLE_ID']").getText(), wsclient);
          if(AccountList != null && !AccountList.isEmpty())
          {
            Iterator account_iterator = AccountList.iterator();
            while(account_iterator.hasNext())
            {
                Node account_node = (Node) account_iterator.next();
                Participant p = new Participant();
                p.setParticipantID(account_node.selectSingleNode(".//*[local-name()='AAAA_USER_ACCOUNT_ID']").getText());
                p.setParticipantType("1");
                list.add(p);
            }
          }
        }     
        return sortParticipantList(list);
      }
      return null;
    }
    catch (Exception e)
    {
      String exception_details = ExceptionUtil.getStackTrace(e);
      // A failure whose stack trace contains "No data found from 4A" is treated as no further
      // data, and the accounts gathered before it are returned sorted. Any other failure is
      // rethrown.
      if(exception_details.contains("No data found from 4A"))
      {
        return sortParticipantList(list);
      }else{
        throw new WFException(exception_details, e);
      }
    }
  }

	/**
	 * Sends one GetUserByRoleId request and returns the reply's 'tuple' nodes; callers read
	 * AAAA_USER_ACCOUNT_ID from each. Exceptions propagate to the caller's own handler.
	 */
	private static List<Node> getAccountByRoleId(String ROLE_ID,WsClient wsclient) throws Exception
	{
		String req=SOAP_GetUserByRoleId;
		req=req.replaceAll("&&&ROLE_ID&&&", xmlText(ROLE_ID));
		String response=wsclient.sendRequest(req);
		return DocumentHelper.parseText(response).selectNodes(".//*[local-name()='tuple']");
	}

  /**
   * Collects the owners of WAITING tasks across the given process instance and the sub-process
   * instances that getAllSubProcessInstByInsID returns for it. The ID is wrapped in quotes for
   * that call, and the returned text becomes the IN list. Each TASK_OWNER becomes a type "1"
   * participant, with duplicates kept and no sorting.
   */
  public static List<Participant> findDoingParticipant(String processInstID, WsClient wsclient) throws WFException
  {

    List<Participant> list = new ArrayList<Participant>();
    String all_process_instance_id = MELVIREL_PROCESS_INSTANCE.getAllSubProcessInstByInsID("'" + processInstID + "'", wsclient);

    String sql = "SELECT TASK_OWNER AS TASK_OWNER FROM UCLOUD_TASK_INSTANCE S WHERE S.PROCESS_INSTANCE_ID IN (" + all_process_instance_id + ") AND S.TASK_STATUS = 'WAITING'";
    String req = Constants.getUcloudSqlReq(sql, 0, 999999);
    try
    {
      String response = wsclient.sendRequest(req);
      Document document = DocumentHelper.parseText(response);
      List<Node> nodelist = document.selectNodes(".//*[local-name()='TASK_OWNER']");
      for (int i = 0; i < nodelist.size(); i++)
      {
        Participant p = new Participant();
        p.setParticipantID(nodelist.get(i).getText());
        p.setParticipantType("1");
        list.add(p);
      }
    }
    catch (Exception e)
    {
      throw new WFException(ExceptionUtil.getStackTrace(e), e);
    }
    return list;
  }
  
  /**
   * Finds the PROCESS_ACTIVITY row for activityID in this instance with the latest START_TIME. It
   * then reads the distinguished names of the distinct users who completed its child notification
   * tasks and converts each one to a user ID through DnUtil.
   */
  private static List<Participant> getOriginalParticipantForActivity(String processInstID, String activityID, WsClient wsclient) throws WFException
  {
    try
    {
      List<Participant> list = new ArrayList<Participant>();
      // escape the values placed inside the SQL string literals
      String safeInstID = String.valueOf(processInstID).replace("\\", "\\\\").replace("'", "''");
      String safeActivityID = String.valueOf(activityID).replace("\\", "\\\\").replace("'", "''");
      String sql = "SELECT DISTINCT_NAME AS DISTINCT_NAME FROM PARTICIPANT WHERE PARTICIPANT_ID IN " +
        "(SELECT DISTINCT COMPLETED_BY FROM NOTF_TASK_INSTANCE WHERE PARENT_TASK_ID = (SELECT P.MESSAGE_ID FROM PROCESS_ACTIVITY P WHERE P.INSTANCE_ID='" + safeInstID +
          "' AND P.ACTIVITY_ID ='" + safeActivityID + "' ORDER BY START_TIME DESC LIMIT 0,1))";
      String response = wsclient.sendRequest(Constants.getQueryAdminDataReq(sql));
      Document d = DocumentHelper.parseText(response);
      List<Node> dn_list = d.selectNodes(".//*[local-name()='DISTINCT_NAME']");
      for(int i=0 ; i<dn_list.size(); i++)
      {
        Participant p = new Participant();
        p.setParticipantID(DnUtil.getUserIdByUserDn(dn_list.get(i).getText()));
        p.setParticipantType("1");
        list.add(p);
      }
      return list;
    }
    catch (Exception e)
    {
      throw new WFException(ExceptionUtil.getStackTrace(e), e);
    }
  }

	/**
	 * Escapes the five XML special characters; for example, a<b&c becomes a&lt;b&amp;c. It then
	 * applies Matcher.quoteReplacement so that a '\' or '$' in the value is inserted literally by
	 * replaceAll rather than read as a group reference. A null value throws NullPointerException
	 * at value.length().
	 */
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
