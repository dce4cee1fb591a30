/*
 * Sends a batch of scheduled SMS messages handed over in the start intent, one recipient at a
 * time, then records each outcome and arms the alarm for the next batch before stopping itself.
 * The message index k selects entries from parallel arrays in the extras, and each entry's
 * comma-separated recipient, name, email, birthdate and flag strings are split into per-recipient
 * lists read by index i. m_statusChecker drives the loop on the main handler: it calls sendMessage
 * every 15 seconds until i reaches the recipient count, then updates the database, logs, notifies
 * and advances k, and PerformNewMessageSent starts each following message while ScheduleNewMessage
 * ends the run. Messages containing #location# first wait up to 20 seconds for a fix that
 * mLocationListener substitutes. The sent and delivered receivers set shared flags that the
 * completion step stores, and a partial wake lock held from onCreate keeps the CPU awake across
 * the timed gaps.
 */
package com.weldenia.service;

import android.app.Activity;
import android.app.AlarmManager;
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
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SMSSenderService extends Service 
{
	
    /**
     * i indexes the next recipient of the current message and k the current message in the extras
     * arrays. isSent and isDelivered hold 0 until a report arrives, 1 after a RESULT_OK report, or
     * -2 when sendMessage finds that report type switched off.
     */
    int i = 0, k = 0,isSent, isDelivered; 
    private BroadcastReceiver mDeliveredBroadcastReceiver;
    private BroadcastReceiver mSentBroadcastReceive;
    int notId;
    NotificationCompat.Builder mBuilder;
    PowerManager.WakeLock wakeLock;
    /**
     * Per-recipient lists split from the current message's comma-separated strings. They are
     * parallel, so entry i of each belongs to the same recipient, except that the recipient list
     * may be deduplicated.
     */
    String mReceiptPartList[],mReceiptTextPartList[],mBdayPartList[],mEmailPartList[],mTypePartList[];
    /**
     * Broadcast actions shared by the PendingIntents built in sendMessage and the IntentFilters
     * registered in onCreate. Changing one without the other stops the reports from reaching the
     * receivers.
     */
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";
    /**
     * Arrays from the start extras, all indexed by the message index k. Their string entries hold
     * comma-separated values for that message's recipients.
     */
    private String mReceiptArray[];
    private String mMessageArray[];
    private String mRecipientText[];
    private String mEmailArray[];
    private String mTypeArray[];
    private String mBDayArray[];
    private String mRepeatDaysArray[];
    int mLogIdsArray[];
    int mRepeatArray[];
    /**
     * Text of the current message, with #location# already replaced by the time recipients are
     * sent to. sendMessage derives a per-recipient copy from it.
     */
    String mMessage;
    
    /**
     * Location text substituted for #location#. It stays "-" until mLocationListener receives a
     * fix with accuracy.
     */
    String devicelocation="-";
    LocationManager locMgr; 
    PendingIntent sentPI,deliveredPI;
    private AutoSMSAdapter objAutoSMSAdapter;
    /**
     * Taken from the extras. For a minute-based repeat, it is advanced from its own previous value
     * rather than from now.
     */
    long scheduleTime = 0;
    long threadId = 0;
    public Handler handler;
    Timer mTimer;
    MediaPlayer mMediaPlayer;
    String data = "";

    @Override
	public void onCreate() {
		super.onCreate();
		try{
			Random rn = new Random();      
			// Id 0 to 3 for the progress notification. The report notification uses the fixed id
			// 1337, so the two never share an id.
			notId = rn.nextInt(4);	
			 
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Keeps the CPU running through the 15, 20 and 25 second waits between sends. It is
			// released in ScheduleNewMessage, and onDestroy checks isHeld before releasing again.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
			wakeLock.acquire();
			
			mDeliveredBroadcastReceiver = new BroadcastReceiver() 
			{
				public void onReceive(Context context, Intent intent) 
				{
					// Only RESULT_OK changes the flag, so a failed or missing delivery report
					// leaves isDelivered at its reset value.
					switch (getResultCode())
					  {
					     case Activity.RESULT_OK:
					    	 isDelivered = 1;
					         break;
					     case Activity.RESULT_CANCELED:
					         break;                        
					  }
				}
			};
			
			mSentBroadcastReceive = new BroadcastReceiver() 
			{
				public void onReceive(Context context, Intent intent) 
				{
					// Any result other than RESULT_OK, including radio or generic failures, leaves
					// isSent unchanged.
					switch (getResultCode())
					  {
					     case Activity.RESULT_OK:
					    	 isSent = 1;
					         break;
					     case Activity.RESULT_CANCELED:
					         break;                        
					  }
					
					
				}
			};
			
			
			// Registered once per service instance and removed in onDestroy. They catch the
			// reports for every recipient and part, since all of these share one pair of
			// PendingIntents.
			this.registerReceiver(mDeliveredBroadcastReceiver, new IntentFilter(DELIVERED));
			this.registerReceiver(mSentBroadcastReceive, new IntentFilter(SENT));
			objAutoSMSAdapter = new AutoSMSAdapter(this);
			// Created on the main thread here, so m_statusChecker's delayed reposts run on the
			// main looper.
			handler = new Handler();
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(this);
            
			mBuilder.setContentIntent(PendingIntent.getActivity(SMSSenderService.this, 0, new Intent(""), 0));  
	        
	        if(Build.VERSION.SDK_INT >= 21)
	        	mBuilder.setSmallIcon(R.drawable.sms_status);
	        else
	        	mBuilder.setSmallIcon(com.rey.material.R.drawable.ic_launcher);
	        
	        mBuilder.setLargeIcon(FunctionsUtil.drawableToBitmap(getResources().getDrawable(com.rey.material.R.drawable.ic_launcher)));
	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	NotificationManager mNotifyManager;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try{
			// Releases what onCreate and the send loop took. Removing m_statusChecker's callbacks
			// keeps a pending 15-second repost from running after the service is destroyed.
			unregisterReceiver(mDeliveredBroadcastReceiver);
			unregisterReceiver(mSentBroadcastReceive);
			mTimer = null;
			
			if(mMediaPlayer!=null) {
				if(mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				
				mMediaPlayer =null;
			}
			handler.removeCallbacks(m_statusChecker);
			handler = null;
			first = null;
			mReceiptPartList = null;
			mReceiptTextPartList = null;
			mEmailPartList = null;
			mBdayPartList = null;
			mTypePartList = null;
			mTimer =null;
			sentPI  = null;
			deliveredPI = null;
			objAutoSMSAdapter = null;
			mMessageArray = null;
			mReceiptArray = null;
			mRecipientText = null;
			mEmailArray = null;
			mTypeArray = null;
			mBDayArray = null;
			mRepeatDaysArray = null;
			mRepeatArray = null;
			mLogIdsArray = null;
			// ScheduleNewMessage has usually released the lock already, and releasing an unheld
			// wake lock throws.
			if(wakeLock.isHeld())
				wakeLock.release();
			wakeLock = null;
			// Stops location updates that a #location# message may still have running.
			if(locMgr!=null)
				locMgr.removeUpdates(mLocationListener);
			locMgr = null;
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public Thread first;
	
	@Override
    public IBinder onBind(Intent intent) {
        // Started-only service, so binding is not offered.
        return null;
    }
	
	// This is the old onStart method that will be called on the pre-2.0
    // platform.  On 2.0 or later we override onStartCommand() so this
    // method will not be called.
    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
       
        // If the process is killed, the system restarts the service and redelivers this intent, so
        // the same batch is read again from its extras.
        return START_REDELIVER_INTENT;
    }
    
    /**
     * Loads the batch arrays from the extras, resets the recipient index and starts message k,
     * either at once or after the location wait. It returns without sending when the message or
     * recipient array is missing. An exception from missing or short arrays is logged and the
     * start is dropped.
     */
    private void handleStart(Intent intent, int startId) {
    	
        if (intent != null) {
        	try{
        		Bundle extras = intent.getExtras();
        		
        		if (extras != null) {
        			i=0;
        			mMessageArray = extras.getStringArray("messagetext");
        			mRepeatDaysArray = extras.getStringArray("repeat_array");
        			mReceiptArray = extras.getStringArray("receiptext");
        			mLogIdsArray = extras.getIntArray("logidstext");
        			mRepeatArray = extras.getIntArray("repeat");
        			scheduleTime = extras.getLong("scheduletime");
        			
        			mRecipientText = extras.getStringArray("receipdetailtext");
        			mEmailArray = extras.getStringArray("emailtext");
        			mBDayArray = extras.getStringArray("birthdatetext");
        			mTypeArray = extras.getStringArray("type");
        			
        			if(mMessageArray == null || mReceiptArray == null)
        				return;
        		
        			if(mMessageArray.length>0) {
        				mMessage = mMessageArray[k];
        			}
        			
        			// A #location# message is not sent yet. Either a timer starts it after 100 ms
        			// with "-" in place of the tag, or location updates are requested and the
        			// timer fires after 20 seconds, giving the listener that long to substitute a
        			// fix.
        			if(mMessage.contains("#location#")){
        				if(!FunctionsUtil.getProvider(this).equals("no")){
        					
        					// With the network provider but no connection, waiting for a fix is
        					// skipped.
        					if(FunctionsUtil.getProvider(this).equals("network") && !FunctionsUtil.CheckNetwork(this)
        							|| FunctionsUtil.getProvider(this).equals(null)){
        						
        						mTimer = new Timer();
        						mTimer.schedule(new PerformNewMessageSent(1), 100);
        						
        					}else{
        						locMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        						// Requests updates every 1000 ms or 1 m of movement. The listener
        						// removes itself after the first fix with accuracy.
        						locMgr.requestLocationUpdates(FunctionsUtil.getProvider(this),1000, 1,mLocationListener);
        						
        						mTimer = new Timer();
        						mTimer.schedule(new PerformNewMessageSent(1), 20000);
        					}
        				}else{
        					mTimer = new Timer();
    						mTimer.schedule(new PerformNewMessageSent(1), 100);
        				}
        				
        			}else{
        				// Splitting an empty string still yields one empty entry, so each list has
        				// at least one element and m_statusChecker calls sendMessage at least
        				// once.
        				mReceiptPartList = mReceiptArray[k].split(",");
        				mReceiptTextPartList = mRecipientText[k].split(",");
        				mBdayPartList = mBDayArray[k].split(",");
        				mEmailPartList = mEmailArray[k].split(",");
            			mTypePartList = mTypeArray[k].split(",");
        				
            			// Duplicate numbers are dropped only when all five type flags are 0, since
            			// then no placeholder reads the name, email or birthdate lists by index.
            			if(mTypeArray[k].equals("0,0,0,0,0")){
            				mReceiptPartList = removeDuplicateArray(mReceiptPartList);
            			}
            			
    					// Called directly to send to the first recipient; it then reposts itself.
    					m_statusChecker.run();
        			}
        		}
        	}catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
	
    public LocationListener mLocationListener = new LocationListener() {
        // Only fixes that report accuracy are used. The coordinate string is the fallback when
        // geocoding is unavailable, finds no address or throws IOException.
        public void onLocationChanged(Location location) {
           // Called when a new location is found.
            if(location.hasAccuracy()){
            	
                try {
                	devicelocation = "Latitude: "+location.getLatitude() +" Longitude:"+ location.getLongitude();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
                
                try{
                	
                	// Reverse geocoding needs a connection. Without one, the coordinate string set
                	// above is used.
                	if(FunctionsUtil.CheckNetwork(SMSSenderService.this)){
            			Geocoder geocoder;
                		geocoder = new Geocoder(SMSSenderService.this, Locale.getDefault());
                		
                		// Asks for a single result, and the address is built from its first three
                		// address lines.
                		List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
               
                		// with no address found for the fix, the coordinates stay
                		if(!addresses.isEmpty())
                			devicelocation = addresses.get(0).getAddressLine(0)+" , "+addresses.get(0).getAddressLine(1)+" , "+addresses.get(0).getAddressLine(2);	
            		}
                	
					// The tag is replaced in mMessage, which the PerformNewMessageSent(1) timer
					// sends later. If that timer fires before a fix arrives, the tag gets "-"
					// instead.
					mMessage = mMessage.replaceAll("#location#", devicelocation);
					// Removing the listener makes the first usable fix the only one applied.
					locMgr.removeUpdates(mLocationListener);
				} catch (IOException e) {
					try {
						mMessage = mMessage.replaceAll("#location#", devicelocation);
						locMgr.removeUpdates(mLocationListener);
					} catch (Exception e2) {}
				
					e.printStackTrace();
				}
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };
   

    /**
     * Drives one message. While recipients remain, it sends to recipient i and reposts itself 15
     * seconds later. Once i equals the recipient count, it updates or reschedules the database
     * entry, stores a delivery log, adds a calendar entry and report notification if enabled,
     * saves a copy in the system SMS store, and moves on to the next message or to scheduling.
     */
    Runnable m_statusChecker = new Runnable()
    {
         public void run() 
         {
        	try {
				if(i<mReceiptPartList.length)
				{
					sendMessage();
			    	// The 15-second gap also gives the sent and delivered reports time to set the
			    	// flags before the completion step reads them.
			    	handler.postDelayed(m_statusChecker, 15000);
				}
				else if(i==mReceiptPartList.length)
				{
					SharedPreferences mSharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(SMSSenderService.this);
					
					objAutoSMSAdapter.open();
					
					// With repeat value 0 the entry is not rescheduled: its status is set to 0 and
					// its remaining count updated. Any other value chooses how the next
					// scheduleTime is computed below.
					if(mRepeatArray[k]==0)
					{
						objAutoSMSAdapter.updateStatus(mLogIdsArray[k], 0);
						objAutoSMSAdapter.updateRemainningCount(mLogIdsArray[k]);
					}
					else
					{
						// -1, -3, -6 and -9 add that many months to now, and -11 adds one year.
						// Calendar.add clamps the day, so 31 January plus one month gives the last
						// day of February.
						if(mRepeatArray[k]==-1) {

							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(System.currentTimeMillis());
							c.add(Calendar.MONTH, 1);
							scheduleTime = c.getTimeInMillis();
							
						}else if(mRepeatArray[k]==-3) {

							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(System.currentTimeMillis());
							c.add(Calendar.MONTH, 3);
							scheduleTime = c.getTimeInMillis();
							
						}else if(mRepeatArray[k]==-6) {

							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(System.currentTimeMillis());
							c.add(Calendar.MONTH, 6);
							scheduleTime = c.getTimeInMillis();
							
						}else if(mRepeatArray[k]==-9) {

							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(System.currentTimeMillis());
							c.add(Calendar.MONTH, 9);
							scheduleTime = c.getTimeInMillis();
							
						}else if(mRepeatArray[k]==-11) {

							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(System.currentTimeMillis());
							c.add(Calendar.YEAR, 1);
							scheduleTime = c.getTimeInMillis();
						}else if(mRepeatArray[k]==-31) {
							// -31 targets the last day of a month at the current time of day. On
							// 15 April it gives 30 April; on 30 April, already the last day, it
							// moves to the next month and gives 31 May.
							Calendar currentCal = Calendar.getInstance();
							currentCal.setTimeInMillis(System.currentTimeMillis());
							
							int currentDay = currentCal.get(Calendar.DAY_OF_MONTH);
							int maxActualDay = currentCal.getActualMaximum(Calendar.DAY_OF_MONTH);
							
							if(currentDay==maxActualDay){
								currentCal.add(Calendar.MONTH, 1);
							}
							
							Calendar mEndCal = Calendar.getInstance();
							mEndCal.set(Calendar.DATE, currentCal.getActualMaximum(Calendar.DATE));
							mEndCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
							mEndCal.set(Calendar.MONTH, currentCal.get(Calendar.MONTH));
							mEndCal.set(Calendar.HOUR_OF_DAY, currentCal.get(Calendar.HOUR_OF_DAY));
							mEndCal.set(Calendar.MINUTE, currentCal.get(Calendar.MINUTE));
							mEndCal.set(Calendar.SECOND, currentCal.get(Calendar.SECOND));
							
							scheduleTime = mEndCal.getTimeInMillis();
							
						}else if(mRepeatArray[k]==99999) {
							// Day numbers follow Calendar's DAY_OF_WEEK, Sunday 1 to Saturday 7.
							// The result modrem is the number of days until the next selected
							// weekday after today.
							String[] days_selected = mRepeatDaysArray[k].split(",");
							Calendar cal = Calendar.getInstance();
								cal.setTimeInMillis(System.currentTimeMillis());
							int today = cal.get(Calendar.DAY_OF_WEEK);
							int modrem = -1;
							int[] realDays = new int[days_selected.length];
							
							for(int label=0;label<days_selected.length;label++){
								realDays[label] = Integer.parseInt(days_selected[label]);
							}
							
							int label=0;
							boolean next_day = false;
							// Takes the first listed day later than today. With days "2,4" and
							// today 3, it finds 4 and waits 1 day.
							for(int i=0;i<realDays.length;i++) {
								if(realDays[i]>today) {
									next_day = true;
									label = i;
									break;
								}
							}
							
							if(next_day) {
								modrem = realDays[label]-today;
							}else{
								int value = today;
								boolean in_order = true;
								
								// When no later day exists, it takes the first listed day earlier
								// than today and wraps past the end of the week. With days "2,4"
								// and today 5, it finds 2 and waits 7-5+2 = 4 days; a list holding
								// only today's day waits 7.
								for(int i=0;i<realDays.length;i++) {
									if(realDays[i]<value) {
										value = realDays[i];
										label = i;
										in_order = false;
										break;
									}
								}
								
								if(!in_order) {
									modrem = 7-today+value;
								}else {
									//Repeat after a week.
									modrem = 7;
								}
							}
							//show next value in days from today
							scheduleTime = System.currentTimeMillis()+	modrem*24*60*60*1000;
						}
						else{
							// Any other value is a count of minutes added to the previous
							// scheduleTime, so 30 adds 1,800,000 ms. The 1000L makes the
							// multiplication finish in long.
							scheduleTime = scheduleTime+mRepeatArray[k]*60*1000L;
						}
						
						
						objAutoSMSAdapter.updateRemainningCount(mLogIdsArray[k]);
						objAutoSMSAdapter.rescheduleMessage(mLogIdsArray[k], scheduleTime);
					}
					
					// The flags stored here are 1 after a success report, 0 without one, or -2
					// when that report type was off. With several recipients, a success report for
					// any of them sets the flag to 1.
					DeliveryLog objDeliveryLog = new DeliveryLog();
					objDeliveryLog.isDelivered = isDelivered;
					objDeliveryLog.isSent = isSent;
					objDeliveryLog.messge = mMessageArray[k];
					objDeliveryLog.recipients = mRecipientText[k];
					objDeliveryLog.time = System.currentTimeMillis()+"";
					objDeliveryLog.logid = mLogIdsArray[k];
					
					objAutoSMSAdapter.insertDelivery(objDeliveryLog);
					
					
					// Running count of logged messages across runs, shown in the report
					// notification.
					int totlalog = mSharedPreferences.getInt("total", 0);
					totlalog = totlalog+1;
					SharedPreferences.Editor editor = mSharedPreferences.edit();
					editor.putInt("total", totlalog);
					editor.commit();					

					// The calendar title is cut to the first 19 characters plus "..." when the
					// message is longer than 20. A 25-character message gives its first 19, while
					// one of 20 or fewer keeps its full text before the "...".
					if(mSharedPreferences.getBoolean("calsync", false)){
						if(objDeliveryLog.messge.length()>20){
							FunctionsUtil.addICSCalender(SMSSenderService.this, System.currentTimeMillis(), objDeliveryLog.messge.substring(0, 19)+"...", 
								getString(R.string.text_recepient)+": "+objDeliveryLog.recipients + "\nSMS: " + objDeliveryLog.messge);
						}else{
							FunctionsUtil.addICSCalender(SMSSenderService.this, System.currentTimeMillis(), objDeliveryLog.messge+"...", 
									getString(R.string.text_recepient)+": "+objDeliveryLog.recipients + "\nSMS: " + objDeliveryLog.messge);
						}
					}
					
					// Removes the progress notification that sendMessage kept updating.
					mNotifyManager.cancel(notId);
					
					if(mSharedPreferences.getBoolean("notification", false)) {
						
						int mNotificationMode = 0;
					    AudioManager audioManager = ((AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
					    // Silent mode gives 2 (no sound or vibration), vibrate gives 1 (vibration
					    // pattern only), and normal gives 0 (ringtone via playReminder).
					    switch (audioManager.getRingerMode()){
					        case AudioManager.RINGER_MODE_SILENT:
					        	mNotificationMode = 2;
					            break;
					        case AudioManager.RINGER_MODE_VIBRATE:
					        	mNotificationMode = 1;
					            break;
					        case AudioManager.RINGER_MODE_NORMAL:
					        	mNotificationMode = 0;
					            break;
					    }
					    
					    NotificationCompat.Builder reportBuilder = new NotificationCompat.Builder(SMSSenderService.this);
					    reportBuilder.setContentText(totlalog+" "+getResources().getString(R.string.text_msg_logreported));
					    reportBuilder.setContentTitle(getResources().getString(com.rey.material.R.string.app_name));
					    reportBuilder.setSmallIcon(R.drawable.sms_status);
					    reportBuilder.setLargeIcon(FunctionsUtil.drawableToBitmap(getResources().getDrawable(com.rey.material.R.drawable.ic_launcher)));
					    PendingIntent contentintent = PendingIntent.getActivity(SMSSenderService.this, 0, new Intent(SMSSenderService.this,MainActivity.class).putExtra("type", 1), 0);  
					    reportBuilder.setContentIntent(contentintent);
					    reportBuilder.setAutoCancel(true);
					    
					    if(mNotificationMode==1)	
					    reportBuilder.setVibrate(new long[] { 500, 200, 200, 500 });
	   
					    // Uses a fixed id, so each report replaces the previous one.
					    mNotifyManager.notify(1337, reportBuilder.build());
					    if(mNotificationMode==0)
					    	playReminder();
				   }
					
					objAutoSMSAdapter.close();
					
					// Clears any pending repost before the stored copy and the move to the next
					// message.
					handler.removeCallbacks(m_statusChecker);

					// Looks up the conversation thread for this exact recipient set, so the stored
					// copy joins that conversation.
					Uri.Builder builder = Uri.parse("content://mms-sms/threadID").buildUpon();
				    for (String recipient : mReceiptPartList) 
				    {
				    	builder.appendQueryParameter("recipient", recipient);
				    }
				    
				    Uri uri = builder.build();
				    Cursor cur = getContentResolver().query(uri,
				            new String[] { "_id" }, null, null, null);
				    
					if (cur != null) {
						try{
							if (cur.moveToFirst())
								threadId = cur.getLong(0);
							
				            // The stored body is the shared text, without per-recipient
				            // placeholders or the appended date.
				            ContentValues values = new ContentValues();
				            values.put("body", mMessage); //Here is the message
				            values.put("address", FunctionsUtil.join(mReceiptPartList, ";"));// All recipients, separated by ';'

				            values.put("thread_id", threadId);
				            
				            // The copy is filed as sent only when isSent is 1. Otherwise,
				            // including -2 when reports are off, it goes to drafts.
				            if(isSent==1)
				            	getContentResolver().insert(Uri.parse("content://sms/sent"), values);	
				            else
				            	getContentResolver().insert(Uri.parse("content://sms/draft"), values);
				            
						}finally{
							cur.close();
						}
					}
					
					
					// The recipient index restarts at 0. If messages remain, the flags are reset
					// and the next one starts after 25 seconds; after the last one, the next alarm
					// is set after 6 seconds.
					k = k + 1;
					i=0;
					
					if(k<mMessageArray.length)
					{
						isDelivered =0;
						isSent=0;

						Timer mTimer = new Timer();
						mTimer.schedule(new PerformNewMessageSent(0), 25000);
					}
					else {
						Timer mTimer = new Timer();
						mTimer.schedule(new ScheduleNewMessageTask(), 6000);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
   };
 
  

   /**
    * Run on the timer's thread 6 seconds after playReminder starts, it stops playback and drops
    * the player.
    */
   private class StopRingtone extends TimerTask 
   {
        public void run()
        {
           if(mMediaPlayer!=null) {
        	   if(mMediaPlayer.isPlaying())
        		   mMediaPlayer.stop();
        	   
        	   mMediaPlayer = null;
           }
        }
   }
    
    /**
     * Ends the run. It finds the earliest stored schedule time and, if any entry has that time,
     * sets an RTC_WAKEUP alarm broadcasting the receiver's action. It then closes the database,
     * releases the wake lock and stops the service, which leads to onDestroy.
     */
    public void ScheduleNewMessage()
    {
    	try{
    		
            //Start searching for new records and calculate the waiting time for next alarm
    		objAutoSMSAdapter.open();
    		long minTime = objAutoSMSAdapter.getMinScheduleTime();
    		Cursor cursor = objAutoSMSAdapter.getALLEntryByTime(minTime);
    	
    		if(cursor.getCount()>0)
    		{
    			//Schedule new alarm with the time calculated
    			AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    			PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent("com.weldenia.reciever.SMSReciever.ACTION_ALARM"), 0);
    			// The PendingIntent is the same on every run, so setting it replaces any earlier
    			// alarm for it.
    			alarm.set(AlarmManager.RTC_WAKEUP, minTime , pi);
    		
    		}
    		cursor.close();
    		
    		objAutoSMSAdapter.close();
    		objAutoSMSAdapter = null;
    		
    		wakeLock.release();
			stopSelf();
			
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Runs ScheduleNewMessage on the Timer thread.
     */
    private class ScheduleNewMessageTask extends TimerTask {
		public void run() {
			ScheduleNewMessage();
		}
	}    
    
	 
    /**
     * Starts message k from a Timer thread. Flag 0 starts a following message and loads mMessage
     * from the array; flag 1 follows a location wait and keeps mMessage, putting "-" where no fix
     * was substituted. The per-recipient lists are then split and m_statusChecker sends to the
     * first recipient.
     */
    public class PerformNewMessageSent extends TimerTask 
    {
    	int mFlag = 0;
    	public PerformNewMessageSent(int flag){
    		mFlag =flag;
    	}
    	
        public void run()
        {
           try 
           {
        	   if(mFlag!=1){
	        	   if(mMessageArray.length>0)
					{
						mMessage = mMessageArray[k];
					}
					// A later message with #location# waits for a fix as handleStart() makes
					// the first one wait; with no usable provider it gets "-".
					String provider = FunctionsUtil.getProvider(SMSSenderService.this);
					if(mMessage.contains("#location#") && !provider.equals("no")
							&& !(provider.equals("network") && !FunctionsUtil.CheckNetwork(SMSSenderService.this))){
						locMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
						// The Timer thread has no Looper, so the updates are delivered on the main
						// looper.
						locMgr.requestLocationUpdates(provider, 1000, 1, mLocationListener, Looper.getMainLooper());
						mTimer = new Timer();
						mTimer.schedule(new PerformNewMessageSent(1), 20000);
						return;
					}
					// Without a usable provider, the tag becomes "-" at once.
					mMessage = mMessage.replaceAll("#location#", "-");
        	   }else{
        		   if(mMessage.contains("#location#")){
        			   mMessage = mMessage.replaceAll("#location#", "-");
        		   }
        	   }
        	   
        	   
        	    //Clear the previous recipient lists before splitting the next message's data
				mReceiptPartList = null;
				mReceiptTextPartList = null;
				mBdayPartList = null;
				mEmailPartList = null;
				mTypePartList = null;
				
        	    // Same split as in handleStart, for the new k.
        	    mReceiptPartList = mReceiptArray[k].split(",");
				mReceiptTextPartList = mRecipientText[k].split(",");
				mBdayPartList = mBDayArray[k].split(",");
				mEmailPartList = mEmailArray[k].split(",");
    			mTypePartList = mTypeArray[k].split(",");
				
    			// The same dedupe rule as in handleStart().
    			if(mTypeArray[k].equals("0,0,0,0,0")){
    				mReceiptPartList = removeDuplicateArray(mReceiptPartList);
    			}
    			
				m_statusChecker.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Sends the current message to recipient i and advances i, so it must be called with i below
     * the recipient count, which m_statusChecker ensures. The text is personalised from the type
     * flags: entry 0 enables #name#, 1 #email#, 2 #birthdate#, and, only when five flags exist, 3
     * #first name# and 4 #last name#.
     */
    public void sendMessage()
    {
    	
    	try{
    		// Request code 0 and the fixed actions give the same PendingIntents each time,
    		// matching the receivers registered in onCreate.
    		deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);
    		sentPI = PendingIntent.getBroadcast( this, 0,new Intent(SENT), 0);
    		
    		String tempMessage = mMessage;
    		
			if(mTypePartList[0].equals("1"))
		    	tempMessage = mMessage.replaceAll("#name#", mReceiptTextPartList[i]);
			
			if(mTypePartList[1].equals("1"))
				tempMessage = tempMessage.replaceAll("#email#", mEmailPartList[i]);

			if(mTypePartList[2].equals("1")){
				tempMessage = tempMessage.replaceAll("#birthdate#", mBdayPartList[i]);
			}
			if(mTypePartList.length==5){
				if(mTypePartList[3].equals("1")){
					// The first name is the first space-separated word and the last name the last
					// one. "Ann Marie Lee" gives "Ann" and "Lee", while a single word "Ann" fills
					// both tags.
					tempMessage = tempMessage.replaceAll("#first name#", mReceiptTextPartList[i].split(" ")[0]);
				}
				if(mTypePartList[4].equals("1")){
					if(mReceiptTextPartList[i].split(" ").length>1){
						tempMessage = tempMessage.replaceAll("#last name#", mReceiptTextPartList[i].split(" ")[mReceiptTextPartList[i].split(" ").length-1]);
					}else{
						tempMessage = tempMessage.replaceAll("#last name#", mReceiptTextPartList[i] );
					}
				}
			}

			SharedPreferences mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(SMSSenderService.this);
			
			// The date is appended after personalisation, so it is part of what divideMessage
			// splits.
			if(mSharedPreferences.getBoolean("append_sms", false)){
				tempMessage = tempMessage+"\n"+ FunctionsUtil.convertMillSecondsToDate(SMSSenderService.this, System.currentTimeMillis());
			}
			
	        SmsManager sm = SmsManager.getDefault();
	        // A text too long for one SMS is split into parts. Each part gets the same sent and
	        // delivery PendingIntent, so one report per part reaches the receivers.
	        ArrayList<String> parts = sm.divideMessage(tempMessage);
	        int numParts = parts.size();
			
	        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();  
	        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
	        
	        for (int l = 0; l < numParts; l++)
	        {
	            deliveryIntents.add(deliveredPI);
	            sentIntents.add(sentPI);
	        }
			
			// Sent reports default to on and delivery reports to off. A report type that is off is
			// stored as -2, and its intent list is passed as null, so no report is requested.
			if(!mSharedPreferences.getBoolean("key_sent_on_off", true)) {
				isSent = -2;
				sentIntents = null; 
			}
			if(!mSharedPreferences.getBoolean("key_delivered_on_off", false)) {
				isDelivered= -2;
				deliveryIntents = null;
			}
	        
			sm.sendMultipartTextMessage(mReceiptPartList[i],null,parts,sentIntents,deliveryIntents);
	        
			data +=mReceiptTextPartList[i]+" : "+mReceiptPartList[i] +":" +parts.get(0)+"\n";
			mBuilder.setContentTitle(tempMessage);
			mBuilder.setContentText(mReceiptTextPartList[i]+" : "+mReceiptPartList[i]);
			// Progress counts recipients, so after recipient index 2 of 5 it shows 3 of 5.
			mBuilder.setProgress(mReceiptPartList.length, i+1, false);
			mNotifyManager.notify(notId, mBuilder.build());
	        
			
			i++;
        }catch (Exception e) {
        	e.printStackTrace();
        	// a recipient whose send fails is passed over, not retried for ever
        	i++;
        }
	}
    
    /**
     * Returning false from onError lets the player go on to its completion handling, and onInfo
     * returning false marks the info as not handled.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};
	
	private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener()
    {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};
    
	/**
	 * Plays the sound chosen in the "myringtone" setting once and schedules StopRingtone to cut it
	 * off after 6 seconds. prepare() is synchronous, so playback starts right after it. Any
	 * failure is logged and the report stays silent.
	 */
	private void playReminder() {
		
		try {
			Uri notification = Uri.parse(PreferenceManager.getDefaultSharedPreferences(
					this).getString("myringtone", "0"));
			
	
			if (notification == null) {
				notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				if (notification == null) {
					notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(getApplicationContext(), notification);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setLooping(false);
			Timer mTimer = new Timer();
			mTimer.schedule(new StopRingtone(), 6000);
			mMediaPlayer.setOnErrorListener(this.errorListener);
			mMediaPlayer.setOnInfoListener(this.infoListener);
					
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	 /**
	  * Keeps the first occurrence of each value in its original order, so {"5","7","5"} gives
	  * {"5","7"}. An empty input gives an empty array.
	  */
	 public String[] removeDuplicateArray(String[] input)
	 {
	     //Create a temp Set that keeps insertion order.
	     Set<String> tmp = new LinkedHashSet<String>();
 
	     for(String e:input){
	    	 if(!tmp.contains(e))
	    	 {
	    		 tmp.add(e);
	    	 }
	     }
	 
	     String[] output = new String[tmp.size()];
	 
	     int i = 0;
	     for(String s:tmp){
	    	 output[i++] = s;
	     }
	     return output;
	 }
	
	
		 
}
