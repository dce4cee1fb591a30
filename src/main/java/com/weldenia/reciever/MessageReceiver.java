/*
 * Reacts to two broadcasts. For an incoming SMS it joins the bodies of all PDUs, keeps the sender
 * and timestamp of the last one, on API levels above 18 writes the message into the system SMS
 * inbox under its thread, and stores it through AutoSMSAdapter.insertForward. It then starts
 * AutoForwardService unless one already runs, opens MessageOptions when receivedmsg is on, and
 * starts SMSCallReplyService for mobile senders. For queued_message_forward it reads the stored
 * forward entry with the smallest time and hands it to AutoForwardService, so each such broadcast
 * starts at most one forward.
 */
package com.weldenia.reciever;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.weldenia.autosmspro.MessageOptions;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.service.AutoForwardService;
import com.weldenia.service.SMSCallReplyService;
import com.example.database.AutoSMSAdapter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class MessageReceiver extends BroadcastReceiver {
	/**
	 * The branch below compares against the same literal, so senders must use exactly this action
	 * to reach the queued-forward path.
	 */
	public static final String ACTION_QUEUED_MESSAGE = "queued_message_forward";
	@Override
	public void onReceive(Context context, Intent intent) {
		String strMessage = "";
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			try {
				SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				Bundle extras = intent.getExtras();

				String recipient = "";
				long msgTime = 0;
				if (extras != null) {
					// Each PDU is one part of a possibly multi-part message, and the parts are
					// joined in array order: "Hel" and "lo" give "Hello".
					Object[] smsextras = (Object[]) extras.get("pdus");
					for (int i = 0; i < smsextras.length; i++) {
						SmsMessage smsmsg = SmsMessage.createFromPdu((byte[]) smsextras[i]);
						strMessage += smsmsg.getMessageBody().toString();
						recipient = smsmsg.getOriginatingAddress();
						msgTime = smsmsg.getTimestampMillis();
					}

					
					// insert message in sms databse for android 4.4+
					if((Build.VERSION.SDK_INT > 18)){
						// Stays 0 when the thread lookup returns no row.
						long threadId = 0;
						Uri threadIdUri = Uri.parse("content://mms-sms/threadID"); 
						Uri.Builder builder = threadIdUri.buildUpon(); 
						 builder.appendQueryParameter("recipient", recipient); 
						 Uri uri = builder.build(); 
						 Cursor cursor =  context.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
						 
						// A null cursor skips the inbox insert; the finally closes the cursor even
						// when the insert throws.
						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) {
									threadId = cursor.getLong(0);
								}
								ContentValues values = new ContentValues(); 
								values.put("body",strMessage);  
								values.put("address",recipient);
								// MessageOptions deletes the message it shows by this date.
								values.put("date", msgTime);
								values.put("thread_id", threadId);
								context.getContentResolver().insert(Uri.parse("content://sms/inbox"),values);
							} finally {
								cursor.close();
							}
						}
					}
					// insert end
					
					AutoSMSAdapter objadAdapter = new AutoSMSAdapter(context);
					objadAdapter.open();
					int logid = objadAdapter.insertForward(msgTime, recipient,
							strMessage);
					objadAdapter.close();

					// start forward service to forward message
					if (!FunctionsUtil.isForwardServiceRunning(context)) {
						// Reached only when no forward service is running; otherwise the entry
						// just stays stored and is left for the queued-forward branch.
						Log.e("start", "ok");
						context.startService(new Intent(context,
								AutoForwardService.class).putExtra("logidstext",
								logid).putExtra("messagetext", strMessage)
								.putExtra("receiptext", recipient));
					} 

					// check for message options to show popup
					if (mSharedPreferences.getBoolean("receivedmsg", false)) {
						// FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not
						// an Activity.
						context.startActivity(new Intent(context,
								MessageOptions.class)
								.addFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK)
								.putExtra("receiptext", recipient)
								.putExtra("messagetext", strMessage)
								.putExtra("scheduletime", msgTime));

					}
					// check can be reply by sms if mobile number
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					// Numbers without a leading + are read with "IN" as the default region; a
					// parse failure throws into the catch below, so no reply is started.
					Phonenumber.PhoneNumber phoneNum = phoneUtil.parse(recipient, "IN");
					// Matching on "mobile" in the type name also accepts FIXED_LINE_OR_MOBILE.
					if (phoneUtil.getNumberType(phoneNum).toString().toLowerCase().contains("mobile")){
					context.startService(new Intent(context,
							SMSCallReplyService.class).putExtra("receiptext",
							recipient).putExtra("type", "sms"));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if (intent.getAction().equals("queued_message_forward")) {
			// The row's values are copied out of the cursor and the adapter is closed before the
			// service starts.
			AutoSMSAdapter objadAdapter = new AutoSMSAdapter(context);
			objadAdapter.open();
			long minTime = objadAdapter.getMinForwardTime();
			Cursor c = objadAdapter.getForwardMsgByTime(minTime);

			int logid = 0;
			String msg = "";
			String recipient = "";
			if (c.moveToFirst()) {
				logid = c.getInt(c.getColumnIndex("log_id"));
				 msg = c.getString(c.getColumnIndex("msg"));
				 recipient = c.getString(c.getColumnIndex("recipient"));
			}
			
			c.close();
			objadAdapter.close();

			// With no stored row, logid stays 0 and no service is started.
			if (logid > 0) {
				context.startService(new Intent(context,
						AutoForwardService.class).putExtra("logidstext", logid)
						.putExtra("messagetext", msg)
						.putExtra("receiptext", recipient));
			}

		}
	}
}
