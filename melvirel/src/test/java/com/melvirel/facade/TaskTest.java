/*
 * Tests task lists, counts, lookup, submit, and handing a task on, all on the leave model. Most
 * tests start a leave instance as u1 so that u2 holds the approve task, then act as u2 or others.
 * Lists are limited to one instance through StandIn.tasksOf. Codes in the asserts: a completed
 * task has state 2, and task type 2 counts completed tasks.
 */
package com.melvirel.facade;

import static com.melvirel.facade.StandIn.assertMessage;
import static com.melvirel.facade.StandIn.logon;
import static com.melvirel.facade.StandIn.start;
import static com.melvirel.facade.StandIn.tasksOf;
import static com.melvirel.facade.StandIn.users;
import static com.melvirel.facade.StandIn.waitingTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unicom.ucloud.workflow.filters.TaskFilter;
import com.unicom.ucloud.workflow.objects.PageCondition;
import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Task lists, task lookup, submit, and handing a task on. */
class TaskTest {

	/**
	 * The first participant's ID, taken as the task's owner.
	 */
	private static String owner(TaskInstance task) {
		return task.getParticipants().get(0).getParticipantID();
	}

	@Test
	void taskListsByStateAndCounts() throws Exception {
		MELVIREL u2 = logon("u2");
		String done = start(logon("u1"), "leave", "JOB-12A");
		String paused = start(logon("u1"), "leave", "JOB-12B");
		u2.submitTask(waitingTask(u2, done), null);
		// Suspending the second instance moves its task from the waiting list to the suspended
		// list.
		u2.suspendProcessInstance(paused);

		List<TaskInstance> completed = u2.getMyCompletedTasks(tasksOf(done));
		assertEquals("2", completed.get(0).getCurrentState());
		assertEquals(1, completed.size());
		assertEquals(1, u2.getMySuspendTasks(tasksOf(paused)).size());
		assertEquals(0, u2.getMyWaitingTasks(tasksOf(paused)).size());
		TaskFilter count = tasksOf(done);
		// Type 2 on the done instance counts u2's completed approve task.
		count.setTaskType("2");
		assertEquals(1, u2.getTaskStatistics(count));
		// A jobID from the other instance leaves nothing to count.
		count.setJobID("JOB-12B");
		assertEquals(0, u2.getTaskStatistics(count));
		TaskFilter title = tasksOf(done);
		title.setTaskType("2");
		// An & in the title must not break the request; no task has this title, so both calls give
		// 0.
		title.setJobTitle("R&D");
		assertEquals(0, u2.getTaskStatistics(title));
		assertEquals(0, u2.getMyCompletedTasks(title).size());

		TaskFilter noPage = tasksOf(done);
		noPage.setPageCondition(null);
		// A missing page condition is refused.
		assertMessage("PageCondition为空!", () -> u2.getMyWaitingTasks(noPage));
	}

	@Test
	void searchMapListsAndCountsTheAskedStateWithinTheDates() throws Exception {
		MELVIREL u2 = logon("u2");
		String id = start(logon("u1"), "leave", "JOB-12C");
		TaskInstance approve = waitingTask(u2, id);
		u2.submitTask(approve, null);

		TaskFilter filter = tasksOf(id);
		// The search map names a model and a comma-separated list of its steps.
		filter.setSearchMap(Collections.<String, Object>singletonMap("leave", "approve,archive"));
		// The dates span a minute either side of now, so they cover the task just made.
		filter.setBeginStartDate(new Date(System.currentTimeMillis() - 60000));
		filter.setEndStartDate(new Date(System.currentTimeMillis() + 60000));
		List<TaskInstance> completed = u2.getMyCompletedTasks(filter);
		assertEquals(1, completed.size());
		assertEquals(approve.getTaskInstID(), completed.get(0).getTaskInstID());
		// approve is done and archive belongs to u3, so u2 has nothing waiting.
		assertEquals(0, u2.getMyWaitingTasks(filter).size());
		filter.setTaskType("2");
		assertEquals(1, u2.getTaskStatistics(filter));
		// The count ignores paging: starting at 1 still counts the one task.
		filter.setPageCondition(new PageCondition(1, 50));
		assertEquals(1, u2.getTaskStatistics(filter));
	}

