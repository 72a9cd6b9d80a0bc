/*
 * Tests process models, activity definitions and process instances for the UCLOUD app's two
 * models, leave and purchase. Each test logs on through StandIn and starts instances with their
 * own jobIDs, so one test's data does not match another test's lookups. The counting test uses its
 * own starter account for the same reason. Status codes in the asserts are 2 running, 3 suspended,
 * 4 completed and 5 terminated.
 */
package com.melvirel.facade;

import static com.melvirel.facade.StandIn.assertMessage;
import static com.melvirel.facade.StandIn.job;
import static com.melvirel.facade.StandIn.list;
import static com.melvirel.facade.StandIn.logon;
import static com.melvirel.facade.StandIn.start;
import static com.melvirel.facade.StandIn.users;
import static com.melvirel.facade.StandIn.waitingTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unicom.ucloud.workflow.filters.ProcessInstanceFilter;
import com.unicom.ucloud.workflow.objects.ActivityDef;
import com.unicom.ucloud.workflow.objects.PageCondition;
import com.unicom.ucloud.workflow.objects.ProcessInstance;
import com.unicom.ucloud.workflow.objects.ProcessModel;
import com.unicom.ucloud.workflow.objects.ProcessModelParams;
import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Process models, their activities, and process instances. */
class ProcessTest {

	@Test
	void processModelsOfTheOwnApp() throws Exception {
		MELVIREL wf = logon("u1");
		List<ProcessModel> models = wf.getProcessModeLists("UCLOUD");
		// Models come in the order leave, then purchase.
		assertEquals("leave", models.get(0).getProcessModelID());
		assertEquals("Leave request", models.get(0).getProcessModelName());
		assertEquals("purchase", models.get(1).getProcessModelID());
		assertTrue(wf.getProcessExtendAttributes("purchase").contains("<PROCESS_MODEL_NAME>Purchase order</PROCESS_MODEL_NAME>"));
		// Only the logged-on app's models may be listed.
		assertMessage("You don't have permission to query process models from app: OTHER", () -> wf.getProcessModeLists("OTHER"));
	}

	@Test
	void activitiesOfAModel() throws Exception {
		MELVIREL wf = logon("u1");
		List<String> ids = new ArrayList<String>();
		for (ActivityDef ad : wf.getActivitDefLists("leave")) {
			ids.add(ad.getActivityID());
		}
		// Compared as sets, since the order of the definitions is not asserted.
		assertEquals(new HashSet<String>(list("start", "approve", "notify", "archive", "end")), new HashSet<String>(ids));
		// approve leads to notify, then archive, the same pair the activity tests see.
		List<ActivityDef> next = wf.queryNextActivities("leave", "approve");
		assertEquals("notify", next.get(0).getActivityID());
		assertEquals("Archive", next.get(1).getActivityName());
		assertEquals(2, next.size());
		// archive names approve as the activity whose participant it shares.
		assertTrue(wf.getActivityExtendAttributes("leave", "archive").contains("<SAME_PARTICIPANT_ACTIVITY>approve</SAME_PARTICIPANT_ACTIVITY>"));
	}

	@Test
	void startedProcessWaitsForTheGivenUser() throws Exception {
		// The fourth argument gives the first task to u4 instead of the step's usual user.
		String id = start(logon("u1"), "leave", "JOB-5", "u4");
		TaskInstance task = waitingTask(logon("u4"), id);
		assertEquals("approve", task.getActivityDefID());
		assertEquals("JOB-5", task.getJobID());
		// The starter is recorded as the task's sender.
		assertEquals("u1", task.getSenderID());
		ProcessModelParams noJob = new ProcessModelParams();
		noJob.setParameter("jobTitle", "no job");
		// jobID is required, and a title alone is refused.
		assertMessage("jobID can not be null!", () -> logon("u1").startProcess("leave", noJob, null, null, ""));
	}

	@Test
	void startMessageRefusesMarkupAndUrlEncodesExtValues() throws Exception {
		MELVIREL wf = logon("u1");
		ProcessModelParams markup = job("JOB-5B");
		markup.setParameter("reason", "<b>");
		// Plain values may not hold markup; the message names the element and the character.
		assertMessage("The value of element \"reason\" can not hold the character <", () -> wf.startProcess("leave", markup, null, null, ""));
		ProcessModelParams ext = job("JOB-5C");
		ext.setParameter("EXT_NOTE", "a b&c");
		String id = wf.startProcess("leave", ext, null, null, "");
		// EXT values are stored URL-encoded, with space becoming + and & becoming %26, so "a b&c"
		// reads back as "a+b%26c".
		assertEquals("a+b%26c", wf.getRelativeData(id, list("EXT_NOTE")).get("EXT_NOTE"));
	}

