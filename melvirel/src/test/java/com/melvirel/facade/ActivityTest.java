/*
 * Checks activity queries and activity control on the leave model, and each test starts its own
 * instance with a distinct jobID. A new leave instance has a completed start step and an active
 * approve step held by u2. Approving creates a notify step and an archive step held by u3. States
 * in the asserts are codes: 2 running, 3 suspended and 4 completed.
 */
package com.melvirel.facade;

import static com.melvirel.facade.StandIn.activity;
import static com.melvirel.facade.StandIn.assertMessage;
import static com.melvirel.facade.StandIn.logon;
import static com.melvirel.facade.StandIn.start;
import static com.melvirel.facade.StandIn.users;
import static com.melvirel.facade.StandIn.waitingTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.objects.ActivityDef;
import com.unicom.ucloud.workflow.objects.ActivityInstance;
import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Activity instances, and control of an activity. */
class ActivityTest {

	@Test
	void activityInstancesOfAProcess() throws Exception {
		MELVIREL u2 = logon("u2");
		String id = start(logon("u1"), "leave", "JOB-10");
		// The list comes newest first, so approve, started after start, is at index 0.
		List<ActivityInstance> all = u2.getActivityInstances(id);
		assertEquals("approve", all.get(0).getActivityDefID());
		assertEquals("2", all.get(0).getCurrentState());
		assertEquals("manager", all.get(0).getAbsroleId());
		assertEquals("start", all.get(1).getActivityDefID());
		assertEquals("4", all.get(1).getCurrentState());
		assertEquals(2, all.size());

		// The map filters by role; only approve has the manager role here.
		List<ActivityInstance> managers = u2.getActivityInstances(id, Collections.singletonMap("ROLE", "manager"));
		assertEquals(1, managers.size());
		ActivityInstance approve = u2.findActivityInstByActivityDefID(id, "approve");
		assertEquals(managers.get(0).getActivityInstID(), approve.getActivityInstID());
		// archive has not been reached yet, so the lookup gives null instead of throwing.
		assertNull(u2.findActivityInstByActivityDefID(id, "archive"));

		// The steps approve may lead to are returned as notify first, then archive.
		List<ActivityDef> next = u2.getNextActivitiesMaybeArrived(approve.getActivityInstID());
		assertEquals("notify", next.get(0).getActivityID());
		assertEquals("archive", next.get(1).getActivityID());
	}

	@Test
	void suspendResumeAndAppointThroughAnActivity() throws Exception {
		MELVIREL u1 = logon("u1");
		String id = start(u1, "leave", "JOB-11A");
		String approve = activity(u1, id, "approve").getActivityInstID();
		// Suspending one activity also suspends its whole process instance.
		u1.suspendActivityInstance(approve);
		assertEquals("3", u1.getProcessInstance(id).getProcessInstStatus());
		assertEquals("3", activity(u1, id, "approve").getCurrentState());
		u1.resumeActivityInstance(approve);
		assertEquals("2", activity(u1, id, "approve").getCurrentState());

		// Chooses u5 ahead of time for archive, a step that would otherwise go to u3.
		u1.appointActivityParticipant(id, "archive", users("u5"));
		MELVIREL u2 = logon("u2");
		// No participants are chosen at submit, so the earlier appointment decides archive's
		// owner.
		u2.submitTask(waitingTask(u2, id), null);
		assertEquals("archive", waitingTask(logon("u5"), id).getActivityDefID());
	}

	@Test
	void backToACompletedStepPutsItsTaskBackToItsOwner() throws Exception {
		MELVIREL u2 = logon("u2");
		String id = start(logon("u1"), "leave", "JOB-11B");
		TaskInstance approveTask = waitingTask(u2, id);
		u2.submitTask(approveTask, null);
		MELVIREL u3 = logon("u3");
		String archive = waitingTask(u3, id).getActivityInstID();

		// u3 sends the process back from archive to the completed approve step.
		u3.backActivity(archive, approveTask.getActivityInstID());
		TaskInstance again = waitingTask(u2, id);
		assertEquals("approve", again.getActivityDefID());
		// Going back creates a new approve activity instance instead of reopening the old one, yet
		// it keeps the step's jobID and form URL.
		assertNotEquals(approveTask.getActivityInstID(), again.getActivityInstID());
		assertEquals("JOB-11B", again.getJobID());
		assertEquals("/forms/leave.jsp?step=approve&mode=edit", again.getFormURL());
		// u3's archive task is gone once the process has gone back.
		assertEquals(0, u3.getMyWaitingTasks(StandIn.tasksOf(id)).size());
		// TO_USER records the user the returned step went to.
		assertEquals("u2", u2.getRelativeData(id, null).get("TO_USER"));

		// The target is the current, still active step, so it is refused as not complete.
		assertMessage("can not back to the target activity as it's not complete.",
				() -> u2.backActivity(again.getActivityInstID(), again.getActivityInstID()));
		// the information step has no task to take back: the back fails and the process is resumed
		String notify = activity(u2, id, "notify").getActivityInstID();
		// Any WFException counts here; the message is not checked.
		assertThrows(WFException.class, () -> u2.backActivity(again.getActivityInstID(), notify));
		assertEquals("2", u2.getProcessInstance(id).getProcessInstStatus());
	}
}
