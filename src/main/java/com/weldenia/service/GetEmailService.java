package com.weldenia.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.weldenia.autosmspro.Utils.Const;

/**
 * Started by NetworkChangeReceiver while "isemailsent" is false. Reads the e-mail of the device
 * owner's account through AccountManager, sets "isemailsent" once it has one, and stops. No server
 * is named, so the address goes nowhere.
 */
public class GetEmailService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (getAccountEmail() != null) {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean(Const.PREFKEY_ISEMAILSENT, true).commit();
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	/**
	 * The first account whose name is an e-mail address, or null when there is none.
	 */
	private String getAccountEmail() {
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return null;
	}
}
