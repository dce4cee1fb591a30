/*
 * Sends an automatic SMS reply to a caller or sender and then records the outcome. Each start
 * reads the caller number and response type from the intent, and getMessage picks the text of the
 * active profile with the newest on_time. The latest active profile's filters and flags can then
 * blank that text. A non-blank text is sent with a result PendingIntent that carries the
 * recipient, text and flags. mSentBroadcastReceive restores those values and calls saveMessage,
 * which stores the message and optionally posts a notification. The pending counter keeps the
 * receiver registered until every send has reported back, and onDestroy resets the "callreply"
 * preference to 0.
 */
package com.weldenia.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;

import com.weldenia.autosmspro.R;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.example.database.AutoSMSAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class SMSCallReplyService extends Service {

	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so no binder is returned.
		return null;
	}
	/**
	 * The receiver sets isSent just before saveMessage runs; 1 sends the stored copy to the sent
	 * box and 0 sends it to drafts.
	 */
	int isSent=0, isDelivered;
	PendingIntent sentPI;
	/**
	 * This action is shared by the receiver's IntentFilter and every result PendingIntent, so the
	 * two must stay equal.
	 */
	String SENT= "SMS_REPLIED";
	String recipient = "";
	/**
	 * msg starts as the marker string that handleStart treats as "nothing to send", and getMessage
	 * writes that marker back whenever a reply is suppressed.
	 */
	String msg= "\ufffd";
	/**
	 * This is the on_time of the chosen profile, which getMessage passes to getLatestActiveProfile
	 * for the second lookup.
	 */
	long lastONTime = 0;
	// sends still waiting for their result; the receiver stays registered while any is
	int pending = 0;
	// each send's result intent has its own request code
	int sends = 0;
	
	/**
	 * Whether the profile row at the cursor's position is active at currentTime under its duration
	 * mode. AutoForwardService applies it to the forward table, which has the same duration
	 * columns.
	 */
	static boolean isActiveNow(Cursor c, long currentTime, Calendar cal, Calendar cal1, Calendar cal2)
	{
		// Type 1 is a one-off window from on_time lasting after_hours hours, inclusive at both
		// ends. For example, on_time 1,000,000 with after_hours 2 ends at 1,000,000 + 7,200,000 =
		// 8,200,000.
		if(c.getInt(c.getColumnIndex("duration_type")) ==1)
		{
			long onTime = Long.parseLong(c.getString(c.getColumnIndex("on_time")));
			long offTime = onTime+(c.getInt(c.getColumnIndex("after_hours"))*3600*1000);
			 if(currentTime>=onTime && currentTime<=offTime)
			 {
				return true;
			 }	
		}
		else if(c.getInt(c.getColumnIndex("duration_type")) ==2)
		{
			// Type 2 is weekly: repeat_days holds Calendar.DAY_OF_WEEK numbers (1 is Sunday) and
			// duration holds "HH:mm#HH:mm", both placed on today's date. With "2,4" and
			// "09:00#17:00", Monday at 10:30 matches day 2 and falls inside the window.
			String[] repeatDays = c.getString(c.getColumnIndex("repeat_days")).split(",");
			cal.setTimeInMillis(currentTime);
			int weekDay = cal.get(Calendar.DAY_OF_WEEK);
			
			String[] duration = c.getString(c.getColumnIndex("duration")).split("#");
			
			cal1.set(Calendar.DATE, cal.get(Calendar.DATE));
			cal1.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			cal1.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			cal1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(duration[0].split(":")[0]));
			cal1.set(Calendar.MINUTE, Integer.parseInt(duration[0].split(":")[1]));
			
			cal2.set(Calendar.DATE, cal.get(Calendar.DATE));
			cal2.set(Calendar.MONTH, cal.get(Calendar.MONTH));
			cal2.set(Calendar.YEAR, cal.get(Calendar.YEAR));
			cal2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(duration[1].split(":")[0]));
			cal2.set(Calendar.MINUTE, Integer.parseInt(duration[1].split(":")[1]));
			
			for (int i = 0; i < repeatDays.length; i++) {
				if(Integer.parseInt(repeatDays[i])==weekDay)
				{
					
					if(currentTime>=cal1.getTimeInMillis() && currentTime<=cal2.getTimeInMillis())
					{
						return true;
					}
				}
			}
			
		}
		
		else if(c.getInt(c.getColumnIndex("duration_type")) ==3)
		{
			// Type 3 spans from start_date at the first time to end_date at the second time, with
			// each date stored as day:month:year. Its values go straight into the Calendar fields.
			cal.setTimeInMillis(currentTime);
			
			String[] duration = c.getString(c.getColumnIndex("duration")).split("#");
			String[] date1 = c.getString(c.getColumnIndex("start_date")).split(":");
			String[] date2 = c.getString(c.getColumnIndex("end_date")).split(":");
			
			cal1.set(Calendar.DATE, Integer.parseInt(date1[0]));
			cal1.set(Calendar.MONTH, Integer.parseInt(date1[1]));
			cal1.set(Calendar.YEAR, Integer.parseInt(date1[2]));
			cal1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(duration[0].split(":")[0]));
			cal1.set(Calendar.MINUTE, Integer.parseInt(duration[0].split(":")[1]));
			
			cal2.set(Calendar.DATE, Integer.parseInt(date2[0]));
			cal2.set(Calendar.MONTH, Integer.parseInt(date2[1]));
			cal2.set(Calendar.YEAR, Integer.parseInt(date2[2]));
			cal2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(duration[1].split(":")[0]));
			cal2.set(Calendar.MINUTE, Integer.parseInt(duration[1].split(":")[1]));
			
			if(currentTime>=cal1.getTimeInMillis() && currentTime<=cal2.getTimeInMillis())
			{
				return true;
			}
		}
		// Any other duration_type, or a time outside the window, counts as inactive.
		return false;
	}

	private String getMessage()
	{
		// The three calendars are reused for every row, and isActiveNow overwrites the fields it
		// needs each time.
		Calendar cal =Calendar.getInstance();
		Calendar cal1 =Calendar.getInstance();
		Calendar cal2 =Calendar.getInstance();
		ArrayList<String> masseges = new ArrayList<String>();
		ArrayList<Long> updateTimes = new ArrayList<Long>();
		long currentTime = System.currentTimeMillis();
		Cursor c;
		
		AutoSMSAdapter objadAdapter = new AutoSMSAdapter(this);
		objadAdapter.open();
		c = objadAdapter.getActiveProfile();	
		if (c.moveToFirst()) {
			do {
				if (isActiveNow(c, currentTime, cal, cal1, cal2))
				{
					updateTimes.add(Long.parseLong(c.getString(c.getColumnIndex("on_time"))));
					masseges.add(c.getString(c.getColumnIndex("msg")));
				}
			} while (c.moveToNext());
		}
		c.close();
		objadAdapter.close();
		// Only a strictly greater on_time replaces the current pick, so on a tie the earlier row's
		// message wins.
		long max = 0;
		if(masseges.size()>0)
		{
			for (int i = 0; i < masseges.size(); i++) {
				if(updateTimes.get(i)>max)
				{	
					max = updateTimes.get(i);
					msg=masseges.get(i);
				}
			}
		}
		else
		{
			msg = "\ufffd";
		}
		// When nothing is active, max stays 0 and the second lookup is made with 0.
		lastONTime = max;
		objadAdapter.open();
			c = objadAdapter.getLatestActiveProfile(lastONTime);
			if (c.moveToFirst()) {

				
				// filter_type 2 blanks the reply when this looked-up name is empty.
				String name=FunctionsUtil.getDisplayNameByNumberForReply(recipient,this);
				
				// mResponseType comes from the start intent; "sms" needs issms and "miscall" needs
				// is_miscall set on the profile.
				if(mResponseType.equals("sms")&& c.getInt(c.getColumnIndex("issms")) == 0)
				{	
					msg = "\ufffd";	}
				if(mResponseType.equals("miscall")&& c.getInt(c.getColumnIndex("is_miscall")) == 0)
				{	
					msg = "\ufffd";	}
				if(c.getInt(c.getColumnIndex("filter_type"))==2)
				{
					if(name.length()==0)
					{
						msg = "\ufffd";
					}
				}
				if(c.getInt(c.getColumnIndex("filter_type"))==3)
				{
					boolean isExists = false;
					// specific_contacts holds a name list and a number list, split by the marker
					// and each comma-separated. The recipient matches on an equal name or on
					// containing the number at the same index, so "555" matches "+1555123".
					String[] specificContact = c.getString(c.getColumnIndex("specific_contacts")).split("\ufffd");
					String[] names = specificContact[0].split(",");
					String[] numbers = specificContact[1].split(",");
					if(names.length>0)
					{
						for (int i = 0; i < names.length; i++) 
						{
							if(names.length>0)
							{
								if(name.equals(names[i])||recipient.contains(numbers[i]))
								{
									isExists=true;
									break;
								}
							}
						}
					}
					
					if(!isExists)
					{
						msg = "\ufffd";
					}
				}
				// isSave and isNotification are set even when msg was blanked, but they only take
				// effect if a send follows.
				if(c.getInt(c.getColumnIndex("is_save"))==1)
				{
					isSave = true;
				}
				else
				{
					isSave = false;
				}
				if(c.getInt(c.getColumnIndex("is_notification"))==1)
				{
					isNotification = true;
				}
				else
				{
					isNotification = false;
				}
			}
			c.close();
			objadAdapter.close();	
		return msg;
			
	}
	
	String mResponseType="";
	@Override
	public void onStart(Intent intent, int startId) {
		// The older onStart callback goes through the same handler as onStartCommand.
		handleStart(intent, startId);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	handleStart(intent,startId);
    	// If the process dies, the system redelivers the last intent so the reply is attempted
    	// again.
    	return START_REDELIVER_INTENT;
    }
	
	private void  handleStart(Intent intent,  int startId)
	{
		if(intent!=null)
		{
			try{
					// A missing extras bundle throws here, and the catch stops the service.
					recipient=intent.getExtras().getString("receiptext");
					mResponseType=intent.getExtras().getString("type");
					if(getMessage().equals("\ufffd"))
					{
						// While other sends are still waiting, the receiver's last callback stops
						// the service instead.
						if(pending==0)
						{
							stopSelf();
						}
					}
					else
					{
						// Only the change from 0 to 1 registers the receiver, so one registration
						// serves every send in flight; saveMessage unregisters it when the count
						// falls back to 0.
						if(pending++==0)
						{
							registerReceiver(mSentBroadcastReceive, new IntentFilter(SENT));
						}
						 sendMessage();
					}
				}catch(Exception ce)
				{
					ce.printStackTrace();
					stopSelf();
				}
		}
	}
	private void sendMessage()
	{
		 // The sent result comes back through SENT and is handled by mSentBroadcastReceive, with
		 // this send's caller, text and flags. No delivery intent is requested.
		 sentPI = PendingIntent.getBroadcast(this, ++sends,new Intent(SENT).putExtra("receiptext", recipient)
				 .putExtra("msg", msg).putExtra("save", isSave).putExtra("notification", isNotification),
				 PendingIntent.FLAG_UPDATE_CURRENT);
		 SmsManager sm = SmsManager.getDefault();
		 // Long text is split into SMS-sized parts, and a single result intent is supplied for the
		 // list.
		 ArrayList<String> parts = sm.divideMessage(msg);
		 ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		 sentIntents.add(sentPI);
		 sm.sendMultipartTextMessage(recipient, null, parts, sentIntents, null);
	}
	
	boolean isSave=false;
	boolean isNotification = false;
	private void saveMessage()
	{
		if(isSave)
		{
			// The mms-sms threadID lookup gives the conversation id for the recipient, and
			// threadId stays 0 when no row comes back.
			Uri threadIdUri = Uri.parse("content://mms-sms/threadID");
			Uri.Builder builder = threadIdUri.buildUpon();
			builder.appendQueryParameter("recipient", recipient);
			
			Uri uri = builder.build();

			//look up the conversation thread id for the recipient
			long threadId = 0;
			Cursor cursor = getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
			if(cursor != null)
			{
			try {
			        if(cursor.moveToFirst()){
			        	threadId = cursor.getLong(0);
			        }
			    ContentValues values = new ContentValues();
			    values.put("body",msg);
			    values.put("address", recipient);
			    values.put("thread_id", threadId);
			    if(isSent==1)
			    {
			    getContentResolver().insert(Uri.parse("content://sms/sent"), values);
			    }
			    else
			    {
			    	getContentResolver().insert(Uri.parse("content://sms/draft"), values);
				    
				}			 
				} finally {
				        cursor.close();
				}
			}
		}
		if(isNotification)
		{
			// type is 2 for silent, 1 for vibrate and 0 for normal, and any other ringer mode
			// keeps 0.
			int type = 0;
			 AudioManager am;
			 am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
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
			  // The text joins two string resources with the contact name looked up for the
			  // recipient.
			  mBuilder.setContentText(getResources().getString(R.string.text_message_replied)+" "+getResources().getString(R.string.edittext_receipnist_hint)+" "+FunctionsUtil.getContactDisplayNameByNumber(recipient,this));
			  mBuilder.setContentTitle(getResources().getString(com.rey.material.R.string.app_name));
			  mBuilder.setSmallIcon(R.drawable.reply_status);
			  mBuilder.setLargeIcon(FunctionsUtil.drawableToBitmap(getResources().getDrawable(com.rey.material.R.drawable.ic_launcher))); 
			  PendingIntent contentintent=PendingIntent.getActivity(this,0,new Intent(""),0);
			  mBuilder.setContentIntent(contentintent);
			  mBuilder.setAutoCancel(true);
			  // vibrate unless the ringer is silent
			  if(type==1 || type==0)
			  {
					long[] pattern={500,200,200,500};
					mBuilder.setVibrate(pattern);
			  }
			  Random r = new Random();
				// Ids run from 1 to 50, and a repeated id replaces the earlier notification that
				// used it.
				int n= r.nextInt(50) + 1;
			  mNotifyManager.notify(n, mBuilder.build());
		}
		// Each handled result balances one increment in handleStart; at zero the receiver is
		// removed and the service stops.
		if(--pending==0)
		{
			unregisterReceiver(mSentBroadcastReceive);
			stopSelf();
		}
	}
	
	private BroadcastReceiver mSentBroadcastReceive = new BroadcastReceiver() {        
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The values come back from the extras because the fields may by now hold the values
        	// of a later start.
        	recipient=intent.getStringExtra("receiptext");
        	msg=intent.getStringExtra("msg");
        	isSave=intent.getBooleanExtra("save", false);
        	isNotification=intent.getBooleanExtra("notification", false);
        	// Only RESULT_OK marks the message as sent. The four listed errors save it as a draft,
        	// and any other result code does nothing.
        	isSent=0;
        	switch (getResultCode()){
            case Activity.RESULT_OK:
            	isSent=1;
            	saveMessage();
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            	saveMessage();
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            	saveMessage();
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
            	saveMessage();
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            	saveMessage();
            	break;
        	}
        }
	};
	@Override
    public void onDestroy() {
        super.onDestroy();
        try {
			 SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes the reset synchronously, before onDestroy returns.
			sharedPreferences.edit().putInt("callreply", 0).commit(); 
		} catch (Exception ce) {
			ce.printStackTrace();
		}
    }	
	
}
