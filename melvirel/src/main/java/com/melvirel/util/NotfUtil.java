/*
 * Builds a NotificationInstance from one XML record element and returns null for a null element.
 * Each field is read with MsgUtil.getTextFromElement using an XPath that matches a descendant by
 * local name, so any namespace prefix on the column elements is ignored. CREATE_DATE is the one
 * value passed through DateUtil.convertDate, and it becomes the delivery date.
 */
package com.melvirel.util;

import com.unicom.ucloud.workflow.objects.NotificationInstance;

import org.dom4j.Element;

public class NotfUtil {

	/**
	 * 将UCLOUD_NOTF_INSTANCE记录转换为通知实例
	 */
	public static NotificationInstance convertToNotificationInstance(Element e) throws Exception {
		// A null element gives null rather than an empty instance.
		if (e == null)
			return null;
		NotificationInstance ni = new NotificationInstance();
		ni.setNotificationInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='NOTF_INSTANCE_ID']"));
		ni.setNotificationOwner(MsgUtil.getTextFromElement(e, ".//*[local-name()='NOTF_OWNER']"));
		ni.setCurrentState(MsgUtil.getTextFromElement(e, ".//*[local-name()='NOTF_STATUS']"));
		ni.setAppID(MsgUtil.getTextFromElement(e, ".//*[local-name()='APP_ID']"));
		ni.setProcessModelID(MsgUtil.getTextFromElement(e, ".//*[local-name()='PROCESS_MODEL_ID']"));
		ni.setProcessModelName(MsgUtil.getTextFromElement(e, ".//*[local-name()='PROCESS_MODEL_NAME']"));
		ni.setProcessInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='PROCESS_INSTANCE_ID']"));
		ni.setActivityInstID(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_INSTANCE_ID']"));
		ni.setActivityInstName(MsgUtil.getTextFromElement(e, ".//*[local-name()='ACTIVITY_INSTANCE_NAME']"));
		// The record's BO_ID and BO_NAME columns become the job ID and job title.
		ni.setJobID(MsgUtil.getTextFromElement(e, ".//*[local-name()='BO_ID']"));
		ni.setJobTitle(MsgUtil.getTextFromElement(e, ".//*[local-name()='BO_NAME']"));
		ni.setSenderID(MsgUtil.getTextFromElement(e, ".//*[local-name()='SENDER_ID']"));
		ni.setDeliveryDate(DateUtil.convertDate(MsgUtil.getTextFromElement(e, ".//*[local-name()='CREATE_DATE']")));
		return ni;
	}
}
