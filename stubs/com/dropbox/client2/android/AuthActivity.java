/*
 * Stand-in for Dropbox's old Android SDK (com.dropbox.client2), not served and its server API
 * retired. SMSBackupService.checkAppKeySetup stops the backup unless an activity handles the
 * "db-" + APP_KEY scheme, as the SDK's AuthActivity does once declared in the manifest. The
 * stand-in's sign-in never opens it, so it only closes.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
