/*
 * Android service that sends a batch of scheduled SMS messages, one message at a time and one
 * recipient at a time, then arms the alarm for the next batch and stops itself. handleStart reads
 * parallel arrays from the start intent, where index k selects a message and each entry holds
 * comma-separated per-recipient values read at index i. A message containing #location# may first
 * wait up to 20 seconds for a location fix, after which PerformNewMessageSent fills in the place;
 * from there, or directly, m_statusChecker calls sendMessage every 2 seconds until every recipient
 * is done. After each message it logs the result, reschedules the repeat, writes the SMS to the
 * sent box and starts the next message 25 seconds later; after the last one, ScheduleNewMessage
 * sets the alarm, releases the wake lock held since onCreate and stops the service. The fields i,
 * k, mMessage and the part lists are shared by the main-thread handler, the Timer threads and the
 * location listener.
 */
package com.weldenia.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;

import com.weldenia.autosmspro.MainActivity;
import com.weldenia.autosmspro.R;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.DeliveryLog;
import com.example.database.AutoSMSAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the whole batch in fields, so one instance works through one batch at a time; a new start
 * intent replaces the arrays while k keeps its value.
 */
public class SecondSMSSenderService extends Service  {
	
	PendingIntent deliveredPI;
	
			/**
			 * Parallel arrays indexed by message number k; each receipt, recipient text, birthday
			 * and email entry is a comma-separated list with one item per recipient, while a type
			 * entry holds comma-separated placeholder flags.
			 */
			private String[] mMessageArray;
			private String[] mReceiptArray;
			private String[] mRecipientText;
			private String[] mBDayArray;
			private String[] mEmailArray;
			private String[] mTypeArray;
			/**
			 * The current message's lists, split from entry k; sendMessage reads item i of each,
			 * so they must keep the same length and order.
			 */
			String[] mReceiptPartList;
			String[] mReceiptTextPartList;
			String[] mBdayPartList;
			String[] mEmailPartList;
			String[] mTypePartList;
			/**
			 * Per-message log ids and repeat values, also indexed by k.
			 */
			int[] mLogIdsArray;
			int[] mRepeatArray;
			private AutoSMSAdapter objAutoSMSAdapter;
			PendingIntent sentPI;
			/**
			 * Status values copied into each DeliveryLog; they are set to -2 on creation, before
			 * each following message and whenever the matching preference is off.
			 */
			int isDelivered;
			int isSent;
			/**
			 * i is the recipient index within the current message and k the message index within
			 * the batch; i returns to 0 for each message, while k only grows.
			 */
			int i=0;
			int k=0;
			public Thread first;
			public Handler handler;
			/**
			 * Base time from which every message of the batch is rescheduled.
			 */
			long scheduleTime=0;
			PowerManager.WakeLock wakeLock;
			long threadId=0;
			/**
			 * Id of the per-recipient progress notification, a random value from 0 to 3; the
			 * summary notification uses the fixed id 1337.
			 */
			int notId;
			NotificationManager mNotifyManager;
			NotificationCompat.Builder mBuilder;

	/**
	 * Text of the current message with #location# resolved; sendMessage fills the other
	 * placeholders into a copy for each recipient.
	 */
	String mMessage;
	Timer mTimer;

