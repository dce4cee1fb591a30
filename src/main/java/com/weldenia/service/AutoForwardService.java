package com.weldenia.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;

import com.weldenia.autosmspro.R;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.example.database.AutoSMSAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Forwards one queued incoming SMS. MessageReceiver writes the message to the forward queue with
 * insertForward and starts this service with its log id ("logidstext"), text ("messagetext") and
 * sender ("receiptext"). The active forward profiles that cover the sender are checked against
 * their duration modes as SMSCallReplyService checks reply profiles, the latest one turned on wins,
 * and if the message holds its keyword it is sent to the profile's recipients. The queue row is
 * then deactivated and "queued_message_forward" asks MessageReceiver for the next queued message.
 */
public class AutoForwardService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	int logid = 0;
	String recipient = "";
	String message = "";
	/**
	 * Comma-joined numbers and names of the chosen profile's forward recipients; U+FFFD marks that
	 * nothing is to be forwarded.
	 */
	String forwardNumbers = "\ufffd";
	String forwardNames = "";
	long lastONTime = 0;
	boolean isSave = false;
	boolean isNotification = false;

	/**
	 * Returns the recipients to forward to, or U+FFFD when no active profile covers the sender at
	 * this time or the message lacks the profile's keyword.
	 */
	private String getForwardRecipients()
	{
		Calendar cal =Calendar.getInstance();
		Calendar cal1 =Calendar.getInstance();
		Calendar cal2 =Calendar.getInstance();
		long currentTime = System.currentTimeMillis();
		Cursor c;
		
		String name = FunctionsUtil.getContactDisplayNameByNumber(recipient, this);
		AutoSMSAdapter objadAdapter = new AutoSMSAdapter(this);
		objadAdapter.open();
		// Only the active profiles whose incoming numbers or names hold the sender.
		c = objadAdapter.getActiveForwardProfileForService(name, recipient);
		// Among the profiles active now, under the duration modes as SMSCallReplyService applies
		// them, the one turned on last wins. If none matches, max stays 0 and nothing is forwarded.
		long max = 0;
		if (c.moveToFirst()) {
			do {
				if (SMSCallReplyService.isActiveNow(c, currentTime, cal, cal1, cal2))
				{
					max = Math.max(max, Long.parseLong(c.getString(c.getColumnIndex("on_time"))));
				}
			} while (c.moveToNext());
		}
		c.close();
		lastONTime = max;
		forwardNumbers = "\ufffd";
		if (max > 0) {
			c = objadAdapter.getLatestForwardActiveProfile(lastONTime);
			if (c.moveToFirst()) {
				// An empty keyword forwards every message; otherwise the message must contain it,
				// ignoring case.
				String keyword = c.getString(c.getColumnIndex("keyword"));
				if (message.toLowerCase().contains(keyword.toLowerCase())) {
					forwardNumbers = c.getString(c.getColumnIndex("recipients"));
					forwardNames = c.getString(c.getColumnIndex("recipients_detail"));
				}
				isSave = c.getInt(c.getColumnIndex("is_save")) == 1;
				isNotification = c.getInt(c.getColumnIndex("is_notification")) == 1;
			}
			c.close();
		}
		objadAdapter.close();
		return forwardNumbers;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	handleStart(intent,startId);
    	// The intent is redelivered after the process is killed, so that queued message is
    	// handled again.
    	return START_REDELIVER_INTENT;
    }
	
	private void  handleStart(Intent intent,  int startId)
	{
		if(intent!=null)
		{
			try{
				logid = intent.getExtras().getInt("logidstext");
				message = intent.getExtras().getString("messagetext");
				recipient = intent.getExtras().getString("receiptext");
				if(!getForwardRecipients().equals("\ufffd"))
				{
					sendMessage();
					saveMessage();
				}
			}catch(Exception ce)
			{
				// A bad extra or a badly formatted profile row ends up here; the message is
				// still taken off the queue below so the next one can run.
				ce.printStackTrace();
			}
			try {
				AutoSMSAdapter objadAdapter = new AutoSMSAdapter(this);
				objadAdapter.open();
				objadAdapter.deactiveForward(logid);
				objadAdapter.close();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
			// MessageReceiver starts this service again for the oldest message still queued. The
			// package is named because a manifest receiver gets no implicit broadcast on API 26+.
			sendBroadcast(new Intent("queued_message_forward").setPackage(getPackageName()));
		}
		stopSelf();
	}

	/**
	 * Sends the received text to every forward recipient, split into SMS parts as the sender
	 * services do.
	 */
	private void sendMessage()
	{
		SmsManager sm = SmsManager.getDefault();
		String[] numbers = forwardNumbers.split(",");
		for (int i = 0; i < numbers.length; i++) {
			ArrayList<String> parts = sm.divideMessage(message);
			sm.sendMultipartTextMessage(numbers[i], null, parts, null, null);
		}
	}
	
	/**
	 * Saves a sent-box row per recipient and posts a notification, each only when the profile asks
	 * for it.
	 */
	private void saveMessage()
	{
		if(isSave)
		{
			String[] numbers = forwardNumbers.split(",");
			for (int i = 0; i < numbers.length; i++) {
				Uri threadIdUri = Uri.parse("content://mms-sms/threadID");
				Uri.Builder builder = threadIdUri.buildUpon();
				builder.appendQueryParameter("recipient", numbers[i]);
				Uri uri = builder.build();
				// The conversation thread id is looked up for the recipient. If the query returns
				// no row, the message is saved with thread_id 0.
				long threadId = 0;
				Cursor cursor = getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
				if(cursor != null)
				{
					try {
						if(cursor.moveToFirst()){
							threadId = cursor.getLong(0);
						}
						ContentValues values = new ContentValues();
						values.put("body", message);
						values.put("address", numbers[i]);
						values.put("thread_id", threadId);
						getContentResolver().insert(Uri.parse("content://sms/sent"), values);
					} finally {
						cursor.close();
					}
				}
			}
		}
		if(isNotification)
		{
			// type: 0 = normal, 1 = vibrate, 2 = silent.
			int type = 0;
			AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				type = 2;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				type = 1;
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				type = 0;
				break;
			}
			NotificationManager mNotifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this);
			mBuilder.setContentText(getResources().getString(R.string.forward_text_forwarded)+" "+forwardNames);
			mBuilder.setContentTitle(getResources().getString(R.string.app_name));
			mBuilder.setSmallIcon(R.drawable.forward_status);
			mBuilder.setLargeIcon(FunctionsUtil.drawableToBitmap(getResources().getDrawable(R.drawable.ic_launcher)));
			mBuilder.setAutoCancel(true);
			// vibrate unless the ringer is silent
			if(type==1 || type==0)
			{
				long[] pattern={500,200,200,500};
				mBuilder.setVibrate(pattern);
			}
			// A random id from 1 to 50, as SMSCallReplyService uses, lets several notifications
			// stay visible.
			Random r = new Random();
			int n= r.nextInt(50) + 1;
			mNotifyManager.notify(n, mBuilder.build());
		}
	}
}
