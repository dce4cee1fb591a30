/*
 * A layout-less entry screen that forwards to Home. When PreferenceSetting says a notice should be
 * shown, it first displays a non-cancelable dialog built from two strings and a contact line. The
 * OK button clears that flag and then forwards, so the notice is skipped on later launches unless
 * the flag is set again.
 */
package com.weldenia.autosmspro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.weldenia.data.PreferenceSetting;

public class LauncherScreen extends Activity {
	/**
	 * The settings object is held only until forwarding and is set to null right after.
	 */
	PreferenceSetting preferenceSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			preferenceSetting = PreferenceSetting.getInstance(this);

			if (preferenceSetting.isShowDialog()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(new StringBuilder(getResources().getString(R.string.text_sub_remove_ins1)).append("\n\n")
						.append(getResources().getString(R.string.text_sub_remove_ins2)).append("\nhelp@example.com").toString());
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						preferenceSetting.setShowDialog(false);
						preferenceSetting = null;
						finish();
						startActivity(new Intent(
								LauncherScreen.this, Home.class));
					}
				});
				// Because the dialog cannot be cancelled, Back cannot dismiss it, so OK is the
				// only way to reach Home.
				alert.setCancelable(false);
				alert.show();
			} else {
				// With no notice to show, the screen finishes and opens Home at once, without
				// displaying anything.
				preferenceSetting = null;
				finish();
				startActivity(new Intent(this, Home.class));
			}
		} catch (Exception ce) {
			ce.printStackTrace();
		}
	}
}
