/*
 * Static accessors that return the gateway path, administrator account, password, timeout and PIM
 * URL held in Properties, all as strings.
 */
package com.melvirel.config;

public class ConfigUtil {
	
	public static String getMelvirelGateWay(){
		return Properties.MelvirelGateWay;
	}
	
	public static String getAdminUser(){
		return Properties.administrator;
	}
	
	public static String getPwd(){
		return Properties.pwd;
	}
	public static String getTimeOut(){
		return Properties.timeout;
	}
	
	public static String getPimUrl(){
		return Properties.pim_url;
	}
}
