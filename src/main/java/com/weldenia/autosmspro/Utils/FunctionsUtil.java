package com.weldenia.autosmspro.Utils;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract.PhoneLookup;

import com.weldenia.autosmspro.R;
import com.weldenia.data.SMSDetail;
import com.weldenia.service.AutoForwardService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers: dates in the user's chosen format, repeat labels, contact look-ups and small
 * device checks.
 */
public class FunctionsUtil {

	/**
	 * Date patterns by the index that Setting's date-format spinner (R.array.timeformate) stores
	 * in "dateformate"; the array's labels must stay in this order. Index 4 is the default.
	 */
	private static final String[] DATE_FORMATS = { "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd",
			"dd-MM-yyyy", "dd MMM yyyy", "MMM dd, yyyy", "yyyy-MM-dd" };

	/**
	 * The repeat code that marks a repeat on chosen week days; the days are in repeatDays.
	 */
	private static final int REPEAT_WEEKDAYS = 99999;

	// ---------------------------------------------------------------- dates

	private static String getDatePattern(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return DATE_FORMATS[pref.getInt(Const.PREFKEY_DATEFORMAT, 4)];
	}

	/**
	 * "timeformate" true means 12-hour time, as Setting's chk_twelhour switch stores it.
	 */
	private static String getTimePattern(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (pref.getBoolean(Const.PREFKEY_12TIMEFORMATE, false)) {
			return "hh:mm a";
		}
		return "HH:mm";
	}

	/**
	 * Date and time of millis in the user's date format and 12/24-hour setting.
	 */
	public static String convertMillSecondsToDate(Context context, long millis) {
		return new SimpleDateFormat(getDatePattern(context) + " " + getTimePattern(context))
				.format(new Date(millis));
	}

	public static String convertMillSecondsToOnlyDate(Context context, long millis) {
		return new SimpleDateFormat(getDatePattern(context)).format(new Date(millis));
	}

	public static String convertMillSecondsToOnlyTime(Context context, long millis) {
		return new SimpleDateFormat(getTimePattern(context)).format(new Date(millis));
	}

