/*
 * Stand-in for Google Play's licence client (com.google.android.vending.licensing), which is not
 * served. It holds only what com.weldenia.service.CheckLiecenseService uses. It always refuses:
 * checkAccess delivers dontAllow(Policy.NOT_LICENSED) to the callback on the main thread, as a
 * licence server's stand-in must. The public key is not read and no key is made.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/**
	 * Posts the refusal to the main thread; the callback runs once the current message is done.
	 */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/**
	 * Drops a refusal not yet delivered.
	 */
	public synchronized void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
