/*
 * Handles the dropbox_action_alarm broadcast by starting one backup run and then re-arming the
 * same alarm for the next run. If signin and backup_dropbox are both true it restarts
 * SMSBackupService; otherwise, if backup_sdcard is true, it restarts SMSBackupSDCardService, each
 * with backupdialog set to false. The next time comes from the backuprepeat preference in minutes,
 * where 1 means one calendar month and 0 or less sets no new alarm, which ends the chain.
 */
package com.weldenia.reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldenia.service.SMSBackupSDCardService;
import com.weldenia.service.SMSBackupService;

import java.util.Calendar;

public class BackupScheduler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			SharedPreferences mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (intent.getAction().equals("dropbox_action_alarm")) {
				AlarmManager alarm = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);

				// Built from the same action and request code 0, so it matches the PendingIntent
				// that fired, and set replaces any alarm pending for it instead of adding a second
				// one.
				PendingIntent p = PendingIntent
						.getBroadcast(
								context,
								0,
								new Intent("dropbox_action_alarm"),
								0);
				if (mSharedPreferences.getBoolean("signin", false)
						&& mSharedPreferences.getBoolean("backup_dropbox",
								false)) {
					// Stopping before starting tears down a running backup service, so the start
					// creates a new one.
					context.stopService(new Intent(context,
							SMSBackupService.class));
					context.startService(new Intent(context,
							SMSBackupService.class).putExtra("backupdialog",
							false));
					long milli_time;
					// Defaults to 1440 minutes: 1440 * 60 * 1000 = 86,400,000 ms, so the next
					// alarm fires one day later.
					int repeat = mSharedPreferences.getInt("backuprepeat", 1440);
					if (repeat == 1) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(System.currentTimeMillis());
						// Adds a calendar month, not a fixed span; from January 31 the day is
						// clamped to the last day of February.
						c.add(Calendar.MONTH, 1);
						milli_time = c.getTimeInMillis();
						alarm.set(AlarmManager.RTC_WAKEUP, milli_time, p);
					} else if (repeat > 1) {
						milli_time = System.currentTimeMillis() + (repeat * 60 * 1000);
						alarm.set(AlarmManager.RTC_WAKEUP, milli_time, p);
					}
				} else if (mSharedPreferences
						.getBoolean("backup_sdcard", false)) {
					context.stopService(new Intent(context,
							SMSBackupSDCardService.class));
					context.startService(new Intent(context,
							SMSBackupSDCardService.class).putExtra(
							"backupdialog", false));
					long milli_time;
					int repeat = mSharedPreferences.getInt("backuprepeat", 1440);
					if (repeat == 1) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(System.currentTimeMillis());
						c.add(Calendar.MONTH, 1);
						milli_time = c.getTimeInMillis();
						alarm.set(AlarmManager.RTC_WAKEUP, milli_time, p);
					} else if (repeat > 1) {
						milli_time = System.currentTimeMillis() + (repeat * 60 * 1000);
						alarm.set(AlarmManager.RTC_WAKEUP, milli_time, p);
					}
				}
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}
}
