/*
 * Process-wide wrapper over the app's default SharedPreferences, giving typed getters and setters
 * for a license value, a dialog flag, a last-check timestamp, a default SMS app value and a theme
 * number. getInstance creates the one instance on its first call and returns it afterwards. Every
 * setter writes with commit, so the value is stored before the setter returns.
 */
package com.weldenia.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceSetting {
	SharedPreferences pref;
	private String PREF_IS_LIECENSED = "pref_liecenced";
	private String PREF_IS_SHOWCANCELSUB_DIALOG = "pref_isshow_dialog";
	private String PREF_LAST_CHECK_TIME = "pref_lastchecktime";
	private String PREF_DEFAULT_SMS = "default_sms";
	private String PREFKEY_THEME = "theme_name";

	private static PreferenceSetting store;

	private PreferenceSetting(Context context) {
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Only the Context from the first call is used to open the preferences; contexts passed later
	 * are ignored.
	 */
	public static PreferenceSetting getInstance(Context context) {
		if (store == null) {
			store = new PreferenceSetting(context);
		}
		return store;
	}

	/***** Code for Liecensed Application ********/
	public void setLiecensedValue(String isliecensed) {
		pref.edit().putString(PREF_IS_LIECENSED, isliecensed).commit();
	}

	public String getLiecensedValue() {
		// Returns "-" when no license value has been stored yet.
		return pref.getString(PREF_IS_LIECENSED, "-");
	}

	public String getDefaultSMSApp() {
		return pref.getString(PREF_DEFAULT_SMS, "");
	}

	public void setDefaultSMSApp(String value) {
		pref.edit().putString(PREF_DEFAULT_SMS, value).commit();
	}

	public int getTheme() {
		// The theme number is 1 when it was never set.
		return pref.getInt(PREFKEY_THEME, 1);
	}

	public void setTheme(int value) {
		pref.edit().putInt(PREFKEY_THEME, value).commit();
	}

	public boolean isShowDialog() {
		return pref.getBoolean(PREF_IS_SHOWCANCELSUB_DIALOG, false);
	}

	public void setShowDialog(boolean value) {
		pref.edit().putBoolean(PREF_IS_SHOWCANCELSUB_DIALOG, value).commit();
	}

	public long getLastCheckTime() {
		// Returns 0 when never set, so an elapsed-time check against it sees the whole current
		// time as elapsed.
		return pref.getLong(PREF_LAST_CHECK_TIME, 0);
	}

	public void setLastCheckTime(long value) {
		pref.edit().putLong(PREF_LAST_CHECK_TIME, value).commit();
	}

}
