/*
 * Formats a Date, or a date string that Date(String) can parse, as yyyy-MM-dd in the default time
 * zone.
 */
package com.dortanex.quickbox.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	
	public static String format(Date date){
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		return f.format(date);
	}
	
	public static String formatDateString(String dateStr){
		// Null or empty input is returned unchanged; unparseable text makes Date(String) throw
		// IllegalArgumentException.
		if(!TextUtils.isEmpty(dateStr)){
			Date date = new Date(dateStr);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			dateStr = f.format(date);
		}
		return dateStr;
	}
}