	@Override
	public void onCreate() {
		super.onCreate();
		try
		{
		notId=new Random().nextInt(4);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Held until ScheduleNewMessage or onDestroy, keeping the device awake through the
		// 2-second and 25-second delays; ACQUIRE_CAUSES_WAKEUP also turns the screen on.
		wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_DIM_WAKE_LOCK, "MyWakeLock");
		wakeLock.acquire();
		isSent=-2;
		isDelivered=-2;
		objAutoSMSAdapter=new AutoSMSAdapter(this);
		// Created on the main thread, so m_statusChecker's delayed posts run there even when a
		// message's first send starts on a Timer thread.
		handler = new Handler();
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Shared builder for the progress notification that sendMessage updates for each
		// recipient.
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(""), 0));
		mBuilder.setSmallIcon(com.rey.material.R.drawable.ic_launcher);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			
			mTimer = null;
			// Drops any pending send step so nothing is sent after destruction; location updates
			// stop for the same reason.
			handler.removeCallbacks(m_statusChecker);
			if (wakeLock.isHeld())
				wakeLock.release();
			if (locMgr != null)
				locMgr.removeUpdates(mLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	/**
	 * onStartCommand is overridden without calling super, so on platforms whose default
	 * onStartCommand forwards here, handleStart still runs once per start.
	 */
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		// If the process is killed, the system restarts the service with the same intent, so the
		// batch is read again from its extras.
		return START_REDELIVER_INTENT;
	}
	
	

	private void handleStart(Intent intent, int startId) {
		if(intent!=null){
			try {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// Only the recipient index is reset; sending resumes at message k.
					i=0;
					mMessageArray = bundle.getStringArray("messagetext");
					mReceiptArray = bundle.getStringArray("receiptext");
					mLogIdsArray=bundle.getIntArray("logidstext");
					mRepeatArray=bundle.getIntArray("repeat");	
					scheduleTime=bundle.getLong("scheduletime");
					mRecipientText=bundle.getStringArray("receipdetailtext");//Get Receipiant TEXT
					mEmailArray=bundle.getStringArray("emailtext");//GET Recipients EMAIL
					mBDayArray=bundle.getStringArray("birthdatetext");//GET BIRTHDAYS
					mTypeArray=bundle.getStringArray("type");
					if((mMessageArray!=null)&&(mReceiptArray!=null))
					{
					if(mMessageArray.length>0)
						mMessage=mMessageArray[k];
					// GET GPS Info
					if(mMessage.contains("#location#"))
					{
					
						// getProvider gives a provider name or "no"; with "no", or with the
						// network provider and no connectivity, a timer takes over after 100 ms
						// and puts "-" in place of #location#.
						if(!FunctionsUtil.getProvider(this).equals("no"))
						{
							if((FunctionsUtil.getProvider(this).equals("network"))&&(FunctionsUtil.CheckNetwork(this))==false||FunctionsUtil.getProvider(this).equals(null))
							{
								mTimer = new Timer();
								mTimer.schedule(new PerformNewMessageSent(1), 100);
							}
							else
							{
								// Asks for updates every 1000 ms or 1 metre; whatever the listener
								// has filled in after 20 seconds is used, and any placeholder
								// still left becomes "-".
								locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
								locMgr.requestLocationUpdates(
										FunctionsUtil.getProvider(this), 1000, 1,
										mLocationListener);
								mTimer = new Timer();
								mTimer.schedule(new PerformNewMessageSent(1), 20000);
							}
						}
						else
						{
							mTimer = new Timer();
							mTimer.schedule(new PerformNewMessageSent(1), 100);
						}
					}
					else
					{
					mReceiptPartList = mReceiptArray[k].split(",");
					mReceiptTextPartList=mRecipientText[k].split(",");
					mBdayPartList=mBDayArray[k].split(",");
					mEmailPartList=mEmailArray[k].split(",");
					mTypePartList=mTypeArray[k].split(",");
					// Duplicate numbers are dropped only for this type string, here and on the
					// timer path, where no placeholder needs the name, email or birthday lists
					// to stay aligned.
					if(mTypeArray[k].equals("0,0,0,0,0"))
					{
					mReceiptPartList=removeDuplicateArray(mReceiptPartList);
					}
					// Runs the first send right here on the main thread; later sends come through
					// the handler.
					m_statusChecker.run();
					}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		
		
	}}

	
	// Sends to one recipient every 2 seconds; once all are done, logs the message and moves on
	Runnable m_statusChecker = new Runnable() {
		
		@Override
		public void run() {
			try {
				// Each call sends to recipient i and sendMessage advances i, also when sending
				// throws, so a failed recipient is passed over.
				if(i<mReceiptPartList.length)
				{
					sendMessage();
					// The 2-second gap paces sending from one recipient to the next.
					handler.postDelayed(m_statusChecker, 2000);
				}
				else
				{
					if(i==mReceiptPartList.length)
					{
						//Decrease Repeat Count
						objAutoSMSAdapter.open();
						// The repeat value is negated before being added, so a repeat of -60 moves
						// the schedule 60000 ms later; each message of the run counts from the
						// run's own schedule time.
						objAutoSMSAdapter.updateRemainningCount(mLogIdsArray[k]);
						objAutoSMSAdapter.rescheduleMessage(mLogIdsArray[k], scheduleTime+mRepeatArray[k]*-1*1000L);
						SharedPreferences mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(SecondSMSSenderService.this);
						DeliveryLog objDeliveryLog=new DeliveryLog();
						objDeliveryLog.isDelivered=isDelivered;
						objDeliveryLog.isSent=isSent;
						objDeliveryLog.messge=mMessageArray[k];
						objDeliveryLog.recipients=mRecipientText[k];
						objDeliveryLog.time=""+System.currentTimeMillis();
						objDeliveryLog.logid=mLogIdsArray[k];
						objAutoSMSAdapter.insertDelivery(objDeliveryLog);
						// Running count of finished messages across all batches, also shown in the
						// summary notification; a stored 9 becomes 10 and the text starts with
						// "10".
						int total=mSharedPreferences.getInt("total", 0);
						SharedPreferences.Editor mEditor=mSharedPreferences.edit();
						mEditor.putInt("total", total+1);
						mEditor.commit();
						if(mSharedPreferences.getBoolean("calsync", false))
						{
							// Calendar title: a 25-character message gives its first 19 characters
							// plus "..."; a message of 20 characters or fewer is kept whole, still
							// followed by "...".
							if(objDeliveryLog.messge.length()>20)
							FunctionsUtil.addICSCalender(SecondSMSSenderService.this, System.currentTimeMillis(), objDeliveryLog.messge.substring(0, 19)+"...",getString(R.string.text_recepient)+": "+objDeliveryLog.recipients+"\nSMS: "+objDeliveryLog.messge);
							else
								FunctionsUtil.addICSCalender(SecondSMSSenderService.this, System.currentTimeMillis(), objDeliveryLog.messge+"...",getString(R.string.text_recepient)+": "+objDeliveryLog.recipients+"\nSMS: "+objDeliveryLog.messge);

						}
						// Removes this message's progress notification before the optional summary
						// is shown.
						mNotifyManager.cancel(notId);
						if(mSharedPreferences.getBoolean("notification", false))
						{
						//Notification sent to user
						int ringerMode = 999;
				        // ringerMode stays 999 for any other mode; only vibrate mode adds the
				        // 500/200/200/500 ms pattern.
				        AudioManager am = (AudioManager) getApplicationContext()
				                .getSystemService(Context.AUDIO_SERVICE);
				            switch (am.getRingerMode()) {
				            case AudioManager.RINGER_MODE_SILENT:
				                ringerMode = AudioManager.RINGER_MODE_SILENT;
				                break;
				            case AudioManager.RINGER_MODE_NORMAL:
				                ringerMode = AudioManager.RINGER_MODE_NORMAL;
				                break;
				            case AudioManager.RINGER_MODE_VIBRATE:
				                ringerMode = AudioManager.RINGER_MODE_VIBRATE;
				                break;
				            }
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SecondSMSSenderService.this);
						mBuilder.setContentText((total+1)+" "+getResources().getString(R.string.text_msg_logreported));
						mBuilder.setContentTitle(getResources().getString(com.rey.material.R.string.app_name));
						mBuilder.setSmallIcon(R.drawable.sms_status);
						mBuilder.setLargeIcon(FunctionsUtil.drawableToBitmap(getResources().getDrawable(com.rey.material.R.drawable.ic_launcher)));
						PendingIntent contentintent = PendingIntent.getActivity(
								SecondSMSSenderService.this, 0,
								new Intent(SecondSMSSenderService.this, MainActivity.class).putExtra("type", 1), 0);
						mBuilder.setContentIntent(contentintent);
						mBuilder.setAutoCancel(true);
						if(ringerMode==AudioManager.RINGER_MODE_VIBRATE)
						{
						long[] vibrate={500,200,200,500};
						mBuilder.setVibrate(vibrate);
						}
						// Fixed id, so each summary replaces the previous one.
						mNotifyManager.notify(1337, mBuilder.build());
						}

						objAutoSMSAdapter.close();
						handler.removeCallbacks(m_statusChecker);
						// The telephony provider's thread-id URI takes one recipient parameter per
						// address and returns the conversation id for that set, which the sent-box
						// row below is filed under.
						Uri sSmsThreadIdUri = Uri.parse("content://mms-sms/threadID");
					    Uri.Builder uriBuilder = sSmsThreadIdUri.buildUpon();
					    for (String recipient:mReceiptPartList) {
					    	   uriBuilder.appendQueryParameter("recipient",
					    	      recipient);
					    	   
					    	  }

					    	  // Query now.
					    Uri uri=uriBuilder.build();
					    Cursor cursor=getContentResolver().query(uri,new String[]{ "_id" }, null, null, null);
					    
					    		  
					    	  if (cursor != null)
					    	  {
					    	    try
					    	    {
					    	      if (cursor.moveToFirst())
					    	      {
					    	         // With no row, threadId keeps its value from an earlier
					    	         // message, or 0.
					    	         threadId = cursor.getLong(0);
					    	      }
					    	   
					    
									 // One sent-box row per message, not per recipient: the
									 // addresses are joined with ";" and the body is mMessage,
									 // without the per-recipient placeholders or the appended
									 // date.
									 ContentValues values = new ContentValues();
									    values.put("body", mMessage);
									    values.put("address", FunctionsUtil.join(mReceiptPartList, ";"));
									    values.put("thread_id", threadId);
									    
									    getContentResolver().insert(Uri.parse("content://sms/sent"), values);
					    	    }
					    	    finally {
					    	      cursor.close();
					    	    }
					    	  }
						// Moves to the next message; the 25-second timer task reloads mMessage and
						// the lists for the new k.
						k++;
						i=0;
						if(k<mMessageArray.length)
						{
							isDelivered=-2;
							isSent=-2;
							Timer mTimer = new Timer();
							mTimer.schedule(new PerformNewMessageSent(0), 25000);
						}
						else
						ScheduleNewMessage();
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	};
	
	/**
	 * Text that replaces #location#; it is "-" until a fix arrives and is not reset between
	 * messages.
	 */
	String devicelocation="-";
	LocationManager  locMgr;
	/**
	 * Registered while a message waits for a fix; it puts the location into mMessage itself and
	 * then unregisters, so the flag-1 timer task only has to put "-" where the listener did not.
	 */
	public LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Fixes without an accuracy value are ignored and updates keep coming.
			if (location.hasAccuracy()) {
				try {
				devicelocation="Latitude: "+location.getLatitude()+" Longitude:"+location.getLongitude();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				

				// get exact address
				try {
					// Geocoding runs only with connectivity; otherwise the coordinate text is
					// used.
					if(FunctionsUtil.CheckNetwork(SecondSMSSenderService.this))
					{
					Geocoder geocoder = new Geocoder(SecondSMSSenderService.this,
							Locale.getDefault());
					List<Address> addresses;
					
						addresses = geocoder.getFromLocation(
								location.getLatitude(), location.getLongitude(),
								1);
						// Takes the first three address lines of the first result; with no
						// result the coordinates stay.
						if (!addresses.isEmpty())
						devicelocation = addresses.get(0).getAddressLine(0) + " , "
								+ addresses.get(0).getAddressLine(1) + " , "
								+ addresses.get(0).getAddressLine(2);
						
					}
					mMessage=mMessage.replaceAll("#location#", devicelocation);
					locMgr.removeUpdates(mLocationListener);

				} catch (IOException e) {
					// On a geocoder I/O failure the coordinate text set above is still put into
					// the message.
					try {
						mMessage=mMessage.replaceAll("#location#", devicelocation);
						locMgr.removeUpdates(mLocationListener);
					} catch (Exception e2) {
					}
						e.printStackTrace();
				}
			}

		

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	};

	
	/**
	 * Timer task that prepares message k and starts its sends. Flag 0 marks a new message: it
	 * reloads the text and may start a location wait. Flag 1 follows a location wait: it keeps
	 * mMessage, where the listener may already have put the location.
	 */
	public class PerformNewMessageSent extends TimerTask{
		 int mFlag=0;
		public PerformNewMessageSent(int flag){
			mFlag=flag;
		}
		@Override
		public void run() {
			try {
				if(mFlag!=1)
				{
				if(mMessageArray.length>0)
					mMessage=mMessageArray[k];
				// A later message with #location# waits for a fix as handleStart makes the
				// first one wait; with no usable provider it gets "-".
				String provider=FunctionsUtil.getProvider(SecondSMSSenderService.this);
				if(mMessage.contains("#location#") && !provider.equals("no")
						&& !(provider.equals("network") && !FunctionsUtil.CheckNetwork(SecondSMSSenderService.this)))
				{
					locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					// Runs on a Timer thread, which has no Looper, so location callbacks are sent
					// to the main looper.
					locMgr.requestLocationUpdates(provider, 1000, 1, mLocationListener, Looper.getMainLooper());
					mTimer = new Timer();
					mTimer.schedule(new PerformNewMessageSent(1), 20000);
					return;
				}
				mMessage=mMessage.replaceAll("#location#", "-");
				}
				else
				{
					if(mMessage.contains("#location#"))
					mMessage=mMessage.replaceAll("#location#", "-");
				}
				mReceiptPartList=null;
				mReceiptTextPartList=null;
				mBdayPartList=null;
				mEmailPartList=null;
				mTypePartList=null;
				// Split again for index k so this message gets its own recipients and values.
				mReceiptPartList = mReceiptArray[k].split(",");
				mReceiptTextPartList=mRecipientText[k].split(",");//Get Receipiant
				mBdayPartList=mBDayArray[k].split(",");//GET BIRTHDAYS
				mEmailPartList=mEmailArray[k].split(",");//GET Recipients EMAIL 
				mTypePartList=mTypeArray[k].split(",");
				if(mTypeArray[k].equals("0,0,0,0,0"))
				{
				mReceiptPartList=removeDuplicateArray(mReceiptPartList);
				}
				// The first send of this message runs on the Timer thread; later ones run on the
				// handler's thread.
				m_statusChecker.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
		
	}

	/**
	 * Sends to recipient i, filling placeholders from item i of the lists, then advances i whether
	 * or not the send throws.
	 */
	public void sendMessage() {
		try {
			String tempMessage=mMessage;
			// Type flags by position: 0 name, 1 email, 2 birthdate, 3 first name, 4 last name; the
			// last two are read only when the entry has five flags.
			if(mTypePartList[0].equals("1")){
			tempMessage=tempMessage.replaceAll("#name#", mReceiptTextPartList[i]);
			}
			if(mTypePartList[1].equals("1")){
			tempMessage=tempMessage.replaceAll("#email#", mEmailPartList[i]);
			}
			if(mTypePartList[2].equals("1")){
			tempMessage=tempMessage.replaceAll("#birthdate#", mBdayPartList[i]);
			}
			if(mTypePartList.length==5)
			{
			if(mTypePartList[3].equals("1")){
			// "Ann Marie Lee" gives first name "Ann" and last name "Lee"; a one-word name such as
			// "Lee" fills both.
			tempMessage=tempMessage.replaceAll("#first name#", mReceiptTextPartList[i].split(" ")[0]);
			}
			if(mTypePartList[4].equals("1")){
				if(mReceiptTextPartList[i].split(" ").length>1)
			tempMessage=tempMessage.replaceAll("#last name#", mReceiptTextPartList[i].split(" ")[mReceiptTextPartList[i].split(" ").length-1]);
				else
					tempMessage=tempMessage.replaceAll("#last name#", mReceiptTextPartList[i]);
			}
			}
			SharedPreferences mPreferences=PreferenceManager.getDefaultSharedPreferences(SecondSMSSenderService.this);
			if(mPreferences.getBoolean("append_sms", false))
			{
			
			// The date is added after the placeholders, so it counts toward the length that is
			// split below.
			tempMessage=tempMessage+"\n"+FunctionsUtil.convertMillSecondsToDate(SecondSMSSenderService.this, System.currentTimeMillis());
			}
			SmsManager sm = SmsManager.getDefault();

			
			
			// divideMessage splits text too long for one SMS into parts that are sent as one
			// multipart message.
			ArrayList<String> parts = sm.divideMessage(tempMessage);
			SharedPreferences mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(SecondSMSSenderService.this);
			if(!mSharedPreferences.getBoolean("key_sent_on_off", true))
			{
				isSent=-2;
			}
			if(!mSharedPreferences.getBoolean("key_delivered_on_off", false))
			{
				isDelivered=-2;
			}
			// With null sent and delivery intents, no result for this send is reported back to the
			// service.
			sm.sendMultipartTextMessage(mReceiptPartList[i], null, parts,null, null);
				mBuilder.setContentTitle(tempMessage);
				mBuilder.setContentText(mReceiptTextPartList[i]+" : "+mReceiptPartList[i]);
				// Progress is recipients done out of the total, e.g. 2 of 3 after the second send.
				mBuilder.setProgress(mReceiptPartList.length, (i+1), false);
				mNotifyManager.notify(notId, mBuilder.build());
				
				i++;
		} catch (Exception e) {
			e.printStackTrace();
			// a recipient whose send fails is passed over, not retried for ever
			i++;
		}
	}
	
	/**
	 * Ends the batch: arms the alarm for the next scheduled time and stops the service.
	 */
	public void ScheduleNewMessage()
	{
		try {
			objAutoSMSAdapter.open();
			// Looks up the earliest stored schedule time and sets the alarm only if some entry has
			// that time.
			long  minScheduleTime=objAutoSMSAdapter.getMinScheduleTime();
			Cursor mCursor=objAutoSMSAdapter.getALLEntryByTime(minScheduleTime);
			if(mCursor.getCount()>0)
			{
			
			AlarmManager alarm=(AlarmManager)getSystemService(Context.ALARM_SERVICE);					
			Intent intent = new Intent("com.weldenia.reciever.SMSReciever.ACTION_ALARM");
			// Request code 0 and the same action give an equal PendingIntent each time, so
			// AlarmManager replaces any earlier alarm for it instead of adding another.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
			alarm.set(AlarmManager.RTC_WAKEUP,minScheduleTime, pi);
			}
			mCursor.close();
			objAutoSMSAdapter.close();
			objAutoSMSAdapter=null;
			// Releases the wake lock taken in onCreate; onDestroy releases it if it is still held.
			wakeLock.release();
			stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the first occurrence of each entry in its original order; {"a","b","a"} gives
	 * {"a","b"}.
	 */
	public String[] removeDuplicateArray(String[] inputArray) {
	    // initialize tmp list
	    Set<String> tmpList = new LinkedHashSet<String>();

	    // loop over initial array
	    for (String anInputArray : inputArray) {
	        if (!tmpList.contains(anInputArray)) { // if element not in tmpList add the item
	            tmpList.add(anInputArray);
	        }
	    }

	    // create output array
	    String[] outpuArray;
	    outpuArray = new String[tmpList.size()];

	    // assign output to array
	    int i = 0;
	    for (String entry : tmpList) {
	        outpuArray[i++] = entry;
	    }

	    // return the result
	    return outpuArray;
	}

	
}
