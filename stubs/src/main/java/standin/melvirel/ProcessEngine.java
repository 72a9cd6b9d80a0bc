// Stand-in for the Melvirel server: a plain process engine. A model's steps run one after another
// (START, TASK, INFO, PROCESS, END PROCESS); a TASK step waits until its task is completed.
package standin.melvirel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Runs process instances whose state lives entirely in Db tables. start writes the instance rows
 * and a message map, then runFrom walks the model's current-revision activities in SEQ order after
 * a given position, recording each as an activity row. INFO steps add notifications, PROCESS steps
 * start one sub-instance per supplied StartMsg, and END PROCESS marks the instance complete. A
 * TASK step creates waiting tasks for the owners that owners picks and then stops. complete
 * finishes a task; for a task without a parent task it closes the step's other waiting tasks,
 * merges the output into the message map and resumes runFrom after that step. now and newId keep
 * their counters in this object, so the timestamps and ids they return only increase within one
 * engine.
 */
class ProcessEngine {
	static final String ROOT = "o=melvirel";

	private final Db db;
	private long lastMillis;
	private long nextId = 1000;

	ProcessEngine(Db db) {
		this.db = db;
	}

	/** Strictly increasing, so that "ORDER BY START_TIME" is never a tie. */
	long now() {
		lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
		return lastMillis;
	}

	String newId(String prefix) {
		return prefix + (++nextId);
	}

	static String userDn(String uid, String organization) {
		return "cn=" + uid + ",cn=organizational users," + organization;
	}

	/** The uid of a user DN "cn=uid,..."; any other text is taken as the uid itself. */
	static String uidOf(String dn) {
		return dn.startsWith("cn=") && dn.indexOf(',') > 0 ? dn.substring(3, dn.indexOf(',')) : dn;
	}

	static String appOf(String organization) {
		return organization.substring(2, organization.indexOf(','));
	}

	/** The name/text pairs of the children of the first element named localName. */
	static Map<String, String> values(Node scope, String localName) {
		return children(scope == null ? null : (Element) scope.selectSingleNode(".//*[local-name()='" + localName + "']"));
	}

