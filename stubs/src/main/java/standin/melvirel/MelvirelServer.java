// Stand-in for the Melvirel server: answers the SOAP requests the Melvirel library sends to the gateway,
// over HTTP on loopback, with its state in an embedded H2 database. Start: MelvirelServer <port> [adminPassword].
package standin.melvirel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Accepts SOAP envelopes posted to the gateway path on loopback and builds each reply as a string.
 * handle reads the whole body, then calls answer under the instance lock, so requests never touch
 * the database or engine at the same time. A "Request" operation goes to logon, which stores a
 * random base64 artifact for a directory user who gives the admin password. Every other operation
 * needs a SAMLart query value matching a stored artifact and is routed by name in dispatch. The
 * organization parameter, defaulting to ROOT, supplies the app id; table work goes through Db and
 * process work through ProcessEngine. Any exception becomes a SOAP fault with status 500, and
 * expireArtifacts empties the artifact table so later calls fault until the next logon.
 */
public class MelvirelServer {
	public static final String GATEWAY = "/melvirel/com.eibus.web.soap.Gateway.wcp";
	/** The administrator password the server accepts unless another is given: the library's default. */
	public static final String DEFAULT_ADMIN_PASSWORD = "CHANGE_ME";
	private static final int ALL = Integer.MAX_VALUE;
	private static final String ROOT = ProcessEngine.ROOT;
	/** The task filter elements of GetMyTasksByXML: element, column, operator. */
	private static final String[][] TASK_FILTER = { { "TASK_TYPE", "TASK_STATUS", "=" },
			{ "PROCESS_MODEL_NAME", "PROCESS_MODEL_NAME", "LIKE" }, { "PROCESS_MODEL_ID", "PROCESS_MODEL_ID", "=" },
			{ "APP_ID", "APP_ID", "=" }, { "TASK_INSTANCE_ID", "TASK_INSTANCE_ID", "=" },
			{ "PARENT_TASK_INSTANCE_ID", "PARENT_TASK_INSTANCE_ID", "=" }, { "PROCESS_INSTANCE_ID", "PROCESS_INSTANCE_ID", "=" },
			{ "ACTIVITY_ID", "ACTIVITY_ID", "=" }, { "ACTIVITY_INSTANCE_NAME", "ACTIVITY_INSTANCE_NAME", "LIKE" },
			{ "ACTIVITY_INSTANCE_ID", "ACTIVITY_INSTANCE_ID", "=" }, { "BO_NAME", "BO_NAME", "LIKE" }, { "BO_ID", "BO_ID", "=" },
			{ "SENDER_ID", "SENDER_ID", "=" }, { "BEGIN_CREATE_DATE", "CREATE_DATE", ">=" },
			{ "END_CREATE_DATE", "CREATE_DATE", "<=" }, { "BEGIN_DUE_DATE", "DUE_DATE", ">=" }, { "END_DUE_DATE", "DUE_DATE", "<=" },
			{ "STR_SEARCH1", "STR_SEARCH1", "=" }, { "STR_SEARCH2", "STR_SEARCH2", "=" }, { "STR_SEARCH3", "STR_SEARCH3", "=" },
			{ "STR_SEARCH4", "STR_SEARCH4", "=" }, { "STR_SEARCH5", "STR_SEARCH5", "=" } };

	private final HttpServer server;
	private final Db db;
	private final ProcessEngine engine;
	private final String adminPassword;
	private final SecureRandom random = new SecureRandom();

	public MelvirelServer(int port, String adminPassword) throws Exception {
		this.db = new Db();
		this.engine = new ProcessEngine(db);
		this.adminPassword = adminPassword;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(GATEWAY, this::handle);
	}