	@Test
	void taskLookupWithItsMessageAndWhatFollowedIt() throws Exception {
		MELVIREL u2 = logon("u2");
		String id = start(logon("u1"), "leave", "JOB-13");
		TaskInstance approve = waitingTask(u2, id);

		TaskInstance found = u2.getTaskInstanceObject(approve.getTaskInstID());
		// The lookup carries the process message with the jobID, the title built by StandIn.job,
		// and the product ID.
		assertEquals("JOB-13", found.getProcessMessage().getParameter("jobID"));
		assertEquals("Title of JOB-13", found.getJobTitle());
		assertEquals("p1", found.getPRODUCT_ID());
		assertEquals(approve.getTaskInstID(), u2.getTaskInstancesByActivityID(approve.getActivityInstID()).get(0).getTaskInstID());
		// The step's extended attributes list its possible next steps separated by ';'.
		assertTrue(u2.getActivityExtendAttributes(approve.getTaskInstID()).contains("<POSSIBLE_NEXT_STEP_ID>notify;archive</POSSIBLE_NEXT_STEP_ID>"));

		u2.submitTask(approve, null);
		// The task that followed approve is archive, held by u3.
		List<TaskInstance> next = u2.getNextTaskInstByFinTaskInstID(approve.getTaskInstID());
		assertEquals("archive", next.get(0).getActivityDefID());
		assertEquals("u3", owner(next.get(0)));
		assertMessage("Can't find task instance object by id: \"NO-SUCH\"", () -> u2.getTaskInstanceObject("NO-SUCH"));
	}

	@Test
	void submitMovesToTheChosenParticipantAndCompletesTheProcess() throws Exception {
		MELVIREL u2 = logon("u2");
		String id = start(logon("u1"), "leave", "JOB-14");
		TaskInstance approve = waitingTask(u2, id);
		// Only the holder may submit, and u1 gets a message naming u2.
		assertMessage("u1 can not commit this task as it belongs to u2", () -> logon("u1").submitTask(approve, null));

		// The condition set here travels with the process to the next task.
		approve.getProcessConditionMessage().setCondition("approved", "yes");
		// u4 is chosen for the next step in place of u3.
		u2.submitTask(approve, users("u4"));
		assertEquals("2", u2.getTaskInstanceObject(approve.getTaskInstID()).getCurrentState());
		// Submitting the same task again fails because it is no longer waiting.
		assertMessage("can not commit this task as it's not WAITING", () -> u2.submitTask(approve, null));

		MELVIREL u4 = logon("u4");
		TaskInstance archive = waitingTask(u4, id);
		// The next task's message records the step it came from.
		assertEquals("approve", archive.getProcessMessage().getParameter("FROM_STEP_ID"));
		assertEquals("yes", archive.getProcessConditionMessage().getConditions().get("approved"));
		u4.submitTask(archive, null);
		// Submitting archive completes the instance.
		assertEquals("4", u4.getProcessInstance(id).getProcessInstStatus());
	}

	@Test
	void claimForwardDelegateAndTimeOutChangeTheTask() throws Exception {
		MELVIREL u2 = logon("u2");
		MELVIREL u4 = logon("u4");
		String id = start(logon("u1"), "leave", "JOB-15");
		String task = waitingTask(u2, id).getTaskInstID();

		// u4 claims u2's task and becomes its owner; revoking the claim gives it back to u2.
		u4.claimTask(task);
		assertEquals("u4", owner(u4.getTaskInstanceObject(task)));
		u4.revokeClaimTask(task);
		assertEquals("u2", owner(u4.getTaskInstanceObject(task)));

		// Milliseconds are dropped before a day is added, so the equality check below compares
		// whole seconds: 5,123 ms gives (5 + 86400) * 1000 = 86,405,000 ms.
		Date due = new Date((System.currentTimeMillis() / 1000 + 86400) * 1000);
		u2.resetTaskTimeOut(task, due);
		assertEquals(due, u2.getTaskInstanceObject(task).getEndDate());

		// Delegating creates an assisting task for u5 whose parent is the original task.
		u2.delegateTask(task, users("u5"));
		TaskInstance assist = waitingTask(logon("u5"), id);
		assertEquals(task, assist.getParentTaskInstID());
		// Forwarding moves the same task ID to u4 and leaves u2 with none.
		u2.forwardTask(task, users("u4"));
		assertEquals(task, waitingTask(u4, id).getTaskInstID());
		assertEquals(0, u2.getMyWaitingTasks(tasksOf(id)).size());

		// Forward and delegate each take exactly one user, so two users are refused.
		assertMessage("转办用户只能选择一个人！", () -> u4.forwardTask(task, users("u2", "u3")));
		assertMessage("协办用户只能选择一个人！", () -> u4.delegateTask(task, users("u2", "u3")));
	}
}
