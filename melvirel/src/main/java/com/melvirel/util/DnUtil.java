/*
 * Reads a user ID out of a DN's leading cn= value, and escapes a value so it fits inside a DN.
 */
package com.melvirel.util;

public class DnUtil {

	/**
	 * 从 cn=<uid>,cn=organizational users,o=<app>,<root> 中取出用户ID
	 */
	public static String getUserIdByUserDn(String userDn) {
		// Example: "cn=u1,cn=organizational users,..." gives u1, while null or a DN with an empty
		// cn= value comes back unchanged.
		if (userDn != null && userDn.startsWith("cn=") && userDn.indexOf(",") > 3) {
			return userDn.substring(3, userDn.indexOf(","));
		}
		return userDn;
	}

	/**
	 * 转义DN属性值中的特殊字符（RFC 4514），使其只占一个RDN
	 */
	public static String escapeDnValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (",+\"\\<>;=".indexOf(c) >= 0 || ((c == '#' || c == ' ') && i == 0) || (c == ' ' && i == value.length() - 1)) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
