/*
 * Robolectric tests of FunctionsUtil's shared rules: how a date and time render under each stored
 * date format and the 12-hour switch, the label and spinner type for each repeat code, and contact
 * name and id lookup by phone number. The date tests read and write the app's default
 * SharedPreferences. Setting changes the same keys, so the first test checks that a choice made on
 * that screen reaches SMSLogDetail.
 */
package com.weldenia.autosmspro.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;
import com.weldenia.autosmspro.DeviceStore;
import com.weldenia.autosmspro.R;
import com.weldenia.autosmspro.SMSLogDetail;
import com.weldenia.autosmspro.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The shared rules of FunctionsUtil the screens and services rest on. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** 7 March 2015, 14:05 local time. */
    private final long time = new GregorianCalendar(2015, Calendar.MARCH, 7, 14, 5).getTimeInMillis();

    @Test
    public void dateFormatChosenInSettingShowsOnTheLogDetailScreen() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Runs what setup posted to the main looper, so the spinner and switch are ready before
        // they are touched.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner formats = setting.findViewById(R.id.spin_timeformate);
        // Position 0 is day/month/year, the first entry in the next test's table.
        formats.performItemClick(null, 0, 0);
        ((Switch) setting.findViewById(R.id.chk_twelhour)).setChecked(false);

        // The screen gets the schedule time as a decimal string of milliseconds, not as a long
        // extra.
        SMSLogDetail detail = Robolectric.buildActivity(SMSLogDetail.class,
                new Intent(app, SMSLogDetail.class).putExtra("scheduletime", "" + time)).setup().get();
        assertEquals("07/03/2015 14:05", ((TextView) detail.findViewById(R.id.tvtime)).getText().toString());
    }

    @Test
    public void datesFollowEachDateFormatAndTheTwelveHourSetting() {
        // First start stores the defaults: format 4, 12-hour time.
        assertEquals("07 Mar 2015 02:05 PM", FunctionsUtil.convertMillSecondsToDate(app, time));
        // One expected date per format index, in the order of R.array.timeformate; index 4 matches
        // the default checked just above.
        String[] dates = {"07/03/2015", "03/07/2015", "2015/03/07", "07-03-2015", "07 Mar 2015", "Mar 07, 2015", "2015-03-07"};
        // Fails when a format is added to or removed from the resource array without updating this
        // table.
        assertEquals(app.getResources().getStringArray(R.array.timeformate).length, dates.length);
        for (int i = 0; i < dates.length; i++) {
            // commit() writes at once, so the call on the next line reads the new index.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("dateformate", i).commit();
            assertEquals(dates[i], FunctionsUtil.convertMillSecondsToOnlyDate(app, time));
        }
        assertEquals("02:05 PM", FunctionsUtil.convertMillSecondsToOnlyTime(app, time));
        // Despite its name, this key holds the 12-hour switch; false gives 24-hour time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("timeformate", false).commit();
        assertEquals("14:05", FunctionsUtil.convertMillSecondsToOnlyTime(app, time));
        // The loop left format 6, so the full date is year-month-day followed by 24-hour time.
        assertEquals("2015-03-07 14:05", FunctionsUtil.convertMillSecondsToDate(app, time));

        // Format 0 contains slashes, so this checks that the upload stamp has no slash, colon or
        // space even then.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("dateformate", 0).commit();
        String stamp = FunctionsUtil.convertMillSecondsToDateForXMLUpload(app, time);
        assertFalse(stamp, stamp.contains("/") || stamp.contains(":") || stamp.contains(" "));
    }

    @Test
    public void repeatLabelsAndSpinnerTypesForEachKindOfCode() {
        // Each row is {repeat code, weekday list, expected label, expected spinner type}. Positive
        // codes are minutes (14400 = 10 × 1440, so 10 days), and 99999 with "2,6" names Monday and
        // Friday. Negative codes give months, a year, month end or a seconds interval. The type is
        // 1 for the 90-minute and 10-day intervals, 2 for the weekday list and 0 otherwise.
        Object[][] cases = {
                {0, "-", "Once", 0},
                {60, "-", "Every hour", 0},
                {90, "-", "Every 90 minute", 1},
                {14400, "-", "Every 10 days", 1},
                {99999, "2,6", "Every Monday,Friday", 2},
                {-1, "-", "Every month", 0},
                {-3, "-", "Every 3 months", 0},
                {-6, "-", "Every 6 months", 0},
                {-9, "-", "Every 9 months", 0},
                {-11, "-", "Every year", 0},
                {-31, "-", "Every month end", 0},
                {-15, "-", "Every 15 seconds", 0},
                {-20, "-", "Every 20 seconds", 0},
                {-30, "-", "Every 30 seconds", 0},
                {-45, "-", "Every 45 seconds", 0},
        };
        for (Object[] c : cases) {
            assertEquals(c[2], FunctionsUtil.setRepeatText((Integer) c[0], (String) c[1], app));
            assertEquals("type of " + c[0], c[3], FunctionsUtil.setRepeatType((Integer) c[0], (String) c[1], app));
        }
    }

    @Test
    public void contactLookUpsByNumber() {
        DeviceStore store = DeviceStore.install();
        // Stored with a dash and looked up without one, so matching must see past the dash; 7 is
        // the id getContactId should return.
        store.addPhone(7, "Anna Bell", "555-1234", 2);

        assertEquals("Anna Bell", FunctionsUtil.getContactDisplayNameByNumber("5551234", app));
        assertEquals("Anna Bell", FunctionsUtil.getDisplayNameByNumberForReply("5551234", app));
        assertEquals(7, FunctionsUtil.getContactId(app, "5551234"));

        // For an unknown number the three look-ups differ: the number itself, an empty string, and
        // id 0.
        assertEquals("5559999", FunctionsUtil.getContactDisplayNameByNumber("5559999", app));
        assertEquals("", FunctionsUtil.getDisplayNameByNumberForReply("5559999", app));
        assertEquals(0, FunctionsUtil.getContactId(app, "5559999"));
    }
}
