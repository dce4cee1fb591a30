/*
 * Handles the ACTION_ALARM broadcast by holding a wake lock while it reads the earliest schedule
 * time from AutoSMSAdapter. From the gap between now and that time it sends the due messages
 * through one of two sender services, re-arms the alarm for later, or deactivates stale entries
 * and arms for the next one. Each re-armed alarm targets this same receiver, so the alarm keeps
 * itself going. The store is opened before and closed after this work, and the lock is released at
 * the end.
 */
package com.weldenia.reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;

import com.weldenia.service.SMSSenderService;
import com.weldenia.service.SecondSMSSenderService;
import com.example.database.AutoSMSAdapter;

public class SMSReciever extends BroadcastReceiver {

	/**
	 * Shared with PhoneRestartReceiver; because the action and request code 0 match every time,
	 * each PendingIntent built for it is the same one and each set replaces the pending alarm.
	 */
	public static final String ACTION_ALARM = "com.weldenia.reciever.SMSReciever.ACTION_ALARM";
	PowerManager.WakeLock wakeLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent.getAction().equals(ACTION_ALARM)) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// ACQUIRE_CAUSES_WAKEUP turns the screen on dimly; the lock is held until the
				// release after the catch.
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"MyWakeLock");
				wakeLock.acquire();

				AutoSMSAdapter objAutoSMSAdapter = new AutoSMSAdapter(context);
				objAutoSMSAdapter.open();
				long minTime = objAutoSMSAdapter.getMinScheduleTime();
				long diff = System.currentTimeMillis() - minTime;
				// Anything an hour or more late skips to the final else, where it is deactivated
				// rather than sent.
				if (diff < 3600 * 1000) {
					// Sends when the earliest time is from 45 s ahead to just under an hour late;
					// for example, 10 minutes late gives diff 600000 and the messages go out.
					if (diff < 3600 * 1000 && diff > -45000) {
						// All rows returned for minTime are gathered into parallel arrays indexed
						// by row, so element i of each array belongs to the same entry.
						Cursor cursor = objAutoSMSAdapter.getALLEntryByTime(minTime);
						if (cursor.getCount() > 0) {
							String mMessageArray[] = new String[cursor.getCount()];
							String mReceiptArray[] = new String[cursor.getCount()];
							String mReceiptTextArray[] = new String[cursor.getCount()];
							int mLogIdsArray[] = new int[cursor.getCount()];
							int mRepeatArray[] = new int[cursor.getCount()];

							String mEmailArray[] = new String[cursor.getCount()];
							String mBirthDateArray[] = new String[cursor.getCount()];
							String mTypeArray[] = new String[cursor.getCount()];
							String mRepeatDaysArray[] = new String[cursor.getCount()];
							// Each row overwrites this, so the value sent is the last row's
							// schedule time.
							long scheduleTime;
							cursor.moveToFirst();
							int i = 0;
							// A do-while is used because getCount() > 0 and moveToFirst guarantee
							// at least one row.
							do {
								mMessageArray[i] = cursor.getString(cursor.getColumnIndex("message"));
								mRepeatDaysArray[i] = cursor.getString(cursor.getColumnIndex("repeatdays"));
								mReceiptArray[i] = cursor.getString(cursor.getColumnIndex("receipnist"));
								mLogIdsArray[i] = cursor.getInt(cursor.getColumnIndex("log_id"));
								mRepeatArray[i] = cursor.getInt(cursor.getColumnIndex("repeatno"));
								scheduleTime = cursor.getLong(cursor.getColumnIndex("scheduletime"));
								mReceiptTextArray[i] = cursor.getString(cursor.getColumnIndex("recptdetail"));
								mBirthDateArray[i] = cursor.getString(cursor.getColumnIndex("bday"));
								mEmailArray[i] = cursor.getString(cursor.getColumnIndex("email"));
								mTypeArray[i] = cursor.getString(cursor.getColumnIndex("type"));
								i++;
							} while (cursor.moveToNext());
							cursor.close();
							Intent start;
							// Only the first row's repeat value picks the service, and all rows go
							// to that one service; the four values listed route to
							// SecondSMSSenderService.
							if (mRepeatArray[0] == -15 || mRepeatArray[0] == -20 || mRepeatArray[0] == -30
									|| mRepeatArray[0] == -45) {
								start = new Intent(context, SecondSMSSenderService.class);
							} else {
								start = new Intent(context, SMSSenderService.class);
							}

							start.putExtra("messagetext", mMessageArray);
							start.putExtra("receiptext", mReceiptArray);
							start.putExtra("logidstext", mLogIdsArray);
							start.putExtra("repeat", mRepeatArray);
							start.putExtra("scheduletime", scheduleTime);
							start.putExtra("type", mTypeArray);
							start.putExtra("emailtext", mEmailArray);
							start.putExtra("birthdatetext", mBirthDateArray);
							start.putExtra("receipdetailtext", mReceiptTextArray);
							start.putExtra("repeat_array", mRepeatDaysArray);
							context.startService(start);

						}
					} else {
						// The alarm fired more than 45 s early, so it is set again for minTime
						// itself.
						if (diff < -45000) {
							AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
							Intent re = new Intent(ACTION_ALARM);
							PendingIntent pi = PendingIntent.getBroadcast(context, 0, re, 0);// create
																								// the
																								// pending
																								// intent
							alarm.set(AlarmManager.RTC_WAKEUP, minTime, pi);// schedule
																			// the
																			// task
						} else {
							// Reached only when diff is exactly -45000, the one value neither
							// check above takes.
							objAutoSMSAdapter.deactivePastMessage(minTime);
							long min = objAutoSMSAdapter.getMinScheduleTime();

							// Re-arms only when the next time is later than one minute ago.
							if (System.currentTimeMillis() - 60000 < min) {

								AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
								Intent re = new Intent(ACTION_ALARM);
								PendingIntent pi = PendingIntent.getBroadcast(context, 0, re, 0);// create
																									// the
																									// pending
																									// intent
								alarm.set(AlarmManager.RTC_WAKEUP, min, pi);// schedule
																			// the
																			// task
							}
						}
					}

				} else {
					// One hour or more late: the entry is deactivated, then the next earliest time
					// is looked up.
					objAutoSMSAdapter.deactivePastMessage(minTime);
					long min = objAutoSMSAdapter.getMinScheduleTime();
					// If that next time is not in the future, no alarm is set and the chain stops
					// until something else arms it.
					if (System.currentTimeMillis() < min) {
						AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);// get
																											// the
																											// alarm
																											// manager
																											// instance
						Intent re = new Intent(ACTION_ALARM);
						PendingIntent pi = PendingIntent.getBroadcast(context, 0, re, 0);// create
																							// the
																							// pending
																							// intent
						alarm.set(AlarmManager.RTC_WAKEUP, min, pi);// schedule
																	// the task
					}
				}
				objAutoSMSAdapter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Placed after the catch so the lock taken at the start is released even when processing
		// throws.
		wakeLock.release();
	}
}
