/*
 * Builds SOAP request envelopes by plain string replacement of placeholder tokens in fixed
 * templates, and needs non-null SQL. The paged task-list request keeps the SQL inside a CDATA
 * section. The admin-data request escapes the SQL as XML text instead.
 */
package com.melvirel.webservice.util;

public class Constants {

	private static final String soap_GetUcloudTaskInstanceList = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><GetUcloudTaskInstanceList xmlns=\"http://schemas.melvirel.com/com.chinaunicom.ucloud\" preserveSpace=\"no\" qAccess=\"0\" qValues=\"\"><cursor id=\"0\" position=\"&&&POSITION&&&\" numRows=\"&&&NUMROWS&&&\" sameConnection=\"false\" /><sql><![CDATA[&&&SQL&&&]]></sql></GetUcloudTaskInstanceList></SOAP:Body></SOAP:Envelope>";

	private static final String soap_QueryAdminData = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><QueryAdminData xmlns=\"http://schemas.melvirel.com/bpm/monitoring/1.0\"><dataset><constructor language=\"DBSQL\"><query>&&&SQL&&&</query></constructor></dataset></QueryAdminData></SOAP:Body></SOAP:Envelope>";

	/**
	 * 对UCLOUD_TASK_INSTANCE执行SQL的请求（分页）
	 */
	public static String getUcloudSqlReq(String sql, int begin, int length) {
		// SQL is inserted last so its own text is never scanned for the other tokens. Example:
		// begin 20 and length 10 give position="20" numRows="10", and a]]>b becomes
		// a]]]]><![CDATA[>b, so the section cannot end early.
		return soap_GetUcloudTaskInstanceList.replace("&&&POSITION&&&", String.valueOf(begin))
				.replace("&&&NUMROWS&&&", String.valueOf(length))
				.replace("&&&SQL&&&", sql.replace("]]>", "]]]]><![CDATA[>"));
	}

	/**
	 * QueryAdminData请求，SQL已转义放入query中
	 */
	public static String getQueryAdminDataReq(String sql) {
		// & is escaped first so the entities added afterwards are not escaped a second time.
		return soap_QueryAdminData.replace("&&&SQL&&&", sql.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;"));
	}
}
