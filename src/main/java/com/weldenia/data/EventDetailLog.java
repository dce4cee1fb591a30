/*
 * Holds one event's title, description, start and end time strings and location, all set once by
 * the constructor.
 */
package com.weldenia.data;

public class EventDetailLog {
	public String title, desc, sTime, eTime, location;

	public EventDetailLog(String uuname, String uudesc, String s_time,
			String e_time, String uulocation) {
		title = uuname;
		desc = uudesc;
		sTime = s_time;
		eTime = e_time;
		location = uulocation;
	}
}
