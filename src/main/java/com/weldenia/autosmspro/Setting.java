/*
 * Settings screen that reads and writes the app's default SharedPreferences. onCreate wires up a
 * language grid that sets the locale, saves the chosen index and restarts the app's launch
 * activity; a date-format spinner; seven switches that share one listener mapping each switch back
 * to its preference key; and a ringtone picker whose result onActivityResult saves. On KitKat and
 * later it also offers to make this app the default SMS app, first saving the current default
 * through PreferenceSetting. mSharedPreferences is set inside onCreate and must be set before the
 * switch listener or the ringtone result use it.
 */
package com.weldenia.autosmspro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.weldenia.data.PreferenceSetting;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;

import java.util.Locale;

public class Setting extends Activity {
	/**
	 * Assigned in the runnable inside onCreate; the switch listener and onActivityResult
	 * dereference it.
	 */
	SharedPreferences mSharedPreferences;

	/**
	 * Needed for the Telephony.Sms calls below, which run only behind the SDK check further down.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is logged and skips the remaining setup steps, including the
		// default SMS prompt.
		try {
			setContentView(R.layout.setting);
			findViewById(R.id.btn_langauge).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Dialog dialog = new Dialog(Setting.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.langauges_list);
							// The grid shows R.array.lan in order, and the switch below maps each
							// grid position to a locale, so the array order must match the cases.
							ArrayAdapter<String> objAdapter = new ArrayAdapter<String>(
									Setting.this, R.layout.lang_item,
									getResources().getStringArray(R.array.lan));
							((GridView) dialog.findViewById(R.id.grid_lang))
									.setAdapter(objAdapter);
							((GridView) dialog.findViewById(R.id.grid_lang))
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											Configuration config = new Configuration();
											// The position picks the locale; for example, position
											// 20 gives language "in" with country "ID", and any
											// position past 26 falls back to English.
											switch (position) {
											case 0:
												config.locale = Locale.ENGLISH;
												break;

											case 1:
												config.locale = Locale.ITALIAN;
												break;

											case 2:
												config.locale = new Locale("es");
												break;

											case 3:
												config.locale = Locale.SIMPLIFIED_CHINESE;
												break;

											case 4:
												config.locale = Locale.JAPANESE;
												break;

											case 5:
												config.locale = new Locale("ar");
												break;

											case 6:
												config.locale = Locale.KOREAN;
												break;

											case 7:
												config.locale = Locale.GERMAN;
												break;

											case 8:
												config.locale = new Locale("nl");
												break;

											case 9:
												config.locale = new Locale("pt");
												break;

											case 10:
												config.locale = new Locale("ru");
												break;

											case 11:
												config.locale = Locale.FRENCH;
												break;

											case 12:
												config.locale = new Locale("tr");
												break;

											case 13:
												config.locale = new Locale("uk");
												break;

											case 14:
												config.locale = new Locale("th");
												break;

											case 15:
												config.locale = new Locale("nb");
												break;

											case 16:
												config.locale = new Locale("hu");
												break;

											case 17:
												config.locale = new Locale("ro");
												break;

											case 18:
												config.locale = new Locale("sv");
												break;

											case 19:
												config.locale = new Locale("sk");
												break;

											case 20:
												config.locale = new Locale(
														"in", "ID");
												break;

											case 21:
												config.locale = new Locale("el");
												break;

											case 22:
												config.locale = new Locale("cs");
												break;

											case 23:
												config.locale = new Locale("vi");
												break;

											case 24:
												config.locale = new Locale("da");
												break;

											case 25:
												config.locale = new Locale("fi");
												break;

											case 26:
												config.locale = new Locale("pl");
												break;

											default:
												config.locale = Locale.ENGLISH;
												break;
											}
											// Applies the locale to this app's Resources; passing
											// null metrics keeps the current display metrics.
											getResources().updateConfiguration(
													config, null);
											SharedPreferences sharedPreferences = PreferenceManager
													.getDefaultSharedPreferences(Setting.this);
											SharedPreferences.Editor edit = sharedPreferences
													.edit();
											// Stores the grid position, not a locale code, so
											// anything reading "language" must use the same
											// position-to-locale mapping.
											edit.putInt("language", position);
											edit.commit();
											dialog.dismiss();

											// Restarts from the launch activity with CLEAR_TOP, so
											// screens already open are rebuilt with the new
											// locale's strings.
											Intent i = getBaseContext()
													.getPackageManager()
													.getLaunchIntentForPackage(
															getBaseContext()
																	.getPackageName());
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
										}
									});
							dialog.show();

						}
					});

			// Called from onCreate on the UI thread, so the runnable runs at once and
			// mSharedPreferences is set before onCreate returns.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String[] items = getResources().getStringArray(
							R.array.timeformate);
					// Shared by the spinner, the switches and the ringtone handlers. The seven
					// switches below get their saved values before mChangeListener is attached, so
					// restoring them writes nothing back.
					mSharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(Setting.this);

					Spinner spn_label = (Spinner) findViewById(R.id.spin_timeformate);

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							Setting.this, R.layout.row_spn, items);
					adapter.setDropDownViewResource(R.layout.row_spn_dropdown);
					spn_label.setAdapter(adapter);
					// Restores the saved index, or 4 when "dateformate" was never written; the
					// spinner position itself is what gets stored.
					spn_label.setSelection(mSharedPreferences.getInt(
							"dateformate", 4));
					spn_label
							.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

								@Override
								public void onItemSelected(Spinner parent,
										View view, int position, long id) {

									SharedPreferences.Editor mEdit = mSharedPreferences
											.edit();
									// Saves the selected position under "dateformate" on each
									// change.
									mEdit.putInt("dateformate", position);
									mEdit.commit();
								}
							});
					((Switch) findViewById(R.id.chk_calonoff)).setChecked(mSharedPreferences
							.getBoolean("calsync", false));
					((Switch) findViewById(R.id.chk_notionoff))
							.setChecked(mSharedPreferences.getBoolean(
									"notification", false));
					((Switch) findViewById(R.id.chk_appendtime))
							.setChecked(mSharedPreferences.getBoolean(
									"append_sms", false));

					((Switch) findViewById(R.id.chk_sentonoff))
							.setChecked(mSharedPreferences.getBoolean(
									"key_sent_on_off", false));
					((Switch) findViewById(R.id.chk_delonoff))
							.setChecked(mSharedPreferences.getBoolean(
									"key_delivered_on_off", false));
					((Switch) findViewById(R.id.chk_twelhour))
							.setChecked(mSharedPreferences.getBoolean(
									"timeformate", false));
					((Switch) findViewById(R.id.chk_receivedmsg))
							.setChecked(mSharedPreferences.getBoolean(
									"receivedmsg", false));

					((Switch) findViewById(R.id.chk_calonoff))
							.setOnCheckedChangeListener(mChangeListener);
					((Switch) findViewById(R.id.chk_notionoff))
							.setOnCheckedChangeListener(mChangeListener);
					((Switch) findViewById(R.id.chk_sentonoff))
							.setOnCheckedChangeListener(mChangeListener);
					((Switch) findViewById(R.id.chk_delonoff))
							.setOnCheckedChangeListener(mChangeListener);
					((Switch) findViewById(R.id.chk_twelhour))
							.setOnCheckedChangeListener(mChangeListener);
					((Switch) findViewById(R.id.chk_receivedmsg))
							.setOnCheckedChangeListener(mChangeListener);
					((Switch) findViewById(R.id.chk_appendtime))
							.setOnCheckedChangeListener(mChangeListener);
					((TextView) findViewById(R.id.text_sound))
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									try {
										// Reads the saved ringtone URI, "0" when none is saved,
										// and passes it to the picker as its current selection.
										Uri mURI = Uri
												.parse(PreferenceManager
														.getDefaultSharedPreferences(
																Setting.this)
														.getString(
																"myringtone",
																"0"));
										Intent intent = new Intent(
												RingtoneManager.ACTION_RINGTONE_PICKER);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_TITLE,
												getResources()
														.getString(
																R.string.text_select_ringtone));
										ContentUris.withAppendedId(
												MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
												false);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
												true);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
												mURI);
										intent.putExtra(
												RingtoneManager.EXTRA_RINGTONE_TYPE,
												RingtoneManager.TYPE_ALL);
										// Request code 123 is what onActivityResult checks to
										// recognise this picker's reply.
										startActivityForResult(intent, 123);
									} catch (Exception ce) {
										ce.printStackTrace();
									}

								}

							});

				}

			});
			// True from KitKat onward; the prompt below repeats on each onCreate while another
			// package is the default SMS app.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {

				String myPackageName = getPackageName();
				// The default SMS package may be null when no default app is set
				if (!myPackageName.equals(
						Telephony.Sms.getDefaultSmsPackage(this))) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setMessage(getResources().getString(
							R.string.text_defaultapp_ins));
					alert.setPositiveButton(
							getResources().getString(R.string.btn_continue),
							new DialogInterface.OnClickListener() {
								@Override
								@TargetApi(Build.VERSION_CODES.KITKAT)
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
									PreferenceSetting preferenceSetting = PreferenceSetting
											.getInstance(Setting.this);
									// Records the current default SMS package before asking the
									// system to switch, since after the switch the system reports
									// this app instead.
									preferenceSetting
											.setDefaultSMSApp(Telephony.Sms
													.getDefaultSmsPackage(Setting.this));
									// ACTION_CHANGE_DEFAULT with this app's package name asks the
									// user to confirm the switch; its outcome is not checked here.
									Intent intent = new Intent(
											Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
									intent.putExtra(
											Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
											getApplicationContext()
													.getPackageName());
									startActivity(intent);
								}
							});

					alert.setNegativeButton(
							getResources().getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alert.show();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a reply to the picker started with request code 123 and confirmed with OK is
		// handled.
		if (resultCode == RESULT_OK && requestCode == 123) {
			Uri ringtoneURI = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null URI leaves the saved "myringtone" value unchanged.
			if (ringtoneURI != null) {
				try {
					RingtoneManager.getRingtone(this, ringtoneURI).toString();
				} catch (Exception e) {

				}
				SharedPreferences.Editor mEdit = mSharedPreferences.edit();
				mEdit.putString("myringtone", ringtoneURI.toString());
				mEdit.commit();
			}
		}

	}

	/**
	 * Built when the activity object is constructed, but it only runs after onCreate has set
	 * mSharedPreferences and attached it to the switches.
	 */
	private Switch.OnCheckedChangeListener mChangeListener = new Switch.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(
				Switch v,
				boolean isChecked) {

			try {
				SharedPreferences.Editor mEdit = mSharedPreferences.edit();
				// Compares the event's switch to each view by identity; since each switch has its
				// own ID, one key is written per event. For example, turning chk_twelhour on
				// stores true under "timeformate".
				if (v == findViewById(R.id.chk_calonoff)) {
					mEdit.putBoolean("calsync", isChecked);
				}

				if (v == findViewById(R.id.chk_appendtime)) {
					mEdit.putBoolean("append_sms", isChecked);
				}

				if (v == findViewById(R.id.chk_notionoff)) {
					mEdit.putBoolean("notification", isChecked);
				}
				if (v == findViewById(R.id.chk_sentonoff)) {
					mEdit.putBoolean("key_sent_on_off", isChecked);
				}
				if (v == findViewById(R.id.chk_delonoff)) {
					mEdit.putBoolean("key_delivered_on_off", isChecked);
				}
				if (v == findViewById(R.id.chk_twelhour)) {
					mEdit.putBoolean("timeformate", isChecked);
				}
				if (v == findViewById(R.id.chk_receivedmsg)) {
					mEdit.putBoolean("receivedmsg", isChecked);
				}
				// commit writes to disk before returning, so the value is stored even if the
				// activity closes right after.
				mEdit.commit();

			} catch (Exception ce) {
				ce.printStackTrace();
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