	public static void main(String[] args) throws Exception {
		MelvirelServer s = new MelvirelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : DEFAULT_ADMIN_PASSWORD);
		s.start();
		System.out.println("Melvirel server stand-in on " + s.getUrl());
	}

	public void start() {
		server.start();
	}

	public void stop() throws Exception {
		server.stop(0);
		db.close();
	}

	/** Forgets every SAML artifact handed out, as when they expire. */
	public synchronized void expireArtifacts() throws Exception {
		db.update("DELETE FROM ARTIFACT");
	}

	/** The melvirel_url that the library is given. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static class Fault extends Exception {
		private static final long serialVersionUID = 1L;

		Fault(String message) {
			super(message);
		}
	}

	private void handle(HttpExchange ex) {
		String reply;
		int status = 200;
		try {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			synchronized (this) {
				reply = answer(body.toString("UTF-8"), query(ex.getRequestURI().getRawQuery()));
			}
		} catch (Exception e) {
			status = 500;
			String message = e instanceof Fault ? e.getMessage() : e.toString();
			reply = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><SOAP:Fault>"
					+ "<faultcode>SOAP:Server</faultcode><faultstring>" + Db.escape(message) + "</faultstring></SOAP:Fault></SOAP:Body></SOAP:Envelope>";
		}
		try {
			byte[] bytes = reply.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			ex.sendResponseHeaders(status, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception ignored) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	/** The query string split on '&' then on the first '=' (the organization is not URL-encoded). */
	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private String answer(String request, Map<String, String> query) throws Exception {
		Document doc;
		try {
			doc = DocumentHelper.parseText(request);
		} catch (DocumentException e) {
			throw new Fault("Malformed request: " + e.getMessage());
		}
		Element body = (Element) doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']");
		if (body == null || body.elements().isEmpty()) {
			throw new Fault("No operation in the request");
		}
		Element op = body.elements().get(0);
		if ("Request".equals(op.getName())) {
			return logon(doc);
		}
		String user = db.one("SELECT USER_ID FROM ARTIFACT WHERE ART = ?", query.get("SAMLart"));
		if (user == null) {
			throw new Fault("Unable to bind an artifact: " + query.get("SAMLart"));
		}
		String organization = query.containsKey("organization") ? query.get("organization") : ROOT;
		return "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><" + op.getName() + "Response>"
				+ dispatch(op.getName(), op, user, organization) + "</" + op.getName() + "Response></SOAP:Body></SOAP:Envelope>";
	}

	/** SAML logon: the administrator, or a user of the directory, with the shared password. */
	private String logon(Document doc) throws Exception {
		String user = text(doc, "Username");
		boolean known = db.one("SELECT DN FROM DIRECTORY WHERE DN = ?", "cn=" + user + ",cn=authenticated users," + ROOT) != null;
		if (!known || !adminPassword.equals(text(doc, "Password"))) {
			return "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body><Response>"
					+ "<Status>Denied</Status></Response></SOAP:Body></SOAP:Envelope>";
		}
		// a SAML artifact is the base64 text of 42 bytes, so it may hold '+', '/' and '='
		byte[] bytes = new byte[42];
		random.nextBytes(bytes);
		String art = Base64.getEncoder().encodeToString(bytes);
		db.update("INSERT INTO ARTIFACT VALUES (?, ?, NULL)", art, user);
		return "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP:Body>"
				+ "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\"><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"/>"
				+ "<samlp:AssertionArtifact xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\">" + art
				+ "</samlp:AssertionArtifact></samlp:Response></SOAP:Body></SOAP:Envelope>";
	}

	/** The text of the first element named localName under scope, or "". */
	private static String text(Node scope, String localName) {
		Node n = scope.selectSingleNode(".//*[local-name()='" + localName + "']");
		return n == null ? "" : n.getText();
	}

	private static int cursor(Element op, String attribute) {
		Element c = (Element) op.selectSingleNode(".//*[local-name()='cursor']");
		return c == null || c.attributeValue(attribute) == null ? 0 : Integer.parseInt(c.attributeValue(attribute));
	}

	private String dispatch(String name, Element e, String user, String organization) throws Exception {
		String app = organization.startsWith("o=") && organization.indexOf(',') > 0 ? ProcessEngine.appOf(organization) : "";
		switch (name) {
		case "GetBasicUserDetails":
			return "<tuple><old><user><authuserdn>cn=" + user + ",cn=authenticated users," + ROOT + "</authuserdn></user></old></tuple>";
		case "GetLDAPObject":
			String dn = text(e, "dn");
			return db.one("SELECT DN FROM DIRECTORY WHERE DN = ?", dn) == null ? ""
					: "<tuple><old><entry dn=\"" + Db.escape(dn) + "\"/></old></tuple>";
		case "Update":
			for (Object entry : e.selectNodes(".//*[local-name()='new']/*[local-name()='entry']")) {
				db.update("MERGE INTO DIRECTORY KEY (DN) VALUES (?)", ((Element) entry).attributeValue("dn"));
			}
			return "";
		case "FlushLDAPCache":
			return "";
		case "AuthenticateApp":
			if (db.one("SELECT APP_ID FROM APP WHERE APP_ID = ? AND APP_PWD = ?", text(e, "APP_ID"), text(e, "APP_PWD")) == null) {
				throw new Fault("Application " + text(e, "APP_ID") + " could not be authenticated");
			}
			return "<return>true</return>";
		case "GetAllProcessModels":
			StringBuilder models = new StringBuilder();
			for (Map<String, String> m : db.query("SELECT MODEL_NAME, DESCRIPTION FROM BPM_MODEL WHERE APP_ID = ? AND STATUS = 'ACTIVE' "
					+ "ORDER BY MODEL_NAME", app)) {
				models.append("<tuple><old><processinstance>").append(Db.element("processname", m.get("MODEL_NAME"), false))
						.append(Db.element("description", m.get("DESCRIPTION"), false)).append("</processinstance></old></tuple>");
			}
			return models.toString();
		case "GetProcessExtendAttributes":
			List<Map<String, String>> model = db.query("SELECT MODEL_NAME AS PROCESS_MODEL_ID, DESCRIPTION AS PROCESS_MODEL_NAME, APP_ID, "
					+ "CURRENT_REVISION FROM BPM_MODEL WHERE MODEL_NAME = ?", text(e, "PROCESS_MODEL_ID"));
			if (model.isEmpty()) {
				throw new Fault("Unknown process model: " + text(e, "PROCESS_MODEL_ID"));
			}
			StringBuilder attrs = new StringBuilder("<ProcessExtendAttributes>");
			for (Map.Entry<String, String> a : model.get(0).entrySet()) {
				attrs.append(Db.element(a.getKey(), a.getValue(), false));
			}
			return attrs.append("</ProcessExtendAttributes>").toString();
		case "ExecuteProcess":
			Map<String, String> msg = ProcessEngine.values(e, "StartMsg");
			String instance = text(e, "receiver");
			if ("definition".equals(text(e, "type"))) {
				instance = engine.start(instance, msg, user, organization, null);
			} else {
				engine.merge(instance, "StartMsg", msg);
			}
			return "<instance_id>" + instance + "</instance_id>";
		case "SuspendProcess":
		case "ResumeProcess":
		case "TerminateProcess":
			engine.setStatus(text(e, "receiver"), name);
			return "";
		case "QueryAdminData":
			return db.rows(text(e, "query"), null, 0, ALL);
		case "GetProcessInstanceList":
			return db.rows(text(e, "sql"), "UCLOUD_PROCESS_INSTANCE", cursor(e, "position"), cursor(e, "numRows"));
		case "GetUcloudTaskInstanceList":
			return db.rows(text(e, "sql"), "UCLOUD_TASK_INSTANCE", cursor(e, "position"), cursor(e, "numRows"));
		case "GetUcloudNotifications":
			return db.rows(text(e, "sql"), "UCLOUD_NOTF_INSTANCE", cursor(e, "position"), cursor(e, "numRows"));
		case "GetSumUcloudNotifications":
			return db.rows(text(e, "sql"), "UCLOUD_NOTF_INSTANCE", 0, ALL);
		case "GetProcessInstances":
			return db.rows("SELECT P.INSTANCE_ID, P.STATUS, D.INSTANCE_DATA AS MESSAGE_MAP FROM PROCESS_INSTANCE P, PROCESS_INSTANCE_DATA D "
					+ "WHERE P.INSTANCE_ID = ? AND D.INSTANCE_ID = P.INSTANCE_ID", "PROCESS_INSTANCE", 0, ALL, text(e, "Value"));
		case "GetActivityStaticAssignment":
			return activities(db.one("SELECT MODEL_ID FROM PROCESS_INSTANCE WHERE INSTANCE_ID = ?", text(e, "PROCESS_INSTANCE_ID")));
		case "GetProcessModelActivityExtendAttributes":
			return activities(text(e, "PROCESS_MODEL_ID"));
		case "AppointActivityParticipant":
			db.update("MERGE INTO APPOINTED KEY (INSTANCE_ID, ACTIVITY_ID) VALUES (?, ?, ?, ?, ?)", text(e, "PROCESS_INSTANCE_ID"),
					text(e, "ACTIVITY_ID"), text(e, "USER"), text(e, "ROLE"), text(e, "ORG"));
			return "";
		case "ResetProcessInstance":
			Element activity = (Element) e.selectSingleNode(".//*[local-name()='activityID']");
			engine.reset(text(e, "instanceID"), activity.getText(), activity.attributeValue("iterationcount"));
			return "";
		case "UpdateMessageMap":
			engine.saveMessageMap(text(e, "receiver"), ((Element) e.selectSingleNode(".//*[local-name()='messagemap']")).asXML());
			return "";
		case "GetMyTasksByXML":
		case "GetTaskStatisticsByXML":
			List<Object> args = new ArrayList<Object>();
			args.add(user);
			StringBuilder sql = new StringBuilder(" FROM UCLOUD_TASK_INSTANCE WHERE TASK_OWNER = ?");
			for (String[] f : TASK_FILTER) {
				Node v = e.selectSingleNode(".//*[local-name()='XMLTaskFilter']/*[local-name()='" + f[0] + "']");
				if (v != null && v.getText().length() > 0) {
					String value = f[1].endsWith("_DATE") ? v.getText().replace('T', ' ').replaceAll("\\.\\d*$", "") : v.getText();
					sql.append(" AND ").append(f[1]).append(' ').append(f[2]).append(" ?");
					args.add("LIKE".equals(f[2]) ? "%" + value + "%" : value);
				}
			}
			if ("GetTaskStatisticsByXML".equals(name)) {
				return "<getTaskStatisticsByXML><getTaskStatisticsByXML>" + db.one("SELECT COUNT(*)" + sql, args.toArray())
						+ "</getTaskStatisticsByXML></getTaskStatisticsByXML>";
			}
			return db.rows("SELECT *" + sql + " ORDER BY CREATE_DATE DESC, TASK_INSTANCE_ID DESC", "UCLOUD_TASK_INSTANCE",
					cursor(e, "position"), cursor(e, "numRows"), args.toArray());
		case "GetUcloudTaskInstanceObjectForView":
			return tasks("TASK_INSTANCE_ID", text(e, "TASK_INSTANCE_ID"));
		case "GetTaskInstByActivityInst":
			return tasks("ACTIVITY_INSTANCE_ID", text(e, "ACTIVITY_INSTANCE_ID"));
		case "GetNextTaskInstByFinTaskInstID":
			return tasks("FROM_TASK_ID", text(e, "taskInstId"));
		case "GetTask":
			String input = db.one("SELECT FORM_INPUT_DATA FROM UCLOUD_TASK_INSTANCE WHERE TASK_INSTANCE_ID = ?", text(e, "TaskId"));
			if (input == null) {
				throw new Fault("Task " + text(e, "TaskId") + " not found");
			}
			return "<tuple><old><Task><TaskId>" + Db.escape(text(e, "TaskId")) + "</TaskId><TaskData>" + input + "</TaskData></Task></old></tuple>";
		case "ClaimTask":
			db.update("UPDATE UCLOUD_TASK_INSTANCE SET CLAIMED_FROM = TASK_OWNER, TASK_OWNER = ? WHERE TASK_INSTANCE_ID = ? "
					+ "AND TASK_STATUS = 'WAITING'", user, text(e, "taskInstId"));
			return "";
		case "RevokeClaimTask":
			db.update("UPDATE UCLOUD_TASK_INSTANCE SET TASK_OWNER = CLAIMED_FROM, CLAIMED_FROM = NULL WHERE TASK_INSTANCE_ID = ? "
					+ "AND CLAIMED_FROM IS NOT NULL", text(e, "taskInstId"));
			return "";
		case "ResetTaskTimeOut":
			db.update("UPDATE UCLOUD_TASK_INSTANCE SET DUE_DATE = ? WHERE TASK_INSTANCE_ID = ?",
					text(e, "endDate").replace('T', ' ').replaceAll("\\.\\d*$", ""), text(e, "taskInstId"));
			return "";
		case "DelegateTask":
			String receiver = ProcessEngine.uidOf(text(e, "UserDN"));
			List<Map<String, String>> task = db.query("SELECT * FROM UCLOUD_TASK_INSTANCE WHERE TASK_INSTANCE_ID = ?", text(e, "TaskId"));
			if (task.isEmpty()) {
				throw new Fault("Task " + text(e, "TaskId") + " not found");
			}
			if ("true".equals(text(e, "TransferOwnership"))) {
				db.update("UPDATE UCLOUD_TASK_INSTANCE SET TASK_OWNER = ? WHERE TASK_INSTANCE_ID = ?", receiver, text(e, "TaskId"));
			} else {
				engine.addTask(task.get(0).get("PROCESS_INSTANCE_ID"), task.get(0).get("ACTIVITY_INSTANCE_ID"), receiver, user,
						null, text(e, "TaskId"));
			}
			return "";
		case "PerformTaskAction":
			if (!"COMPLETE".equals(text(e, "Action"))) {
				throw new Fault("Unsupported task action: " + text(e, "Action"));
			}
			engine.complete(text(e, "TaskId"), user, e);
			return "";
		case "CcUcloudNotification":
			// a copy of the notification, or else a notification of the task with that id
			for (String source : new String[] { "UCLOUD_NOTF_INSTANCE WHERE NOTF_INSTANCE_ID", "UCLOUD_TASK_INSTANCE WHERE TASK_INSTANCE_ID" }) {
				if (db.update("INSERT INTO UCLOUD_NOTF_INSTANCE SELECT ?, ?, '0', APP_ID, PROCESS_MODEL_ID, PROCESS_MODEL_NAME, "
						+ "PROCESS_INSTANCE_ID, ACTIVITY_INSTANCE_ID, ACTIVITY_INSTANCE_NAME, BO_ID, BO_NAME, ?, ? FROM " + source + " = ?",
						engine.newId("NI"), ProcessEngine.uidOf(text(e, "RECEIVER")), text(e, "NOTF_OWNER"), Db.gmt(engine.now()),
						text(e, "NOTF_INSTANCE_ID")) > 0) {
					return "";
				}
			}
			throw new Fault("Notification " + text(e, "NOTF_INSTANCE_ID") + " not found");
		case "SetUcloudNotificationToRead":
			db.update("UPDATE UCLOUD_NOTF_INSTANCE SET NOTF_STATUS = '1' WHERE NOTF_INSTANCE_ID = ? AND NOTF_OWNER = ?",
					text(e, "NOTF_INSTANCE_ID"), text(e, "NOTF_OWNER"));
			return "";
		case "GetNotfInstancesByActivityID":
			return db.rows("SELECT * FROM UCLOUD_NOTF_INSTANCE WHERE ACTIVITY_INSTANCE_ID = ? ORDER BY NOTF_INSTANCE_ID", null, 0, ALL,
					text(e, "activityInstID"));
		case "GetParticipant":
			StringBuilder dns = new StringBuilder();
			List<String> uids = new ArrayList<String>();
			engine.collect(uids, text(e, "ACCOUNT_ID"), text(e, "ROLE_ID"), text(e, "ORG_ID"));
			for (String uid : uids) {
				dns.append(dns.length() > 0 ? ";" : "").append(ProcessEngine.userDn(uid, organization));
			}
			return "<return>" + Db.escape(dns.toString()) + "</return>";
		case "FindAaaaRoleObjectsByDimensions":
			StringBuilder where = new StringBuilder("SELECT AAAA_ROLE_ID FROM AAAA_ROLE WHERE 1=1");
			List<Object> dims = new ArrayList<Object>();
			for (String dim : new String[] { "PRODUCT_ID", "AREA_ID", "MAJOR_ID", "ORG_ID", "ABSTRACT_ROLE_ID", "ORG_TYPE_ID" }) {
				if (text(e, dim).length() > 0) {
					where.append(" AND ").append(dim).append(" = ?");
					dims.add(text(e, dim));
				}
			}
			return db.rows(where + " ORDER BY AAAA_ROLE_ID", null, 0, ALL, dims.toArray());
		case "GetUserByRoleId":
			return db.rows("SELECT AAAA_USER_ACCOUNT_ID FROM AAAA_USER_ROLE WHERE AAAA_ROLE_ID = ?", null, 0, ALL, text(e, "ROLE_ID"));
		default:
			throw new Fault("Unknown operation: " + name);
		}
	}

	private String tasks(String column, String value) throws Exception {
		return db.rows("SELECT * FROM UCLOUD_TASK_INSTANCE WHERE " + column + " = ? ORDER BY TASK_INSTANCE_ID", null, 0, ALL, value);
	}

	/** The model's activities, each with its extend attributes. */
	private String activities(String model) throws Exception {
		StringBuilder sb = new StringBuilder("<Activities>");
		for (Map<String, String> a : db.query("SELECT A.ACTIVITY_ID, A.ACTIVITY_NAME FROM BPM_MODEL M, BPM_MODEL_ACTIVITY A "
				+ "WHERE M.MODEL_NAME = ? AND A.MODEL_ID = M.MODEL_ID AND A.MODEL_REVISION_ID = M.CURRENT_REVISION ORDER BY A.SEQ", model)) {
			sb.append("<Activity id=\"").append(Db.escape(a.get("ACTIVITY_ID"))).append("\" name=\"")
					.append(Db.escape(a.get("ACTIVITY_NAME"))).append("\">");
			for (Map.Entry<String, String> attr : engine.attributes(model, a.get("ACTIVITY_ID")).entrySet()) {
				sb.append(Db.element(attr.getKey(), attr.getValue(), false));
			}
			sb.append("</Activity>");
		}
		return sb.length() == "<Activities>".length() ? "" : sb.append("</Activities>").toString();
	}
}
