/*
 * Plain mutable record of one delivery log entry: message text, recipients, int sent and delivered
 * flags, read time, ids and a time string.
 */
package com.weldenia.data;

public class DeliveryLog {
	public String messge = null;
	public String recipients = null;
	public int isDelivered = 0;
	public int isSent = 0;
	public String readTime;
	public int logid = 0;
	public int id = 0;
	public String time = "";
}
