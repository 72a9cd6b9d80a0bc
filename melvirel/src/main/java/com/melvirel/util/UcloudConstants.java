/*
 * Holds one shared constant, a polling interval of half a second.
 */
package com.melvirel.util;

public class UcloudConstants {

	// 轮询间隔（毫秒）
	public static final long loop_interval = 500L;
}
