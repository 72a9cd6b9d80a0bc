/*
 * Calls a notification web service by filling SOAP request templates and sending them through
 * WsClient.sendRequest. Each template marks its slots with &&&NAME&&& placeholders, which are
 * replaced with XML-escaped text. The three query methods build SQL text limited to the client's
 * user and to the non-empty fields of a NotificationFilter. Each value is SQL-escaped, and then
 * the whole statement is XML-escaped into the request. Responses are parsed with dom4j, and each
 * UCLOUD_NOTF_INSTANCE element is converted by NotfUtil. Any failure in sending, parsing or
 * converting is rethrown as a WFException.
 */
package com.melvirel.objects;

import com.melvirel.exception.ExceptionUtil;
import com.melvirel.util.NotfUtil;
import com.melvirel.util.StatusMapUtil;
import com.melvirel.webservice.WsClient;
import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.filters.NotificationFilter;
import com.unicom.ucloud.workflow.objects.NotificationInstance;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MELVIREL_NOTIFICATION_INSTANCE {

	/**
	 * Request that marks one notification as read; the slots are the instance id and the owner.
	 */
	private static final String soap_setNotificationToRead =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"> <SOAP:Body>"
					+ "<SetUcloudNotificationToRead xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\">"
					+ "<NOTF_INSTANCE_ID>&&&NOTF_INSTANCE_ID&&&</NOTF_INSTANCE_ID>"
					+ "<NOTF_OWNER>&&&NOTF_OWNER&&&</NOTF_OWNER>" + "</SetUcloudNotificationToRead>"
					+ "\t</SOAP:Body> </SOAP:Envelope>";
	
	/**
	 * List request: the cursor's position and numRows take the page begin and length, and the sql
	 * element carries the query.
	 */
	private static final String soap_getucloudnotifications =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetUcloudNotifications xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><cursor id=\"0\" position=\"&&&BEGIN&&&\" numRows=\"&&&LENGTH&&&\" sameConnection=\"false\" /><sql>&&&SQL&&&</sql></GetUcloudNotifications></SOAP:Body></SOAP:Envelope>";
	
	/**
	 * Count request with no cursor, so only the SQL slot is filled.
	 */
	private static final String soap_getsumucloudnotifications =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetSumUcloudNotifications xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><sql>&&&SQL&&&</sql></GetSumUcloudNotifications></SOAP:Body></SOAP:Envelope>";
	
	/**
	 * Request keyed only by activity instance id; no SQL is sent.
	 */
	private static final String soap_getnotfinstancesbyactivityid =
			"<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetNotfInstancesByActivityID xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\"><activityInstID>&&&ACTIVITYINSTID&&&</activityInstID></GetNotfInstancesByActivityID></SOAP:Body></SOAP:Envelope>";
	
	// Doubles single quotes so a value cannot end the SQL string literal it is placed in
	private static String escapeSql(Object value) {
		// Example: O'Brien becomes O''Brien. String.valueOf accepts non-String filter values and
		// turns null into the text null.
		return String.valueOf(value).replace("'", "''");
	}

	// Encodes a value as XML character data for use inside the SOAP request templates
	private static String escapeXml(String value) {
		// The & must be replaced first, or the entities made by later replacements would be
		// escaped again: "a<b" would end up as "a&amp;lt;b" instead of "a&lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The owner comes from wsclient.getUser() rather than from a parameter. The response is not
	 * read, so success just means sendRequest did not throw.
	 */
	public static void setNotificationToRead(String notificationInstId,WsClient wsclient) throws WFException{
		String req = soap_setNotificationToRead;
		req = req.replace("&&&NOTF_INSTANCE_ID&&&", escapeXml(notificationInstId)).replace("&&&NOTF_OWNER&&&", escapeXml(wsclient.getUser()));

		try {
			wsclient.sendRequest(req);
		} catch (Exception ex) {
			// The message is the full stack trace text of the failure, and the original exception
			// is kept as the cause.
			throw new WFException(ExceptionUtil.getStackTrace(ex),ex);
		}	
	}

	/**
	 * Returns one page of the user's notifications with NOTF_STATUS '1', matching the filter.
	 * Apart from that literal, this method is identical to getMyUnreadNotifications, which uses
	 * '0'.
	 */
	public static List<NotificationInstance> getMyReadNotifications(NotificationFilter notificationfilter, WsClient wsclient) throws WFException {
		List<NotificationInstance> list = new ArrayList<NotificationInstance>();
		String req = soap_getucloudnotifications;
		// The placeholders contain no regex metacharacters, so replaceAll acts like a literal
		// replace here. The page values go into the cursor attributes as their string form.
		req = req.replaceAll("&&&BEGIN&&&", notificationfilter.getPageCondition().getBegin()+"")
				.replaceAll("&&&LENGTH&&&", notificationfilter.getPageCondition().getLength()+"");		

		// WHERE 1=1 lets each condition that follows begin with AND, whichever optional filters
		// end up present.
		StringBuffer sql = new StringBuffer("SELECT * FROM UCLOUD_NOTF_INSTANCE WHERE 1=1 ");
		// The owner condition is always added, using the trimmed user name, so results are
		// restricted to that owner.
		sql.append(" AND NOTF_OWNER = '"+escapeSql(wsclient.getUser().trim())+"'");
		
		// Each optional filter is skipped when it is null or the empty string. Id fields use
		// equality, and name fields use LIKE with % on both sides, e.g. job title "Pay" adds
		// BO_NAME LIKE '%Pay%'.
		if(notificationfilter.getProcessModelID() != null && !"".equals(notificationfilter.getProcessModelID())){
			sql.append(" AND PROCESS_MODEL_ID = '" +escapeSql(notificationfilter.getProcessModelID())+"'");			
		}
		
		if(notificationfilter.getActivityName() != null && !"".equals(notificationfilter.getActivityName())){
			sql.append(" AND ACTIVITY_INSTANCE_NAME LIKE '%" +escapeSql(notificationfilter.getActivityName())+"%'");			
		}
		
		if(notificationfilter.getAppID() != null && !"".equals(notificationfilter.getAppID())){
			sql.append(" AND APP_ID = '" +escapeSql(notificationfilter.getAppID())+"'");			
		}
		
		if(notificationfilter.getNotificationInstID() != null && !"".equals(notificationfilter.getNotificationInstID())){
			sql.append(" AND NOTF_INSTANCE_ID = '" +escapeSql(notificationfilter.getNotificationInstID())+"'");			
		}
		
		if(notificationfilter.getProcessInstID() != null && !"".equals(notificationfilter.getProcessInstID())){
			sql.append(" AND PROCESS_INSTANCE_ID = '" +escapeSql(notificationfilter.getProcessInstID())+"'");			
		}
		
		if(notificationfilter.getJobTitle() != null && !"".equals(notificationfilter.getJobTitle())){
			sql.append(" AND BO_NAME LIKE '%" +escapeSql(notificationfilter.getJobTitle())+"%'");			
		}
		
		if(notificationfilter.getJobID() != null && !"".equals(notificationfilter.getJobID())){
			sql.append(" AND BO_ID LIKE '%" +escapeSql(notificationfilter.getJobID())+"%'");			
		}
		
		if(notificationfilter.getSenderID() != null && !"".equals(notificationfilter.getSenderID())){
			sql.append(" AND SENDER_ID = '" +escapeSql(notificationfilter.getSenderID())+"'");			
		}
		
		// Both delivery-date bounds are compared as quoted strings and are inclusive.
		if(notificationfilter.getBeginDeliveryDate() != null && !"".equals(notificationfilter.getBeginDeliveryDate())){
			sql.append(" AND CREATE_DATE >= '" +escapeSql(notificationfilter.getBeginDeliveryDate())+"'");			
		}
		
		if(notificationfilter.getEndDeliveryDate() != null && !"".equals(notificationfilter.getEndDeliveryDate())){
			sql.append(" AND CREATE_DATE <= '" +escapeSql(notificationfilter.getEndDeliveryDate())+"'");			
		}
		
		if(notificationfilter.getProcessModelName() != null && !"".equals(notificationfilter.getProcessModelName())){
			sql.append(" AND PROCESS_MODEL_NAME LIKE '%" +escapeSql(notificationfilter.getProcessModelName())+"%'");			
		}
		
		sql.append(" AND NOTF_STATUS = '1' ");
		// Highest NOTF_INSTANCE_ID comes first.
		sql.append("ORDER BY NOTF_INSTANCE_ID DESC");
		// Values were SQL-escaped as they were appended; this pass XML-escapes the whole
		// statement, e.g. CREATE_DATE >= becomes CREATE_DATE &gt;= inside the sql element.
		req = req.replace("&&&SQL&&&", escapeXml(sql.toString()));

		try {
			String response = wsclient.sendRequest(req);
			Document document = DocumentHelper.parseText(response);
			// Rows are found by local name at any depth, whatever namespace the response uses.
			List nodes = document.selectNodes(".//*[local-name()='UCLOUD_NOTF_INSTANCE']");
			
			for (int i = 0; i < nodes.size(); i++) {
				Element element = (Element) nodes.get(i);
				NotificationInstance notificationInstance = NotfUtil.convertToNotificationInstance(element);
				// A row the converter turns into null is dropped, so the list can be shorter than
				// the number of rows returned.
				if (notificationInstance != null)
					list.add(notificationInstance);
			}
		} catch (Exception ex) {
			// No partial list is returned; the first failure aborts the whole call.
			throw new WFException(ExceptionUtil.getStackTrace(ex),ex);
		}
		return list;
	}
	
	/**
	 * Same query as getMyReadNotifications except for the NOTF_STATUS '0' condition.
	 */
	public static List<NotificationInstance> getMyUnreadNotifications(NotificationFilter notificationfilter, WsClient wsclient) throws WFException {
		List<NotificationInstance> list = new ArrayList<NotificationInstance>();
		String req = soap_getucloudnotifications;
		req = req.replaceAll("&&&BEGIN&&&", notificationfilter.getPageCondition().getBegin()+"")
				.replaceAll("&&&LENGTH&&&", notificationfilter.getPageCondition().getLength()+"");		

		StringBuffer sql = new StringBuffer("SELECT * FROM UCLOUD_NOTF_INSTANCE WHERE 1=1 ");
		sql.append(" AND NOTF_OWNER = '"+escapeSql(wsclient.getUser().trim())+"'");
		
		if(notificationfilter.getProcessModelID() != null && !"".equals(notificationfilter.getProcessModelID())){
			sql.append(" AND PROCESS_MODEL_ID = '" +escapeSql(notificationfilter.getProcessModelID())+"'");			
		}
		
		
		if(notificationfilter.getActivityName() != null && !"".equals(notificationfilter.getActivityName())){
			sql.append(" AND ACTIVITY_INSTANCE_NAME LIKE '%" +escapeSql(notificationfilter.getActivityName())+"%'");			
		}
		
		
		if(notificationfilter.getAppID() != null && !"".equals(notificationfilter.getAppID())){
			sql.append(" AND APP_ID = '" +escapeSql(notificationfilter.getAppID())+"'");			
		}
		
		if(notificationfilter.getNotificationInstID() != null && !"".equals(notificationfilter.getNotificationInstID())){
			sql.append(" AND NOTF_INSTANCE_ID = '" +escapeSql(notificationfilter.getNotificationInstID())+"'");			
		}
		
		if(notificationfilter.getProcessInstID() != null && !"".equals(notificationfilter.getProcessInstID())){
			sql.append(" AND PROCESS_INSTANCE_ID = '" +escapeSql(notificationfilter.getProcessInstID())+"'");			
		}
		
		if(notificationfilter.getJobTitle() != null && !"".equals(notificationfilter.getJobTitle())){
			sql.append(" AND BO_NAME LIKE '%" +escapeSql(notificationfilter.getJobTitle())+"%'");			
		}
		
		if(notificationfilter.getJobID() != null && !"".equals(notificationfilter.getJobID())){
			sql.append(" AND BO_ID LIKE '%" +escapeSql(notificationfilter.getJobID())+"%'");			
		}
		
		if(notificationfilter.getSenderID() != null && !"".equals(notificationfilter.getSenderID())){
			sql.append(" AND SENDER_ID = '" +escapeSql(notificationfilter.getSenderID())+"'");			
		}
		
		if(notificationfilter.getBeginDeliveryDate() != null && !"".equals(notificationfilter.getBeginDeliveryDate())){
			sql.append(" AND CREATE_DATE >= '" +escapeSql(notificationfilter.getBeginDeliveryDate())+"'");			
		}
		
		if(notificationfilter.getEndDeliveryDate() != null && !"".equals(notificationfilter.getEndDeliveryDate())){
			sql.append(" AND CREATE_DATE <= '" +escapeSql(notificationfilter.getEndDeliveryDate())+"'");			
		}
		
		if(notificationfilter.getProcessModelName() != null && !"".equals(notificationfilter.getProcessModelName())){
				sql.append(" AND PROCESS_MODEL_NAME LIKE '%" +escapeSql(notificationfilter.getProcessModelName())+"%'");			
		}
				
		sql.append(" AND NOTF_STATUS = '0' ");
		sql.append("ORDER BY NOTF_INSTANCE_ID DESC");
		req = req.replace("&&&SQL&&&", escapeXml(sql.toString()));

		try {
			String response = wsclient.sendRequest(req);
			Document document = DocumentHelper.parseText(response);
			List nodes = document.selectNodes(".//*[local-name()='UCLOUD_NOTF_INSTANCE']");
			
			for (int i = 0; i < nodes.size(); i++) {
				Element element = (Element) nodes.get(i);
				NotificationInstance notificationInstance = NotfUtil.convertToNotificationInstance(element);
				if (notificationInstance != null)
					list.add(notificationInstance);
			}
		} catch (Exception ex) {
			throw new WFException(ExceptionUtil.getStackTrace(ex),ex);
		}
		return list;
	}
	
	/**
	 * Counts the user's notifications matching the filter, with no paging. The status condition is
	 * added only when a notify type is given and is mapped through StatusMapUtil; without one,
	 * every status is counted.
	 */
	public static int getNotifyStatistics(NotificationFilter notificationfilter, WsClient wsclient) throws WFException {
		int amount = 0;
		String req = soap_getsumucloudnotifications;
		
		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM UCLOUD_NOTF_INSTANCE WHERE 1=1 ");
		sql.append(" AND NOTF_OWNER = '"+escapeSql(wsclient.getUser().trim())+"'");
		
		if(notificationfilter.getProcessModelID() != null && !"".equals(notificationfilter.getProcessModelID())){
			sql.append(" AND PROCESS_MODEL_ID = '" +escapeSql(notificationfilter.getProcessModelID())+"'");			
		}
		
		if(notificationfilter.getActivityName() != null && !"".equals(notificationfilter.getActivityName())){
			sql.append(" AND ACTIVITY_INSTANCE_NAME LIKE '%" +escapeSql(notificationfilter.getActivityName())+"%'");			
		}
		
		if(notificationfilter.getAppID() != null && !"".equals(notificationfilter.getAppID())){
			sql.append(" AND APP_ID = '" +escapeSql(notificationfilter.getAppID())+"'");			
		}
		
		if(notificationfilter.getNotificationInstID() != null && !"".equals(notificationfilter.getNotificationInstID())){
			sql.append(" AND NOTF_INSTANCE_ID = '" +escapeSql(notificationfilter.getNotificationInstID())+"'");			
		}
		
		if(notificationfilter.getProcessInstID() != null && !"".equals(notificationfilter.getProcessInstID())){
			sql.append(" AND PROCESS_INSTANCE_ID = '" +escapeSql(notificationfilter.getProcessInstID())+"'");			
		}
		
		if(notificationfilter.getJobTitle() != null && !"".equals(notificationfilter.getJobTitle())){
			sql.append(" AND BO_NAME LIKE '%" +escapeSql(notificationfilter.getJobTitle())+"%'");			
		}
		
		if(notificationfilter.getJobID() != null && !"".equals(notificationfilter.getJobID())){
			sql.append(" AND BO_ID LIKE '%" +escapeSql(notificationfilter.getJobID())+"%'");			
		}
		
		if(notificationfilter.getSenderID() != null && !"".equals(notificationfilter.getSenderID())){
			sql.append(" AND SENDER_ID = '" +escapeSql(notificationfilter.getSenderID())+"'");			
		}
		
		if(notificationfilter.getBeginDeliveryDate() != null && !"".equals(notificationfilter.getBeginDeliveryDate())){
			sql.append(" AND CREATE_DATE >= '" +escapeSql(notificationfilter.getBeginDeliveryDate())+"'");			
		}
		
		if(notificationfilter.getEndDeliveryDate() != null && !"".equals(notificationfilter.getEndDeliveryDate())){
			sql.append(" AND CREATE_DATE <= '" +escapeSql(notificationfilter.getEndDeliveryDate())+"'");			
		}
		
		if(notificationfilter.getProcessModelName() != null && !"".equals(notificationfilter.getProcessModelName())){
			sql.append(" AND PROCESS_MODEL_NAME LIKE '%" +escapeSql(notificationfilter.getProcessModelName())+"%'");			
		}
		
		if(notificationfilter.getNotifyType() != null && !"".equals(notificationfilter.getNotifyType())){
			sql.append(" AND NOTF_STATUS = '" +StatusMapUtil.convertNotifyType(notificationfilter.getNotifyType())+"'");			
		}
		
		req = req.replace("&&&SQL&&&", escapeXml(sql.toString()));

		try {
			String response = wsclient.sendRequest(req);
			Document document = DocumentHelper.parseText(response);
			
			// The count is the text of the first element with local name alias. Text that is not
			// an integer makes parseInt throw, and that is wrapped below like any other failure.
			amount = Integer.parseInt(document.selectSingleNode(".//*[local-name()='alias']").getText());
		} catch (Exception ex) {
			throw new WFException(ExceptionUtil.getStackTrace(ex),ex);
		}
		return amount;
	}
	
	
	/**
	 * Returns the notifications of one activity instance. No owner or filter condition is sent;
	 * the request carries only the XML-escaped id. Rows are converted and null results skipped, as
	 * in the list methods.
	 */
	public static List<NotificationInstance> getNotfInstancesByActivityID(String activityInstID, WsClient wsclient) throws WFException{
		
		String req = soap_getnotfinstancesbyactivityid;
		List<NotificationInstance> list = new ArrayList<NotificationInstance> ();
		req = req.replace("&&&ACTIVITYINSTID&&&", escapeXml(activityInstID));
		try {
			String response = wsclient.sendRequest(req);
			Document document = DocumentHelper.parseText(response);
			List nodes = document.selectNodes(".//*[local-name()='UCLOUD_NOTF_INSTANCE']");
			
			for (int i = 0; i < nodes.size(); i++) {
				Element element = (Element) nodes.get(i);
				NotificationInstance notificationInstance = NotfUtil.convertToNotificationInstance(element);
				if (notificationInstance != null)
					list.add(notificationInstance);
			}
		} catch (Exception ex) {
			throw new WFException(ExceptionUtil.getStackTrace(ex),ex);
		}
		return list;

	}
}
