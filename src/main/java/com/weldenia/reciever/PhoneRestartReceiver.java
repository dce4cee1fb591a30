/*
 * After the device boots (BOOT_COMPLETED or QUICKBOOT_POWERON), opens the AutoSMSAdapter store and
 * lets it reschedule and update pending messages. It then uses the earliest schedule time the
 * store reports to arm the SMSReciever.ACTION_ALARM broadcast. Last, it arms a separate
 * "dropbox_action_alarm" broadcast from the "backuprepeat" preference. Any exception is caught and
 * printed so a failure never escapes the boot broadcast.
 */
package com.weldenia.reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.example.database.AutoSMSAdapter;

import java.util.Calendar;

public class PhoneRestartReceiver extends BroadcastReceiver {

	String[] mMessageArray;
	String[] mReceiptArray, mEmailArray, mBirthDateArray, mReceiptTextArray;
	int mLogIdsArray[], mRepeatArray[];
	String mTypeArray[];
	long scheduleTime = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
					|| intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
				AutoSMSAdapter objAutoSMSAdapter = new AutoSMSAdapter(context);
				objAutoSMSAdapter.open();
				objAutoSMSAdapter.rescheduleMessageWhenPhoneRestart();

				objAutoSMSAdapter.updateMessageWhenPhoneRestart(context);
				long minTime = objAutoSMSAdapter.getMinScheduleTimeWhenPhoneRestart();

				// A positive diff means the earliest time has already passed and a negative one
				// means it lies ahead; for example, a minTime 30 s ahead gives diff -30000.
				long diff = System.currentTimeMillis() - minTime;

				// Within 45 s either side, the alarm fires two seconds from now instead of at
				// minTime; when diff is above +45000 no SMS alarm is set here.
				if (diff < 45000 && diff > -45000) {
					AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					Intent intentReciever = new Intent(SMSReciever.ACTION_ALARM);
					// Request code 0 with the same action matches the PendingIntent SMSReciever
					// builds, so set replaces any alarm already pending for it.
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentReciever, 0);// create
																									// the
																									// pending
																									// intent
					alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi);// schedule
																								// the
																								// task
				} else if (diff < -45000) {
					AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					Intent intentReciever = new Intent(SMSReciever.ACTION_ALARM);
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentReciever, 0);
					alarm.set(AlarmManager.RTC_WAKEUP, minTime, pi);
				}

				// The store is closed once its queries are done, before the backup alarm is armed.
				objAutoSMSAdapter.close();

				SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent intentReciever = new Intent("dropbox_action_alarm");
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentReciever, 0);

				// The value is in minutes and defaults to 1440 when unset; values below 1 arm no
				// backup alarm.
				int minute = mSharedPreferences.getInt("backuprepeat", 1440);
				// a value of 1 schedules the backup one month ahead
				if (minute == 1) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					c.add(Calendar.MONTH, 1);
					long time = c.getTimeInMillis();
					alarm.set(AlarmManager.RTC_WAKEUP, time, pi);
				} else {
					if (minute > 1) {
						// With the default 1440, this is 1440 * 60 * 1000 = 86,400,000 ms, so the
						// backup fires 24 hours from now.
						long time = System.currentTimeMillis() + minute * 60 * 1000;
						alarm.set(AlarmManager.RTC_WAKEUP, time, pi);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
