package com.weldenia.autosmspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Test steps shared by the scheduled-SMS tests: screens started as the app starts them, clicks, the app database. */
public class ScheduleSteps {
    public static final String ALARM = "com.weldenia.reciever.SMSReciever.ACTION_ALARM";
    private static final Map<Activity, ActivityController<?>> started = new HashMap<>();

    /**
     * The phone as the tests find it: it can send SMS, and its contacts are Ann Lee and Bob Ray
     * (mobile numbers), both in the group Friends. AsyncTasks run at once; no SMS sent yet.
     */
    public static DeviceStore device() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SentSms.sent.clear();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setIsSmsCapable(true);
        shadowOf(phone).setDeviceSmsCapable(true);
        DeviceStore store = DeviceStore.install();
        store.addPhone(1, "Ann Lee", "5551111", 2);
        store.addPhone(2, "Bob Ray", "5552222", 2);
        store.addGroup(7, "Friends", 1, 2);
        return store;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home's new-SMS button. */
    public static ComposeSingleSMS compose() {
        started.clear();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        click(home, R.id.btn_new);
        return next(home, ComposeSingleSMS.class);
    }

    /** Starts the activity that {@code from} asked for, which must be {@code cls}. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    public static void destroy(Activity a) {
        started.get(a).pause().stop().destroy();
        idle();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    public static View row(android.widget.AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static void clickItem(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    /** Waits for a list's filter, which runs on its own thread, until the list shows {@code rows} rows. */
    public static void filtered(ListView list, int rows) throws InterruptedException {
        for (int i = 0; i < 300 && list.getAdapter().getCount() != rows; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }

    /** Presses a button of the alert dialog on top. */
    public static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    public static Calendar daysAheadAt(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    /** Picks a date and a time through the screen's two picker buttons. */
    public static void pickDateTime(Activity a, Calendar when) {
        click(a, R.id.btn_selectdate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(a, R.id.btn_selecttime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens MessageRepeat from the repeat value and picks the preset at {@code position} with that many occurrences. */
    public static void repeat(ComposeSingleSMS compose, int position, String occurrences) {
        click(compose, R.id.tv_valuerepeat);
        MessageRepeat repeat = next(compose, MessageRepeat.class);
        type(repeat, R.id.edit_frequency, occurrences);
        row((android.widget.GridView) repeat.findViewById(R.id.gd_repeat_dynamic), position).findViewById(R.id.tvtitle).performClick();
        idle();
        assertTrue(repeat.isFinishing());
    }

    /** Compose: typed recipients, the message, then "Send now". */
    public static void sendNow(ComposeSingleSMS compose, String message, String... numbers) {
        for (String number : numbers) {
            type(compose, R.id.edit_receipt, number + ",");
        }
        type(compose, R.id.edit_message, message);
        click(compose, R.id.btn_sendnow);
    }

    /** The SMS alarm goes off: SMSReciever starts its sender service, which runs to its end. */
    public static Service fireAlarm() throws Exception {
        Service service = startSender();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // SMSSenderService arms the next alarm and stops on a timer thread, 6 s after the last send
        for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** The SMS alarm goes off: SMSReciever starts its sender service, which is created and started. */
    public static Service startSender() throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                shadowOf(am).fireAlarm(a);
            }
        }
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        @SuppressWarnings("unchecked")
        Class<Service> cls = (Class<Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** First row of a query on the app database, each column as text; null when no row. */
    public static String[] query(String sql, String... args) {
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("autosms.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            return row;
        } finally {
            db.close();
        }
    }

    public static int count(String table) {
        return Integer.parseInt(query("SELECT count(*) FROM " + table)[0]);
    }

    /** Trigger time of the pending SMS alarm, or -1 when none. */
    public static long smsAlarm() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a.getTriggerAtMs();
            }
        }
        return -1;
    }
}