	/**
	 * A stamp for backup file names, such as 2015-12-31_23-59-59: no '/', ':' or spaces, and
	 * the same whatever the user's settings or language.
	 */
	public static String convertMillSecondsToDateForXMLUpload(Context context, long millis) {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(millis));
	}

	// ---------------------------------------------------------------- repeats

	/**
	 * The label of a repeat code, as the repeat screens build it: 0 is "Once"; a code listed in
	 * R.array.repeatvalue is "Every " and its R.array.repeattext entry; 99999 is "Every " and the
	 * week days of the comma-separated day list (1 Sunday .. 7 Saturday); any other positive
	 * code is minutes, shown as days when it is a whole number of days.
	 */
	public static String setRepeatText(int repeat, String days, Context context) {
		String every = context.getString(R.string.text_every) + " ";
		if (repeat == 0) {
			return context.getString(R.string.text_once);
		}
		if (repeat == REPEAT_WEEKDAYS) {
			String text = "";
			for (String day : days.split(",")) {
				String name = getDayName(day.trim(), context);
				if (name != null) {
					text += name + ",";
				}
			}
			if (text.length() > 0) {
				text = text.substring(0, text.length() - 1);
			}
			return every + text;
		}
		int position = getRepeatPosition(repeat, context);
		if (position >= 0) {
			return every + context.getResources().getStringArray(R.array.repeattext)[position];
		}
		if (repeat % 1440 == 0) {
			return every + (repeat / 1440) + " " + context.getString(R.string.text_days);
		}
		return every + repeat + " minute";
	}

	/**
	 * The repeat-type spinner position of a repeat code: 0 a fixed choice of R.array.repeatvalue
	 * (0 "once" among them), 1 a custom interval in minutes or days, 2 chosen week days.
	 */
	public static int setRepeatType(int repeat, String days, Context context) {
		if (repeat == REPEAT_WEEKDAYS) {
			return 2;
		}
		if (getRepeatPosition(repeat, context) >= 0) {
			return 0;
		}
		return 1;
	}

	private static int getRepeatPosition(int repeat, Context context) {
		String[] values = context.getResources().getStringArray(R.array.repeatvalue);
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(String.valueOf(repeat))) {
				return i;
			}
		}
		return -1;
	}

	private static String getDayName(String day, Context context) {
		if (day.equals("1")) {
			return context.getString(R.string.text_sunday);
		} else if (day.equals("2")) {
			return context.getString(R.string.text_monday);
		} else if (day.equals("3")) {
			return context.getString(R.string.text_tuesday);
		} else if (day.equals("4")) {
			return context.getString(R.string.text_wednesday);
		} else if (day.equals("5")) {
			return context.getString(R.string.text_thrusday);
		} else if (day.equals("6")) {
			return context.getString(R.string.text_friday);
		} else if (day.equals("7")) {
			return context.getString(R.string.text_saturday);
		}
		return null;
	}

	// ---------------------------------------------------------------- contacts

	/**
	 * The display name of the contact with this number, or the number itself when no contact
	 * has it.
	 */
	public static String getContactDisplayNameByNumber(String number, Context context) {
		String name = lookup(number, PhoneLookup.DISPLAY_NAME, context);
		return name == null ? number : name;
	}

	/**
	 * The display name of the contact with this number, or "" when no contact has it; the
	 * auto-reply filter "contacts only" reads "" as an unknown caller.
	 */
	public static String getDisplayNameByNumberForReply(String number, Context context) {
		String name = lookup(number, PhoneLookup.DISPLAY_NAME, context);
		return name == null ? "" : name;
	}

	/**
	 * The contact id of the contact with this number, or 0 when no contact has it.
	 */
	public static int getContactId(Context context, String number) {
		String id = lookup(number, PhoneLookup._ID, context);
		return id == null ? 0 : Integer.parseInt(id);
	}

	/**
	 * One column of the Contacts provider's phone lookup of this number, or null when no contact
	 * has it.
	 */
	private static String lookup(String number, String column, Context context) {
		String value = null;
		try {
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					value = c.getString(0);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	// ---------------------------------------------------------------- device

	/**
	 * True when a data connection is up.
	 */
	public static boolean CheckNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The name of the best enabled location provider ("gps", "network", ...), or "no" when none
	 * is enabled.
	 */
	public static String getProvider(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String provider = lm.getBestProvider(new Criteria(), true);
		if (provider == null) {
			return "no";
		}
		return provider;
	}

	/**
	 * True when AutoForwardService is running.
	 */
	public static boolean isForwardServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (AutoForwardService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when external storage is mounted and writable.
	 */
	public static boolean checkStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Adds an event at time to the first calendar on the device; nothing happens when there is
	 * no calendar.
	 */
	public static void addICSCalender(Context context, long time, String title, String description) {
		try {
			Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
					new String[] { CalendarContract.Calendars._ID }, null, null, null);
			if (c == null) {
				return;
			}
			long calendarId = -1;
			if (c.moveToFirst()) {
				calendarId = c.getLong(0);
			}
			c.close();
			if (calendarId == -1) {
				return;
			}
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			values.put(CalendarContract.Events.TITLE, title);
			values.put(CalendarContract.Events.DESCRIPTION, description);
			values.put(CalendarContract.Events.DTSTART, time);
			values.put(CalendarContract.Events.DTEND, time);
			values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 1 when no message with this date and body is in the SMS store yet (it can be restored),
	 * 0 when it is already there.
	 */
	public static int checkisRestoreMessageExists(SMSDetail sms, Context context) {
		int result = 1;
		Cursor c = context.getContentResolver().query(Uri.parse("content://sms"),
				new String[] { "_id" }, "date = ? AND body = ?",
				new String[] { String.valueOf(sms.date), sms.messge }, null);
		if (c != null) {
			if (c.getCount() > 0) {
				result = 0;
			}
			c.close();
		}
		return result;
	}

	// ---------------------------------------------------------------- text

	/**
	 * True when the text has a letter, as an alphanumeric sender name does.
	 */
	public static boolean containsLetter(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.isLetter(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes from a name the characters that separate recipient fields in stored lists: '#',
	 * ',' and ';'.
	 */
	public static String removeAllFromName(String name) {
		return name.replaceAll("[#,;]", "");
	}

	/**
	 * Removes from a number the separators ('#', ',', ';') and the formatting characters
	 * (spaces, '-', '(', ')').
	 */
	public static String removeAllFromNumber(String number) {
		return number.replaceAll("[#,;\\s\\-()]", "");
	}

	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- graphics

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Density-independent pixels to pixels for this device.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}
}
