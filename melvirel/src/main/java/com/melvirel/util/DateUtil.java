/*
 * Parses timestamp strings and epoch-millisecond strings into Date objects.
 */
package com.melvirel.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	public static Date convertDate(String datestr) throws ParseException{
		if (datestr==null || datestr.equals(""))
			return null ;
		else{
			// Every T becomes a space, so the ISO form with T between date and time matches the
			// pattern; parse ignores any text after the seconds.
			datestr = datestr.replaceAll("T", " ") ;
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
			// Reads the time as UTC, whatever the server's default zone is.
			df.setTimeZone(TimeZone.getTimeZone("GMT+0")) ;
			return df.parse(datestr) ;			
		}
	}

	/**
	 * Throws NumberFormatException for null or non-numeric input.
	 */
	public static Date millisToDate(String millis) {
		Calendar c = Calendar.getInstance() ;
		c.setTimeInMillis(Long.parseLong(millis)) ;
		return c.getTime() ;
	}
	
}
