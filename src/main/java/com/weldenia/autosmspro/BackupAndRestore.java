package com.weldenia.autosmspro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldenia.autosmspro.Utils.Const;
import com.weldenia.service.SMSBackupSDCardService;
import com.weldenia.service.SMSBackupService;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;

import java.util.Calendar;

/**
 * Backup screen opened from Home: sets the settings the backup chain reads (Const), signs in to
 * and out of Dropbox, starts a backup now and shows its result, arms or cancels the
 * "dropbox_action_alarm" schedule for "backuprepeat", and opens ManageBackup for restore.
 */
public class BackupAndRestore extends BaseActivity {
	/**
	 * "backuprepeat" values in the order of R.array.backup_repeat_entries, read as
	 * BackupScheduler and PhoneRestartReceiver read them: 0 = no scheduled backup, 1440 = every
	 * day and 10080 = every week (minutes), 1 = every month.
	 */
	private static final int[] REPEAT_VALUES = { 0, 1440, 10080, 1 };
	// The default BackupScheduler and PhoneRestartReceiver use when "backuprepeat" is unset.
	private static final int REPEAT_DEFAULT = 1440;

	DropboxAPI<AndroidAuthSession> mApi;
	SharedPreferences mSharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.backupandrestore);
			setTitle(R.string.text_help14);
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			mApi = new DropboxAPI<AndroidAuthSession>(SMSBackupService.buildSession(this));

			// Both backup services send this when started with "backupdialog" true.
			IntentFilter filter = new IntentFilter(Const.ACTION_BACKUP_COMPLETE);
			registerReceiver(backupCompleteReceiver, filter);

			// Defaults are the ones the readers use when a setting is unset.
			bindCheckBox(R.id.chk_backup_sdcard, Const.PREFKEY_SDCARD_ONOFF, false);
			bindCheckBox(R.id.chk_backup_dropbox, Const.PREFKEY_DROPBOX_ONOFF, false);
			bindCheckBox(R.id.chk_backup_scheduledsms, Const.PREFKEY_DROPBOX_SCHEDULEDSMS, true);
			bindCheckBox(R.id.chk_backup_deliveredsms, Const.PREFKEY_DROPBOX_DELIVEREDSMS, true);
			bindCheckBox(R.id.chk_backup_messages, Const.PREFKEY_DROPBOX_MESSAGES, true);

			Spinner spinner = (Spinner) findViewById(R.id.spinner_backuprepeat);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item,
					getResources().getStringArray(R.array.backup_repeat_entries));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			int repeat = mSharedPreferences.getInt(Const.PREFKEY_DROPBOX_BACKUP_REPEAT, REPEAT_DEFAULT);
			for (int i = 0; i < REPEAT_VALUES.length; i++) {
				if (REPEAT_VALUES[i] == repeat) {
					spinner.setSelection(i);
				}
			}
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner also reports its first selection once laid out; only a changed
					// value is stored and re-arms the schedule.
					int minute = REPEAT_VALUES[position];
					if (minute != mSharedPreferences.getInt(Const.PREFKEY_DROPBOX_BACKUP_REPEAT, REPEAT_DEFAULT)) {
						mSharedPreferences.edit().putInt(Const.PREFKEY_DROPBOX_BACKUP_REPEAT, minute).commit();
						setBackupAlarm(minute);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			updateSignInButton();
			findViewById(R.id.btn_dropbox_signin).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mApi.getSession().isLinked()) {
						signOut();
					} else {
						mApi.getSession().startAuthentication(BackupAndRestore.this);
						// The SDK reports the sign-in back in onResume; a session that links at
						// once is finished here too.
						finishSignIn();
					}
				}
			});

			findViewById(R.id.btn_backupnow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The same choice BackupScheduler makes: Dropbox when signed in and on,
					// otherwise the SD card.
					Intent intent;
					if (mSharedPreferences.getBoolean(Const.PREFKEY_DROPBOX_SIGNIN, false)
							&& mSharedPreferences.getBoolean(Const.PREFKEY_DROPBOX_ONOFF, false)) {
						intent = new Intent(BackupAndRestore.this, SMSBackupService.class);
					} else {
						intent = new Intent(BackupAndRestore.this, SMSBackupSDCardService.class);
					}
					startService(intent.putExtra(Const.INTENT_EXTRA_BACKUPDIALOG, true));
					((TextView) findViewById(R.id.text_backupresult)).setText(R.string.backup_running);
				}
			});

			findViewById(R.id.btn_openrestore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(BackupAndRestore.this, ManageBackup.class));
				}
			});
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			finishSignIn();
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(backupCompleteReceiver);
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	private BroadcastReceiver backupCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 1 is a finished backup, 0 a failed one.
			if (intent.getIntExtra(Const.INTENT_EXTRA_BACKUPSTATUS, 0) == 1) {
				((TextView) findViewById(R.id.text_backupresult)).setText(R.string.backup_done);
			} else {
				((TextView) findViewById(R.id.text_backupresult)).setText(R.string.backup_failed);
			}
		}
	};

	private void bindCheckBox(int id, final String key, boolean defValue) {
		CheckBox checkBox = (CheckBox) findViewById(id);
		checkBox.setChecked(mSharedPreferences.getBoolean(key, defValue));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSharedPreferences.edit().putBoolean(key, isChecked).commit();
			}
		});
	}

	/**
	 * Arms the backup alarm as PhoneRestartReceiver does (same action and request code, so it
	 * replaces the pending one), or cancels it when no scheduled backup is chosen.
	 */
	private void setBackupAlarm(int minute) {
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0,
				new Intent(Const.DROPBOX_BACKUP_ACTION_ALARM), 0);
		if (minute == 1) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.add(Calendar.MONTH, 1);
			alarm.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		} else if (minute > 1) {
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minute * 60 * 1000L, pi);
		} else {
			alarm.cancel(pi);
		}
	}

	/**
	 * Completes a sign-in that succeeded: stores the access keys where SMSBackupService reads them
	 * and sets "signin".
	 */
	private void finishSignIn() {
		AndroidAuthSession session = mApi.getSession();
		if (session.authenticationSuccessful()) {
			session.finishAuthentication();
			AccessTokenPair tokens = session.getAccessTokenPair();
			getSharedPreferences(SMSBackupService.ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putString(SMSBackupService.ACCESS_KEY_NAME, tokens.key)
					.putString(SMSBackupService.ACCESS_SECRET_NAME, tokens.secret).commit();
			mSharedPreferences.edit().putBoolean(Const.PREFKEY_DROPBOX_SIGNIN, true).commit();
			updateSignInButton();
		}
	}

	private void signOut() {
		mApi.getSession().unlink();
		getSharedPreferences(SMSBackupService.ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.remove(SMSBackupService.ACCESS_KEY_NAME)
				.remove(SMSBackupService.ACCESS_SECRET_NAME).commit();
		mSharedPreferences.edit().putBoolean(Const.PREFKEY_DROPBOX_SIGNIN, false).commit();
		updateSignInButton();
	}

	private void updateSignInButton() {
		((Button) findViewById(R.id.btn_dropbox_signin)).setText(mApi.getSession().isLinked()
				? R.string.backup_signout : R.string.backup_signin);
	}
}
