// Stand-in for the uCloud workflow API (com.unicom.ucloud.workflow), written from what the Melvirel library calls.
package com.unicom.ucloud.workflow.objects;

public class PageCondition {
	private int begin;
	private int length;

	public PageCondition(int begin, int length) {
		this.begin = begin;
		this.length = length;
	}

	public int getBegin() {
		return begin;
	}

	public int getLength() {
		return length;
	}
}
