/*
 * Free-consultation slot whose millisecond start and end times format as a date and an HH:mm
 * range.
 */
package com.peltavia.doctor.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AskFreeDiagnosis {
	public String id;
	public long starttime;
	public long endtime;
	public int state;
	public boolean isDel;
	
	/**
	 * Shared by both getters, which is why each applies its own pattern before formatting.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	
	public String getDate(){
		format.applyPattern("yyyy-MM-dd");
		return format.format(new Date(starttime));
	}
	
	public String getTime(){
		format.applyPattern("HH:mm");
		String start = format.format(new Date(starttime));
		String end = format.format(new Date(endtime));
		
		return start + "-" + end;
	}
}
