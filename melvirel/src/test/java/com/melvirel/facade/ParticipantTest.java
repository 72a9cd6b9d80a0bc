/*
 * Tests who may take part in a leave or purchase step and who holds work now. Participants are
 * compared by ID only, in order, through StandIn.ids. The purchase test submits its request step
 * with one subprocess message, so a child process starts.
 */
package com.melvirel.facade;

import static com.melvirel.facade.StandIn.activity;
import static com.melvirel.facade.StandIn.ids;
import static com.melvirel.facade.StandIn.job;
import static com.melvirel.facade.StandIn.list;
import static com.melvirel.facade.StandIn.logon;
import static com.melvirel.facade.StandIn.start;
import static com.melvirel.facade.StandIn.waitingTask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

/** Participants of a step, and who holds the waiting tasks. */
class ParticipantTest {

	@Test
	void participantsOfTheStepsRoles() throws Exception {
		MELVIREL u2 = logon("u2");
		String id = start(logon("u1"), "leave", "JOB-16A");
		String approve = activity(u2, id, "approve").getActivityInstID();

		// All users of approve's role are u2, u4 and u5; the orgcode value narrows this to u2 and
		// u4.
		assertEquals(list("u2", "u4", "u5"), ids(u2.getProbableParticipants(id, approve, "approve", null)));
		LinkedHashMap<String, Object> runtime = new LinkedHashMap<String, Object>();
		runtime.put("orgcode", "hq");
		assertEquals(list("u2", "u4"), ids(u2.getProbableParticipants(id, approve, "approve", runtime)));
		assertEquals(list("u3"), ids(u2.getActivityParticipants("leave", "archive", null)));
		// The three-argument form gives u3 for approve, the user the archive step has.
		assertEquals(list("u3"), ids(u2.getProbableParticipants(id, "approve", approve)));

		u2.submitTask(waitingTask(u2, id), null);
		String archive = activity(u2, id, "archive").getActivityInstID();
		// Once u2 has done approve, archive's probable participants are just u2.
		assertEquals(list("u2"), ids(u2.getProbableParticipants(id, archive, "archive", null)));
	}

	@Test
	void doingParticipantsIncludeTheSubProcesses() throws Exception {
		MELVIREL u1 = logon("u1");
		String id = start(u1, "purchase", "JOB-16B");
		assertEquals(list("u1"), ids(u1.findDoingParticipant(id)));
		TaskInstance request = waitingTask(u1, id);
		request.setSubprocessMessageList(Arrays.asList(job("JOB-16C")));
		u1.submitTask(request, null);
		// u1's request is done, and u2, reached through the started subprocess, is now the doing
		// participant.
		assertEquals(list("u2"), ids(u1.findDoingParticipant(id)));
	}
}
