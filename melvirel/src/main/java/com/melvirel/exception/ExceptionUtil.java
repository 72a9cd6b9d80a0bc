/*
 * Turns an exception into one string: its description, then each stack frame.
 */
package com.melvirel.exception;

/**
 *  异常工具类
 *
 */
public class ExceptionUtil {
     /**
      * 得到异常的完整信息
      * @param e
      * @return
      */
	public static String getStackTrace(Exception e){
		StringBuilder sb = new StringBuilder(e.toString());
		StackTraceElement[] stackElements = e.getStackTrace();
		// Each frame ends with a newline; an empty trace returns only the description.
		for (StackTraceElement stackTraceElement : stackElements){
			sb.append(stackTraceElement.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
}
