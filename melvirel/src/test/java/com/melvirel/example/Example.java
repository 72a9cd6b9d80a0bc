/*
 * Runs the workflow facade once from the command line against a live server, and needs all five
 * arguments. A time-based jobID keeps repeated runs from reusing the same one. The printed jobID
 * is read back from the parameters stored with the instance. Only the first page of ten waiting
 * tasks is printed, and those tasks may belong to any instance the user has, not just the new one.
 */
package com.melvirel.example;

import com.melvirel.facade.MELVIREL;
import com.unicom.ucloud.workflow.filters.TaskFilter;
import com.unicom.ucloud.workflow.interfaces.WorkflowObjectInterface;
import com.unicom.ucloud.workflow.objects.PageCondition;
import com.unicom.ucloud.workflow.objects.ProcessInstance;
import com.unicom.ucloud.workflow.objects.ProcessModelParams;
import com.unicom.ucloud.workflow.objects.TaskInstance;

/**
 * The host's part: log on, start a process with a jobID, print its instance and the user's waiting tasks.
 * Arguments: melvirel_url accountID appID appPassword processModelID
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The account ID fills both of the first two parameters, as the tests' logon does, and the
		// URL goes last.
		WorkflowObjectInterface wf = new MELVIREL(args[1], args[1], args[2], args[3], args[0]);
		ProcessModelParams params = new ProcessModelParams();
		params.setParameter("jobID", "JOB-" + System.currentTimeMillis());
		params.setParameter("jobTitle", "Example");
		String id = wf.startProcess(args[4], params, null, null, "example");
		ProcessInstance pi = wf.getProcessInstance(id);
		System.out.println("instance " + pi.getProcessInstID() + " of " + pi.getProcessModelID() + ", status " + pi.getProcessInstStatus()
				+ ", jobID " + pi.getProcessModelParams().getParameter("jobID"));
		TaskFilter filter = new TaskFilter();
		filter.setPageCondition(new PageCondition(0, 10));
		for (TaskInstance t : wf.getMyWaitingTasks(filter)) {
			System.out.println("waiting task " + t.getTaskInstID() + " " + t.getActivityInstName() + " of " + t.getProcessInstID()
					+ ", job " + t.getJobID());
		}
	}
}
