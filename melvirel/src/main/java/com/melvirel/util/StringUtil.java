/*
 * Checks text before it is placed in an XML message. Names must be non-blank element names without
 * a prefix. Values must be non-null and may hold only characters XML allows. Values under names
 * not starting with EXT may not hold markup characters either.
 */
package com.melvirel.util;

import java.util.regex.Pattern;

public class StringUtil {

	// an XML element name without a namespace prefix
	private static final Pattern XML_NAME = Pattern.compile("[A-Za-z_\u00C0-\uFFFD][A-Za-z0-9._\\-\u00B7\u00C0-\uFFFD]*");

	public static boolean isValidString(String value) {
		// Blank means null, empty, or only characters trim() strips.
		return value != null && value.trim().length() > 0;
	}

	/**
	 * 检查元素名和元素值能否放入XML消息中
	 * @param name 元素名
	 * @param value 元素值，名称以EXT开头的值随后会被URL编码
	 * @throws Exception
	 */
	public static void validateXmlContent(String name, String value) throws Exception {
		if (!isValidString(name) || !XML_NAME.matcher(name).matches()) {
			throw new Exception("\"" + name + "\" is not a valid XML element name.");
		}
		if (value == null) {
			throw new Exception("The value of element \"" + name + "\" can not be null.");
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c < 0x20 && c != 0x9 && c != 0xA && c != 0xD) || c == 0xFFFE || c == 0xFFFF) {
				throw new Exception("The value of element \"" + name + "\" holds a character that is not allowed in XML.");
			}
			// Example: "<b>" under reason fails here, while "a b&c" under EXT_NOTE passes.
			if (!name.startsWith("EXT") && "<>&\"".indexOf(c) >= 0) {
				throw new Exception("The value of element \"" + name + "\" can not hold the character " + c + ".");
			}
		}
	}
}
