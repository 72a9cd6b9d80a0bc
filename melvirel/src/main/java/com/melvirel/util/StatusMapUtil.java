/*
 * Translates workflow status and type values between the engine's symbolic names and the numeric
 * string codes used elsewhere. Activity and process states map names to codes; task types and task
 * states map both ways between 1 to 3 and WAITING, COMPLETED and INTERNAL_PAUSE;
 * getProcessStatusCode turns an int back into a process state name. Depending on the method,
 * unmatched input either falls back to a default code or raises WFException.
 */
package com.melvirel.util;

import com.unicom.ucloud.workflow.exceptions.WFException;

public class StatusMapUtil {
	/**
	 * Any unrecognized name, null included, yields 7.
	 */
	public static String convertActivityStatus(String status) {
		if ("RUNNING".equals(status)) {
			return "1";
		} else if ("WAITING".equals(status)) {
			return "2";
		} else if ("SUSPENDED".equals(status)) {
			return "3";
		} else if ("COMPLETE".equals(status)) {
			return "4";
		} else if ("TERMINATED".equals(status)) {
			return "5";
		} else if ("ABORTED".equals(status)) {
			return "6";
		} else {
			return "7";
		}
	}

	/**
	 * Unrecognized names, null included, yield 6, the same code as ABORTED.
	 */
	public static String convertProcessInstanceStatus(String status) {
		if ("RUNNING".equals(status)) {
			return "1";
		} else if ("WAITING".equals(status)) {
			return "2";
		} else if ("SUSPENDED".equals(status)) {
			return "3";
		} else if ("COMPLETE".equals(status)) {
			return "4";
		} else if ("TERMINATED".equals(status)) {
			return "5";
		} else if ("ABORTED".equals(status)) {
			return "6";
		} else {
			return "6";
		}
	}

	/**
	 * Inverse of convertTaskState for codes 1 to 3; any other code throws instead of falling back
	 * to a default.
	 */
	public static String convertTaskType(String tasktype) throws WFException {
		if (tasktype == null)
			throw new WFException("task type can't be null");
		else {
			if ("1".equals(tasktype))
				return "WAITING";
			else if ("2".equals(tasktype))
				return "COMPLETED";
			else if ("3".equals(tasktype))
				return "INTERNAL_PAUSE";
			else
				throw new WFException("unknow task type: \"" + tasktype + "\"");
		}
	}

	/**
	 * Null throws, but any other unrecognized name falls back to 4 instead of failing.
	 */
	public static String convertTaskState(String taskstate)
			throws WFException {
		if (taskstate == null)
			throw new WFException("task type can't be null");
		else {
			if ("WAITING".equals(taskstate))
				return "1";
			else if ("COMPLETED".equals(taskstate))
				return "2";
			else if ("INTERNAL_PAUSE".equals(taskstate))
				return "3";
			else
				return "4";
		}
	}

	/**
	 * Code 1 stays 1 and code 2 becomes 0; anything else throws.
	 */
	public static String convertNotifyType(String notifytype)
			throws WFException {
		if (notifytype == null)
			throw new WFException("notification type can't be null");
		else {
			if ("1".equals(notifytype))
				return "1";
			else if ("2".equals(notifytype))
				return "0";
			else
				throw new WFException("unknow notification type: \""
						+ notifytype + "\"");
		}
	}

	/**
	 * Inverse of the 1 to 6 codes from convertProcessInstanceStatus; 7 or any other value throws.
	 */
	public static String getProcessStatusCode(int code) throws WFException {
		switch (code) {
		case 1:
			return "RUNNING";
		case 2:
			return "WAITING";
		case 3:
			return "SUSPENDED";
		case 4:
			return "COMPLETE";
		case 5:
			return "TERMINATED";
		case 6:
			return "ABORTED";
		default:
			throw new WFException("unknow process status code: \"" + code + "\"");
		}
	}
}
