/*
 * Tests the notification an approved leave request creates: its notify step sends u1 an unread
 * notification from u2. One test follows it from unread to read and checks the count for each
 * notify type. The other copies it to u5, whose copy names u1 as sender. The counts before and
 * after setNotificationToRead show type 2 counting unread and type 1 counting read.
 */
package com.melvirel.facade;

import static com.melvirel.facade.StandIn.activity;
import static com.melvirel.facade.StandIn.assertMessage;
import static com.melvirel.facade.StandIn.logon;
import static com.melvirel.facade.StandIn.start;
import static com.melvirel.facade.StandIn.users;
import static com.melvirel.facade.StandIn.waitingTask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.unicom.ucloud.workflow.filters.NotificationFilter;
import com.unicom.ucloud.workflow.objects.NotificationInstance;
import com.unicom.ucloud.workflow.objects.PageCondition;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Notifications of an information step, and the carbon copy of a notification. */
class NotificationTest {

	/**
	 * Filter for the first page of ten notifications of one instance; notifyType may be null, as
	 * the list calls pass it.
	 */
	private static NotificationFilter of(String processInstID, String notifyType) {
		NotificationFilter filter = new NotificationFilter();
		filter.setPageCondition(new PageCondition(0, 10));
		filter.setProcessInstID(processInstID);
		filter.setNotifyType(notifyType);
		return filter;
	}

	/** Starts a leave request and approves it: its information step notifies u1. */
	private static String approved(String jobID) throws Exception {
		MELVIREL u2 = logon("u2");
		String id = start(logon("u1"), "leave", jobID);
		// u2 approves without chosen participants, which starts the notify step.
		u2.submitTask(waitingTask(u2, id), null);
		return id;
	}

	@Test
	void aNotificationMovesFromUnreadToRead() throws Exception {
		String id = approved("JOB-17");
		MELVIREL u1 = logon("u1");
		List<NotificationInstance> unread = u1.getMyUnreadNotifications(of(id, null));
		assertEquals(1, unread.size());
		NotificationInstance n = unread.get(0);
		assertEquals("JOB-17", n.getJobID());
		assertEquals("Notify", n.getActivityInstName());
		assertEquals("u2", n.getSenderID());
		assertEquals(1, u1.getNotifyStatistics(of(id, "2")));
		assertEquals(0, u1.getNotifyStatistics(of(id, "1")));

		// Marking the notification read moves its ID from the unread list to the read list and
		// into the type 1 count.
		u1.setNotificationToRead(n.getNotificationInstID());
		assertEquals(0, u1.getMyUnreadNotifications(of(id, null)).size());
		assertEquals(n.getNotificationInstID(), u1.getMyReadNotifications(of(id, null)).get(0).getNotificationInstID());
		assertEquals(1, u1.getNotifyStatistics(of(id, "1")));
		String notify = activity(u1, id, "notify").getActivityInstID();
		// The same notification is found from its notify activity instance.
		assertEquals(n.getNotificationInstID(), u1.getNotfInstancesByActivityID(notify).get(0).getNotificationInstID());

		// An unknown type is refused with a message quoting it.
		assertMessage("unknow notification type: \"9\"", () -> u1.getNotifyStatistics(of(id, "9")));
	}

	@Test
	void ccGivesTheReceiverACopy() throws Exception {
		String id = approved("JOB-15CC");
		MELVIREL u1 = logon("u1");
		String notification = u1.getMyUnreadNotifications(of(id, null)).get(0).getNotificationInstID();
		// u1 copies its notification to u5; the copy keeps the jobID and shows u1 as sender.
		u1.ccTask(notification, users("u5"));
		List<NotificationInstance> copies = logon("u5").getMyUnreadNotifications(of(id, null));
		assertEquals(1, copies.size());
		assertEquals("JOB-15CC", copies.get(0).getJobID());
		assertEquals("u1", copies.get(0).getSenderID());
	}
}