	@Test
	void processInstancesAreFoundFilteredAndCounted() throws Exception {
		// A fresh starter account limits the counts below to this test's two instances.
		MELVIREL wf = logon("starter6");
		String leave = start(wf, "leave", "JOB-6A");
		String purchase = start(wf, "purchase", "JOB-6B");

		ProcessInstance pi = wf.getProcessInstance(leave);
		assertEquals("leave", pi.getProcessModelID());
		assertEquals("UCLOUD", pi.getAppID());
		assertEquals("starter6", pi.getStartAccount());
		assertEquals("2", pi.getProcessInstStatus());
		assertEquals("JOB-6A", pi.getProcessModelParams().getParameter("jobID"));

		ProcessInstanceFilter filter = new ProcessInstanceFilter();
		filter.setPageCondition(new PageCondition(0, 10));
		filter.setAppId("UCLOUD");
		filter.setStartAccountID("starter6");
		// List and count agree for the same filter.
		assertEquals(2, wf.getProcessInstanceList(filter).size());
		assertEquals(2, wf.getProcessInstanceCount(filter));
		// Filtering by model name leaves only the purchase instance.
		filter.setProcessModelName("Purchase order");
		List<ProcessInstance> found = wf.getProcessInstanceList(filter);
		assertEquals(purchase, found.get(0).getProcessInstID());
		assertEquals(1, found.size());
		// Status 4 finds nothing while the purchase instance still runs.
		filter.setProcessInstStatus("4");
		assertEquals(0, wf.getProcessInstanceCount(filter));

		MELVIREL u1 = logon("u1");
		TaskInstance request = waitingTask(u1, purchase);
		// Two subprocess messages start two child instances, each with its own jobID.
		request.setSubprocessMessageList(Arrays.asList(job("JOB-6C"), job("JOB-6D")));
		u1.submitTask(request, null);
		// After the submit, one purchase instance started by starter6 has status 4.
		assertEquals(1, wf.getProcessInstanceCount(filter));
		List<ProcessInstance> children = wf.getSubProcessInstance(purchase);
		assertEquals(2, children.size());
		// Children come in the order of their messages, and each points at the parent.
		assertEquals("JOB-6C", children.get(0).getProcessModelParams().getParameter("jobID"));
		assertEquals(purchase, children.get(1).getParentProcessInstID());

		// An unknown instance ID is an error, not null.
		assertMessage("can find process instance by instance id: \"NO-SUCH\"", () -> wf.getProcessInstance("NO-SUCH"));
		filter.setPageCondition(new PageCondition(0, 0));
		// A page length of 0 is refused before any query.
		assertMessage("PageCondition Length要大于0", () -> wf.getProcessInstanceList(filter));
	}

	@Test
	void suspendResumeAndTerminateAProcess() throws Exception {
		MELVIREL wf = logon("u1");
		String id = start(wf, "leave", "JOB-7");
		// Suspend gives 3, resume brings it back to 2, and terminate ends at 5.
		wf.suspendProcessInstance(id);
		assertEquals("3", wf.getProcessInstance(id).getProcessInstStatus());
		wf.resumeProcessInstance(id);
		assertEquals("2", wf.getProcessInstance(id).getProcessInstStatus());
		wf.terminateProcessInstance(id);
		assertEquals("5", wf.getProcessInstance(id).getProcessInstStatus());
	}

	@Test
	void processDataIsWrittenAndReadBack() throws Exception {
		MELVIREL wf = logon("u1");
		String id = start(wf, "leave", "JOB-8");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("jobID", "JOB-8");
		data.put("amount", "300");
		wf.setRelativeData(id, data);
		ProcessModelParams more = job("JOB-8");
		more.setParameter("reason", "holiday");
		// Adding with the same jobID returns the same instance ID, stores reason and sends the
		// next work to u3.
		assertEquals(id, wf.addProcesInstance(id, null, users("u3").get(0), more));

		// Names with no stored value, like missing, are left out of the result, hence size 2.
		Map<String, Object> read = wf.getRelativeData(id, list("amount", "reason", "missing"));
		assertEquals("300", read.get("amount"));
		assertEquals("holiday", read.get("reason"));
		assertEquals(2, read.size());
		// A null name list returns all data, including TO_USER.
		assertEquals("u3", wf.getRelativeData(id, null).get("TO_USER"));
	}

	@Test
	void processViewHoldsInstanceOrganizationAndArtifact() throws Exception {
		MELVIREL wf = logon("u1");
		String view = wf.getProcessView("PI42");
		// The view URL holds the instance ID and the app's organization DN.
		assertTrue(view.startsWith(StandIn.server().getUrl() + "/cordys/pim/PIMwrapper.htm?INSTANCE_ID=PI42&organization=o=UCLOUD,o=melvirel"), view);
		// The artifact ends the URL and is encoded with URLEncoder, so characters such as '+'
		// arrive intact.
		assertTrue(view.endsWith("&SAMLart=" + URLEncoder.encode(wf.getSamlart(), "UTF-8")), view);
	}
}
