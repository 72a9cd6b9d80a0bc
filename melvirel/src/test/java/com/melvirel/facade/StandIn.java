package com.melvirel.facade;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unicom.ucloud.workflow.exceptions.WFException;
import com.unicom.ucloud.workflow.filters.TaskFilter;
import com.unicom.ucloud.workflow.objects.ActivityInstance;
import com.unicom.ucloud.workflow.objects.PageCondition;
import com.unicom.ucloud.workflow.objects.Participant;
import com.unicom.ucloud.workflow.objects.ProcessModelParams;
import com.unicom.ucloud.workflow.objects.TaskInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.melvirel.MelvirelServer;

/** The Melvirel server stand-in, started once on a free loopback port, and what the tests need to call MELVIREL. */
final class StandIn {
	static final String APP = "UCLOUD";
	static final String APP_PASSWORD = "ucloud-secret";
	private static MelvirelServer server;

	/**
	 * Synchronized so that concurrent callers start only one server. Port 0 leaves the port choice
	 * to the system, and getUrl reports it.
	 */
	static synchronized MelvirelServer server() throws Exception {
		if (server == null) {
			server = new MelvirelServer(0, MelvirelServer.DEFAULT_ADMIN_PASSWORD);
			server.start();
		}
		return server;
	}

	/**
	 * Each test user logs on with its own id as password.
	 */
	static MELVIREL logon(String user) throws Exception {
		return new MELVIREL(user, user, APP, APP_PASSWORD, server().getUrl());
	}

	static List<Participant> users(String... ids) {
		List<Participant> list = new ArrayList<Participant>();
		for (String id : ids) {
			Participant p = new Participant();
			p.setParticipantType("1");
			p.setParticipantID(id);
			list.add(p);
		}
		return list;
	}

	/**
	 * Every job gets the title "Title of " plus its id, which TaskTest reads back.
	 */
	static ProcessModelParams job(String jobID) {
		ProcessModelParams params = new ProcessModelParams();
		params.setParameter("jobID", jobID);
		params.setParameter("jobTitle", "Title of " + jobID);
		return params;
	}

	/** Starts the model with the jobID; its first task goes to the step's own user unless one is given. */
	static String start(MELVIREL wf, String model, String jobID, String... toUser) throws WFException {
		// Users after the first are ignored.
		return wf.startProcess(model, job(jobID), null, toUser.length > 0 ? users(toUser).get(0) : null, jobID);
	}

	static TaskFilter tasksOf(String processInstID) {
		TaskFilter filter = new TaskFilter();
		// Task lists refuse a filter without a PageCondition, so every filter gets one here.
		filter.setPageCondition(new PageCondition(0, 50));
		filter.setProcessInstID(processInstID);
		return filter;
	}

	/** The user's one waiting task of the instance. */
	static TaskInstance waitingTask(MELVIREL wf, String processInstID) throws WFException {
		List<TaskInstance> tasks = wf.getMyWaitingTasks(tasksOf(processInstID));
		// Zero tasks and several tasks both fail here rather than picking one, so a leftover task
		// shows up at once.
		if (tasks.size() != 1) {
			throw new AssertionError("expected one waiting task, found " + tasks.size());
		}
		return tasks.get(0);
	}

	/** The newest instance of the activity definition in the process instance. */
	static ActivityInstance activity(MELVIREL wf, String processInstID, String activityDefID) throws WFException {
		// An unknown definition id fails the test instead of returning null.
		for (ActivityInstance ai : wf.getActivityInstances(processInstID)) {
			if (ai.getActivityDefID().equals(activityDefID)) {
				return ai;
			}
		}
		throw new AssertionError("no activity " + activityDefID + " in " + processInstID);
	}

	static List<String> ids(List<Participant> participants) {
		List<String> ids = new ArrayList<String>();
		for (Participant p : participants) {
			ids.add(p.getParticipantID());
		}
		return ids;
	}

	static List<String> list(String... values) {
		return Arrays.asList(values);
	}

	interface Call {
		void run() throws Exception;
	}

	/** The call fails with a WFException whose message holds the expected text. */
	static void assertMessage(String expected, Call call) {
		// The message only has to contain the expected text, so it may be part of a longer
		// message.
		WFException e = assertThrows(WFException.class, call::run);
		assertTrue(e.getMessage().contains(expected), e.getMessage());
	}

	private StandIn() {
	}
}