	static Map<String, String> children(Element e) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (e != null) {
			for (Object o : e.elements()) {
				map.put(((Element) o).getName(), ((Element) o).getText());
			}
		}
		return map;
	}

	private static String xml(String root, Map<String, String> values) {
		StringBuilder sb = new StringBuilder("<").append(root).append('>');
		for (Map.Entry<String, String> v : values.entrySet()) {
			sb.append(Db.element(v.getKey(), v.getValue(), false));
		}
		return sb.append("</").append(root).append('>').toString();
	}

	Document messageMap(String instanceId) throws Exception {
		String data = db.one("SELECT INSTANCE_DATA FROM PROCESS_INSTANCE_DATA WHERE INSTANCE_ID = ?", instanceId);
		if (data == null) {
			throw new IllegalArgumentException("unknown process instance: " + instanceId);
		}
		return DocumentHelper.parseText(data);
	}

	void saveMessageMap(String instanceId, String messagemap) throws SQLException {
		db.update("UPDATE PROCESS_INSTANCE_DATA SET INSTANCE_DATA = ? WHERE INSTANCE_ID = ?", messagemap, instanceId);
	}

	/** Starts an instance of the model; its first steps run until one waits. */
	String start(String model, Map<String, String> startMsg, String user, String organization, String parentId) throws Exception {
		List<Map<String, String>> m = db.query("SELECT MODEL_ID, DESCRIPTION FROM BPM_MODEL WHERE MODEL_NAME = ? AND STATUS = 'ACTIVE'", model);
		if (m.isEmpty()) {
			throw new IllegalArgumentException("unknown process model: " + model);
		}
		String id = newId("PI");
		long now = now();
		db.update("INSERT INTO PROCESS_INSTANCE VALUES (?,?,?,?,?,'WAITING',?,?)", id, parentId, organization, model,
				m.get(0).get("DESCRIPTION"), now, user);
		db.update("INSERT INTO UCLOUD_PROCESS_INSTANCE VALUES (?,?,?,?,?,NULL)", id, appOf(organization), model,
				m.get(0).get("DESCRIPTION"), Db.gmt(now));
		db.update("INSERT INTO PROCESS_INSTANCE_DATA VALUES (?,?)", id, "<messagemap><Start>" + xml("StartMsg", startMsg)
				+ "</Start><Condition><ConditionMsg/></Condition><Input><forminputdata/></Input></messagemap>");
		runFrom(id, -1, startMsg, new ArrayList<Map<String, String>>(), user, null);
		return id;
	}

	/** Merges the values into the instance's message (StartMsg or ConditionMsg). */
	void merge(String instanceId, String message, Map<String, String> values) throws Exception {
		Document mm = messageMap(instanceId);
		Element msg = (Element) mm.selectSingleNode(".//*[local-name()='" + message + "']");
		for (Map.Entry<String, String> v : values.entrySet()) {
			Element e = (Element) msg.selectSingleNode("*[local-name()='" + v.getKey() + "']");
			(e == null ? msg.addElement(v.getKey()) : e).setText(v.getValue());
		}
		saveMessageMap(instanceId, mm.getRootElement().asXML());
	}

	/**
	 * Runs the steps after seq until one waits or the process ends. routing holds the TO_USER, roleclass and orgcode
	 * of the next task; subProcesses the StartMsg of each sub-process that a PROCESS step starts.
	 */
	private void runFrom(String instanceId, int seq, Map<String, String> routing, List<Map<String, String>> subProcesses,
			String sender, String fromTask) throws Exception {
		Map<String, String> pi = db.query("SELECT * FROM PROCESS_INSTANCE WHERE INSTANCE_ID = ?", instanceId).get(0);
		String model = pi.get("MODEL_ID");
		List<Map<String, String>> steps = db.query("SELECT A.* FROM BPM_MODEL M, BPM_MODEL_ACTIVITY A WHERE M.MODEL_NAME = ? "
				+ "AND A.MODEL_ID = M.MODEL_ID AND A.MODEL_REVISION_ID = M.CURRENT_REVISION AND A.SEQ > ? ORDER BY A.SEQ", model, seq);
		for (Map<String, String> step : steps) {
			String type = step.get("ACTIVITY_TYPE");
			String activity = addActivity(instanceId, step, "TASK".equals(type) ? "WAITING" : "COMPLETE");
			Map<String, String> attrs = attributes(model, step.get("ACTIVITY_ID"));
			if ("TASK".equals(type)) {
				for (String owner : owners(instanceId, step.get("ACTIVITY_ID"), routing, attrs, pi.get("USER_NAME"))) {
					addTask(instanceId, activity, owner, sender, fromTask, null);
				}
				return;
			}
			if ("INFO".equals(type) && attrs.containsKey("USER")) {
				for (String user : attrs.get("USER").split(";")) {
					addNotification(instanceId, activity, user, sender);
				}
			}
			if ("PROCESS".equals(type)) {
				for (Map<String, String> msg : subProcesses) {
					start(attrs.get("SUB_PROCESS_MODEL"), msg, sender, pi.get("ORGANIZATION"), instanceId);
				}
			}
			if ("END PROCESS".equals(type)) {
				db.update("UPDATE PROCESS_INSTANCE SET STATUS = 'COMPLETE' WHERE INSTANCE_ID = ?", instanceId);
			}
		}
	}

	private String addActivity(String instanceId, Map<String, String> step, String status) throws SQLException {
		String id = newId("AI");
		String iteration = db.one("SELECT COUNT(*) FROM PROCESS_ACTIVITY WHERE INSTANCE_ID = ? AND ACTIVITY_ID = ?",
				instanceId, step.get("ACTIVITY_ID"));
		long now = now();
		db.update("INSERT INTO PROCESS_ACTIVITY VALUES (?,?,?,?,0,?,?,?,?,?)", id, instanceId, step.get("ACTIVITY_ID"),
				Integer.parseInt(iteration), step.get("ACTIVITY_NAME"), step.get("ACTIVITY_TYPE"), status, now,
				"COMPLETE".equals(status) ? Long.valueOf(now) : null);
		return id;
	}

	Map<String, String> attributes(String model, String activityId) throws SQLException {
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		for (Map<String, String> a : db.query("SELECT NAME, VAL FROM ACTIVITY_ATTR WHERE MODEL_NAME = ? AND ACTIVITY_ID = ?", model, activityId)) {
			attrs.put(a.get("NAME"), a.get("VAL"));
		}
		return attrs;
	}

	/** Who gets a step's task: TO_USER, else the appointed, else roleclass/orgcode, else the step's own USER or ROLE. */
	private List<String> owners(String instanceId, String activityId, Map<String, String> routing, Map<String, String> attrs,
			String starter) throws SQLException {
		List<String> owners = new ArrayList<String>();
		List<Map<String, String>> appointed = db.query("SELECT * FROM APPOINTED WHERE INSTANCE_ID = ? AND ACTIVITY_ID = ?", instanceId, activityId);
		if (appointed.isEmpty()) {
			collect(owners, routing.get("TO_USER"), routing.get("roleclass"), routing.get("orgcode"));
		} else {
			collect(owners, appointed.get(0).get("USERS"), appointed.get(0).get("ROLES"), appointed.get(0).get("ORGS"));
		}
		if (owners.isEmpty()) {
			collect(owners, attrs.get("USER"), attrs.get("ROLE"), null);
		}
		if (owners.isEmpty()) {
			owners.add(starter);
		}
		return owners;
	}

	/** Adds the users, or else the people of the roles, or else those of the organizations. */
	void collect(List<String> owners, String users, String roles, String orgs) throws SQLException {
		if (users != null && users.length() > 0) {
			for (String u : users.split(";")) {
				owners.add(u);
			}
			return;
		}
		for (String[] by : new String[][] { { "ROLE_ID", roles }, { "ORG_ID", orgs } }) {
			if (by[1] != null && by[1].length() > 0) {
				for (String v : by[1].split(";")) {
					for (Map<String, String> p : db.query("SELECT USER_ID FROM PERSON WHERE " + by[0] + " = ? ORDER BY USER_ID", v)) {
						owners.add(p.get("USER_ID"));
					}
				}
				return;
			}
		}
	}

	/** A waiting task of the activity for the owner, holding the instance's messages and the step's attributes. */
	String addTask(String instanceId, String activityInstId, String owner, String sender, String fromTask, String parentTask) throws Exception {
		Map<String, String> pi = db.query("SELECT * FROM PROCESS_INSTANCE WHERE INSTANCE_ID = ?", instanceId).get(0);
		Map<String, String> ai = db.query("SELECT * FROM PROCESS_ACTIVITY WHERE MESSAGE_ID = ?", activityInstId).get(0);
		Document mm = messageMap(instanceId);
		Map<String, String> start = values(mm.selectSingleNode(".//*[local-name()='Start']"), "StartMsg");
		Map<String, String> props = attributes(pi.get("MODEL_ID"), ai.get("ACTIVITY_ID"));
		props.put("TO_USER", owner);
		String input = "<forminputdata><StartMsg_model>" + xml("StartMsg", start) + "</StartMsg_model><ConditionMsg_model>" + xml("ConditionMsg",
				values(mm.selectSingleNode(".//*[local-name()='Condition']"), "ConditionMsg")) + "</ConditionMsg_model>"
				+ xml("ACTIVITY_PROPERTIES", props) + "</forminputdata>";
		String id = newId("TI");
		db.update("INSERT INTO UCLOUD_TASK_INSTANCE (TASK_INSTANCE_ID, PARENT_TASK_INSTANCE_ID, TASK_OWNER, TASK_STATUS, APP_ID, "
				+ "PROCESS_INSTANCE_ID, PROCESS_MODEL_ID, PROCESS_MODEL_NAME, ACTIVITY_INSTANCE_ID, ACTIVITY_INSTANCE_NAME, "
				+ "ACTIVITY_ID, BO_ID, BO_NAME, SENDER_ID, FORM_URL, CREATE_DATE, FROM_TASK_ID, FORM_INPUT_DATA) "
				+ "VALUES (?,?,?,'WAITING',?,?,?,?,?,?,?,?,?,?,?,?,?,?)", id, parentTask, owner, appOf(pi.get("ORGANIZATION")),
				instanceId, pi.get("MODEL_ID"), pi.get("PROCESS_NAME"), activityInstId, ai.get("ACTIVITY_NAME"),
				ai.get("ACTIVITY_ID"), start.get("jobID"), start.get("jobTitle"), sender, props.get("FORM_URL"),
				Db.gmt(now()), fromTask, input);
		Element held = (Element) mm.selectSingleNode(".//*[local-name()='forminputdata']");
		Element parent = held.getParent();
		parent.remove(held);
		parent.add(DocumentHelper.parseText(input).getRootElement().createCopy());
		saveMessageMap(instanceId, mm.getRootElement().asXML());
		return id;
	}

	/** An unread notification of the step for the owner. */
	private void addNotification(String instanceId, String activityInstId, String owner, String sender) throws Exception {
		Map<String, String> start = values(messageMap(instanceId), "StartMsg");
		db.update("INSERT INTO UCLOUD_NOTF_INSTANCE SELECT ?, ?, '0', U.APP_ID, U.PROCESS_MODEL_ID, U.PROCESS_MODEL_NAME, "
				+ "U.PROCESS_INSTANCE_ID, A.MESSAGE_ID, A.ACTIVITY_NAME, ?, ?, ?, ? FROM UCLOUD_PROCESS_INSTANCE U, "
				+ "PROCESS_ACTIVITY A WHERE U.PROCESS_INSTANCE_ID = ? AND A.MESSAGE_ID = ?", newId("NI"), owner,
				start.get("jobID"), start.get("jobTitle"), sender, Db.gmt(now()), instanceId, activityInstId);
	}

	/** Completes the task; the main task of a step completes the step and the process moves on. */
	void complete(String taskId, String user, Element output) throws Exception {
		List<Map<String, String>> t = db.query("SELECT * FROM UCLOUD_TASK_INSTANCE WHERE TASK_INSTANCE_ID = ?", taskId);
		if (t.isEmpty() || !"WAITING".equals(t.get(0).get("TASK_STATUS"))) {
			throw new IllegalArgumentException("task " + taskId + " is not waiting");
		}
		Map<String, String> task = t.get(0);
		String instanceId = task.get("PROCESS_INSTANCE_ID");
		String activityInstId = task.get("ACTIVITY_INSTANCE_ID");
		db.update("UPDATE UCLOUD_TASK_INSTANCE SET TASK_STATUS = 'COMPLETED', COMPLETION_DATE = ? WHERE TASK_INSTANCE_ID = ?", Db.gmt(now()), taskId);
		if (task.get("PARENT_TASK_INSTANCE_ID") != null) {
			return;
		}
		db.update("UPDATE UCLOUD_TASK_INSTANCE SET TASK_STATUS = 'COMPLETED', COMPLETION_DATE = ? "
				+ "WHERE ACTIVITY_INSTANCE_ID = ? AND TASK_STATUS = 'WAITING'", Db.gmt(now()), activityInstId);
		db.update("UPDATE PROCESS_ACTIVITY SET STATUS = 'COMPLETE', END_TIME = ? WHERE MESSAGE_ID = ?", now(), activityInstId);
		db.update("INSERT INTO NOTF_TASK_INSTANCE VALUES (?, ?)", activityInstId, task.get("TASK_OWNER"));
		if (db.one("SELECT PARTICIPANT_ID FROM PARTICIPANT WHERE PARTICIPANT_ID = ?", task.get("TASK_OWNER")) == null) {
			String org = db.one("SELECT ORGANIZATION FROM PROCESS_INSTANCE WHERE INSTANCE_ID = ?", instanceId);
			db.update("INSERT INTO PARTICIPANT VALUES (?, ?)", task.get("TASK_OWNER"), userDn(task.get("TASK_OWNER"), org));
		}
		Map<String, String> routing = values(output, "StartMsg");
		List<Map<String, String>> subProcesses = new ArrayList<Map<String, String>>();
		for (Object o : output.selectNodes(".//*[local-name()='SubProcessMsg']/*[local-name()='StartMsg']")) {
			subProcesses.add(children((Element) o));
		}
		merge(instanceId, "StartMsg", routing);
		merge(instanceId, "ConditionMsg", values(output, "ConditionMsg"));
		String seq = db.one("SELECT A.SEQ FROM PROCESS_INSTANCE P, BPM_MODEL M, BPM_MODEL_ACTIVITY A WHERE P.INSTANCE_ID = ? "
				+ "AND M.MODEL_NAME = P.MODEL_ID AND A.MODEL_ID = M.MODEL_ID AND A.MODEL_REVISION_ID = M.CURRENT_REVISION "
				+ "AND A.ACTIVITY_ID = ?", instanceId, task.get("ACTIVITY_ID"));
		runFrom(instanceId, Integer.parseInt(seq), routing, subProcesses, user, taskId);
	}

	/** Suspend, resume or terminate an instance with its waiting steps and tasks. */
	void setStatus(String instanceId, String op) throws SQLException {
		String[][] moves = "SuspendProcess".equals(op)
				? new String[][] { { "WAITING", "SUSPENDED" }, { "WAITING", "INTERNAL_PAUSE" } }
				: "ResumeProcess".equals(op)
				? new String[][] { { "SUSPENDED", "WAITING" }, { "INTERNAL_PAUSE", "WAITING" } }
				: new String[][] { { "%", "TERMINATED" }, { "%", "TERMINATED" } };
		if (db.update("UPDATE PROCESS_INSTANCE SET STATUS = ? WHERE INSTANCE_ID = ? AND STATUS LIKE ? AND STATUS <> 'COMPLETE'",
				moves[0][1], instanceId, moves[0][0]) == 0) {
			return;
		}
		db.update("UPDATE PROCESS_ACTIVITY SET STATUS = ? WHERE INSTANCE_ID = ? AND STATUS IN ('WAITING', 'SUSPENDED') AND STATUS LIKE ?",
				moves[0][1], instanceId, moves[0][0]);
		db.update("UPDATE UCLOUD_TASK_INSTANCE SET TASK_STATUS = ? WHERE PROCESS_INSTANCE_ID = ? "
				+ "AND TASK_STATUS IN ('WAITING', 'INTERNAL_PAUSE') AND TASK_STATUS LIKE ?", moves[1][1], instanceId, moves[1][0]);
	}

	/** Goes back to the iteration of the activity: the open steps are replaced and its task waits again for its owners. */
	void reset(String instanceId, String activityId, String iteration) throws Exception {
		List<Map<String, String>> target = db.query("SELECT * FROM PROCESS_ACTIVITY WHERE INSTANCE_ID = ? AND ACTIVITY_ID = ? "
				+ "AND ITERATION_COUNT = ?", instanceId, activityId, Integer.valueOf(iteration));
		if (target.isEmpty()) {
			throw new IllegalArgumentException("no iteration " + iteration + " of activity " + activityId);
		}
		db.update("UPDATE UCLOUD_TASK_INSTANCE SET TASK_STATUS = 'REPLACED' WHERE PROCESS_INSTANCE_ID = ? "
				+ "AND TASK_STATUS IN ('WAITING', 'INTERNAL_PAUSE')", instanceId);
		db.update("UPDATE PROCESS_ACTIVITY SET STATUS = 'REPLACED', REPLACED = 1 WHERE INSTANCE_ID = ? "
				+ "AND STATUS IN ('WAITING', 'SUSPENDED')", instanceId);
		db.update("UPDATE PROCESS_ACTIVITY SET REPLACED = 1 WHERE MESSAGE_ID = ?", target.get(0).get("MESSAGE_ID"));
		Map<String, String> step = new LinkedHashMap<String, String>(target.get(0));
		String activity = addActivity(instanceId, step, "WAITING");
		db.update("UPDATE PROCESS_INSTANCE SET STATUS = CASE WHEN STATUS = 'SUSPENDED' THEN STATUS ELSE 'WAITING' END WHERE INSTANCE_ID = ?", instanceId);
		for (Map<String, String> t : db.query("SELECT TASK_OWNER, SENDER_ID FROM UCLOUD_TASK_INSTANCE WHERE ACTIVITY_INSTANCE_ID = ? "
				+ "AND PARENT_TASK_INSTANCE_ID IS NULL ORDER BY TASK_INSTANCE_ID", target.get(0).get("MESSAGE_ID"))) {
			addTask(instanceId, activity, t.get("TASK_OWNER"), t.get("SENDER_ID"), null, null);
		}
	}
}
