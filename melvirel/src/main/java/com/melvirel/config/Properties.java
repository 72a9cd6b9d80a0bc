/*
 * Public, non-final static strings for the gateway path, timeout, PIM URL, administrator account
 * and password, read through ConfigUtil and reassignable by any code.
 */
package com.melvirel.config;

public class Properties {
	
	public static String MelvirelGateWay="/melvirel/com.eibus.web.soap.Gateway.wcp";
	public static String timeout = "60000";
	public static String pim_url="/cordys/pim/PIMwrapper.htm?INSTANCE_ID=&&&INSTANCE_ID&&&&organization=&&&ORG&&&&SAMLart=&&&SAMLart&&&";
	public static String administrator="root";
	public static String pwd="CHANGE_ME";
	
}
