// Stand-in for the uCloud workflow API (com.unicom.ucloud.workflow), written from what the Melvirel library calls.
package com.unicom.ucloud.workflow.exceptions;

public class WFException extends Exception {
	private static final long serialVersionUID = 1L;

	public WFException(String message) {
		super(message);
	}

	public WFException(String message, Throwable cause) {
		super(message, cause);
	}
}
