package com.melvirel.util;

public class DnUtil {

	/**
	 * 从 cn=<uid>,cn=organizational users,o=<app>,<root> 中取出用户ID
	 */
	public static String getUserIdByUserDn(String userDn) {
		if (userDn != null && userDn.startsWith("cn=") && userDn.indexOf(",") > 3) {
			return userDn.substring(3, userDn.indexOf(","));
		}
		return userDn;
	}
}
