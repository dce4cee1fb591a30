package com.weldenia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.weldenia.autosmspro.R;
import com.weldenia.data.PreferenceSetting;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class CheckLiecenseService extends Service {

	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, };

	/**
	 * Public key LicenseChecker uses to verify signed responses from the licensing server.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}

	private void handleStart(Intent intent, int startId) {
		// A null intent is ignored; otherwise each start builds a new checker and replaces the
		// previous field reference.
		if (intent != null) {
			try {
				Log.e("me", "myservice");
				String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
				mLicenseCheckerCallback = new MyLicenseCheckerCallback();
				mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
						new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
				mChecker.checkAccess(mLicenseCheckerCallback);
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// If no start ever built a checker, mChecker is null and the resulting exception is
			// caught and printed.
			mChecker.onDestroy();
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		@Override
		public void allow(int policyReason) {
			try {
				PreferenceSetting objPreferenceSetting = PreferenceSetting.getInstance(CheckLiecenseService.this);
				objPreferenceSetting.setLiecensedValue(CheckLiecenseService.this.getResources().getString(
						R.string.text_appendpassword));
				CheckLiecenseService.this.stopSelf();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}

		@Override
		public void dontAllow(int policyReason) {
			// Only NOT_LICENSED and RETRY record "0" and stop the service; any other reason leaves
			// the stored value unchanged and the service running.
			if (policyReason == Policy.NOT_LICENSED || policyReason == Policy.RETRY) {
				try {
					PreferenceSetting objPreferenceSetting = PreferenceSetting.getInstance(CheckLiecenseService.this);
					objPreferenceSetting.setLiecensedValue("0");
					CheckLiecenseService.this.stopSelf();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		}

		@Override
		public void applicationError(int errorCode) {
			try {
				// Error codes 101 and 4 leave the stored value as it was; every error still stops
				// the service.
				if (errorCode != 101 && errorCode != 4) {
					PreferenceSetting objPreferenceSetting = PreferenceSetting.getInstance(CheckLiecenseService.this);
					objPreferenceSetting.setLiecensedValue("0");
				}

				CheckLiecenseService.this.stopSelf();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
	}

	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		// If the process is killed before stopSelf, the system restarts the service and redelivers
		// this intent, so the check runs again.
		return START_REDELIVER_INTENT;
	}

}
