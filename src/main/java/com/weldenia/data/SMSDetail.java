/*
 * Mutable record of a message with its body, recipient fields, date and time strings, repeat
 * settings, contact edit fields and int flags. occurance and remaining both start at 1 and the
 * other ints at 0; only some strings start empty, so the rest stay null until set.
 */
package com.weldenia.data;

public class SMSDetail {
	public long date = 0;
	public int occurance = 1;
	public int remaining = 1;
	public int id = 0;
	public String messge = null;
	public String email = null;
	public String reciptDetail = null;
	public String recieptnist = null;
	public String odate;
	public String otime;
	public String readTime;
	public int read;
	public String composeTime = null;
	public String bday = null;
	public String type = null;
	public String name = null;
	public String repeatText = "", editbday = "", editemail = "", editname = "", editnumber = "";
	public int contactId = 0;
	public int active = 0;
	public int locked = 0;
	public int repeat = 0;
	public int logid = 0;
	public String repeatDays, service_center = "", subject = "";

}
