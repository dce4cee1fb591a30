/*
 * End-to-end Robolectric tests of scheduled sending. A message is composed on ComposeSingleSMS
 * through the ScheduleSteps helpers, then the SMS alarm is fired or the boot broadcast is sent.
 * The outcome is read from the SentSms record, the app's singlesms, singlelog and occurrencelog
 * tables, notifications and the armed alarm. The tests cover one-off, day-interval and seconds
 * repeats, boot after missed sends, a recipient whose text can't be built, early stops and the
 * #location# placeholder. SentSms.sent is static, so the tests that loop clear it themselves.
 */
package com.weldenia.reciever;

import static com.weldenia.autosmspro.ScheduleSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;

import com.weldenia.autosmspro.ComposeSingleSMS;
import com.weldenia.autosmspro.DeviceStore;
import com.weldenia.autosmspro.MessageRepeat;
import com.weldenia.autosmspro.R;
import com.weldenia.autosmspro.RealTabs;
import com.weldenia.autosmspro.SentSms;
import com.weldenia.autosmspro.ViewContact;
import com.weldenia.service.SMSSenderService;
import com.weldenia.service.SecondSMSSenderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** The SMS alarm and the boot broadcast, on messages composed from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SentSms.class, RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class})
public class SmsAlarmTest {
    Application app;
    DeviceStore store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tests rely on this store giving Ann Lee at 5551111 as the first contact row.
        store = device();
    }

    @Test
    public void alarmSendsEachRecipientWithNameFilledAndWritesDeliveryLog() throws Exception {
        ComposeSingleSMS compose = compose();
        click(compose, R.id.btn_contact);
        ViewContact contacts = next(compose, ViewContact.class);
        ((CheckBox) row(list(contacts, R.id.contact_list), 0).findViewById(R.id.contact_select)).setChecked(true);
        click(contacts, R.id.btnAdd);
        long before = System.currentTimeMillis();
        // The typed number has no contact, so #name# falls back to the number itself.
        sendNow(compose, "Hi #name#!", "5553333");
        assertEquals(compose.getString(R.string.text_msg_sent), ShadowToast.getTextOfLatestToast());
        long due = Long.parseLong(query("SELECT scheduletime FROM singlesms")[0]);
        // The message is stored about one second ahead of the moment it was sent.
        assertTrue(due >= before + 1000 && due <= System.currentTimeMillis() + 1000);
        // The armed SMS alarm is at exactly the stored time.
        assertEquals(due, smsAlarm());

        fireAlarm();

        // Each recipient gets its own text, with #name# replaced by the contact's name or, for a
        // bare number, by the number.
        assertEquals(new HashSet<>(Arrays.asList("5551111: Hi Ann Lee!", "5553333: Hi 5553333!")), sent());
        // A one-off message is marked inactive once it is sent.
        assertEquals("0", query("SELECT active FROM singlesms")[0]);
        String[] log = query("SELECT message, receipnist FROM singlelog");
        assertEquals("Hi #name#!", log[0]);
        // The log keeps the unfilled template and lists recipients by name where known; their
        // order isn't fixed, so a set is compared.
        assertEquals(new HashSet<>(Arrays.asList("Ann Lee", "5553333")), new HashSet<>(Arrays.asList(log[1].split(","))));
        // A copy holding the unfilled template goes into the store's sms table.
        try (Cursor copy = store.rawQuery("SELECT body FROM sms")) {
            assertTrue(copy.moveToFirst());
            assertEquals("Hi #name#!", copy.getString(0));
        }
        Notification report = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
        // Notification 1337 carries the report; its text starts with the count 1.
        assertEquals("1 " + app.getString(R.string.text_msg_logreported), shadowOf(report).getContentText());
        // -1 means no SMS alarm is armed, as nothing else is due.
        assertEquals(-1, smsAlarm());
    }

    @Test
    public void repeatingMessageIsCountedDownRescheduledAndReArmed() throws Exception {
        ComposeSingleSMS compose = compose();
        click(compose, R.id.tv_valuerepeat);    // every 30 days, 3 times
        MessageRepeat repeat = next(compose, MessageRepeat.class);
        click(repeat, R.id.radio_fix);
        type(repeat, R.id.edit_frequency, "3");
        type(repeat, R.id.edit_repeatdays, "30");
        click(repeat, R.id.btn_setdays);
        assertTrue(repeat.isFinishing());
        sendNow(compose, "Monthly", "5551111");
        String[] sms = query("SELECT scheduletime, repeatno, log_id FROM singlesms");
        // The repeat is stored in minutes: 30 × 1440 = 43200.
        assertEquals("43200", sms[1]);

        fireAlarm();

        assertEquals(new HashSet<>(Arrays.asList("5551111: Monthly")), sent());
        String[] after = query("SELECT scheduletime, active FROM singlesms");
        // The next slot is the old time plus 30 days in ms: 30 × 86,400,000 = 2,592,000,000.
        long next = Long.parseLong(sms[0]) + 30 * 24 * 3600 * 1000L;
        assertEquals(next, Long.parseLong(after[0]));
        assertEquals("1", after[1]);
        // Three runs were asked for and one is done, so two remain.
        assertEquals("2", query("SELECT remainning FROM occurrencelog WHERE log_id = ?", sms[2])[0]);
        assertEquals(1, count("singlelog"));
        // The alarm is re-armed for the new slot.
        assertEquals(next, smsAlarm());
    }

    @Test
    public void secondsRepeatIsSentBySecondSenderAndRescheduled() throws Exception {
        ComposeSingleSMS compose = compose();
        repeat(compose, 1, "2");    // every 15 seconds, twice
        sendNow(compose, "Quick", "5552222");
        long due = Long.parseLong(query("SELECT scheduletime FROM singlesms")[0]);

        Service sender = fireAlarm();

        // A seconds repeat is handled by SecondSMSSenderService, not by SMSSenderService.
        assertTrue(sender instanceof SecondSMSSenderService);
        assertEquals(new HashSet<>(Arrays.asList("5552222: Quick")), sent());
        // Moved on by exactly one 15-second step, and still active.
        assertEquals(due + 15000, Long.parseLong(query("SELECT scheduletime FROM singlesms WHERE active = 1")[0]));
        assertEquals(1, count("singlelog"));
        assertEquals(due + 15000, smsAlarm());
    }

    @Test
    public void bootReArmsAlarmAndMarksMissedOneOffMessage() throws Exception {
        ComposeSingleSMS compose = compose();
        type(compose, R.id.edit_receipt, "5551111,");
        type(compose, R.id.edit_message, "Tomorrow");
        pickDateTime(compose, daysAheadAt(1, 10, 0));
        click(compose, R.id.btn_add);
        long tomorrow = Long.parseLong(query("SELECT scheduletime FROM singlesms")[0]);
        sendNow(compose, "Missed", "5552222");
        // the phone is off when it is due, and its alarms are gone
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager cancels the alarm whose PendingIntent matches this one (same action,
        // request code 0), so nothing stays armed, as after a power-off.
        alarms.cancel(PendingIntent.getBroadcast(app, 0, new Intent(ALARM), PendingIntent.FLAG_IMMUTABLE));
        assertEquals(-1, smsAlarm());
        // Waits past the roughly one-second lead of the "Missed" message, so it is overdue when
        // boot comes.
        Thread.sleep(1500);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // Boot re-arms the alarm for the message still in the future.
        assertEquals(tomorrow, smsAlarm());
        assertEquals("1", query("SELECT active FROM singlesms WHERE message = 'Tomorrow'")[0]);
        // The overdue one-off is not sent: it gets active 2 and a log row with issent 0.
        assertEquals("2", query("SELECT active FROM singlesms WHERE message = 'Missed'")[0]);
        assertEquals("0", query("SELECT issent FROM singlelog WHERE message = 'Missed'")[0]);
        assertTrue(SentSms.sent.isEmpty());
    }

    @Test
    public void bootMovesMissedRepeatToItsNextSlot() throws Exception {
        ComposeSingleSMS compose = compose();
        repeat(compose, 5, "5");    // every hour, 5 times
        type(compose, R.id.edit_receipt, "5551111,");
        type(compose, R.id.edit_message, "Hourly");
        pickDateTime(compose, daysAheadAt(1, 10, 0));
        click(compose, R.id.btn_add);
        // missed by two and a half hours while the phone was off
        long missed = System.currentTimeMillis() - 150 * 60000L;
        // Backdates the stored time by writing to the app's database directly.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("autosms.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE singlesms SET scheduletime = ?", new Object[] {missed});
        db.close();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // Hourly slots after the missed time fall at now−90, now−30 and now+30 minutes. The first
        // future one is missed + 180 minutes, and the expected time adds 30,000 ms more.
        assertEquals(missed + 180 * 60000L + 30000, Long.parseLong(query("SELECT scheduletime FROM singlesms WHERE active = 1")[0]));
    }

    @Test
    public void aRecipientWhoseTextCannotBeMadeIsPassedOver() throws Exception {
        store.addPhone(3, "Jo$h Day", "5553333", 2);    // "$" is a group reference to replaceAll
        for (int seconds = 0; seconds < 2; seconds++) {    // SMSSenderService, then SecondSMSSenderService
            // Cleared on each pass, since the record is static and the first pass leaves Ann Lee's
            // text in it.
            SentSms.sent.clear();
            ComposeSingleSMS compose = compose();
            click(compose, R.id.btn_contact);
            ViewContact contacts = next(compose, ViewContact.class);
            // Rows 0 and 2 are picked, yet only Ann Lee's text is expected below.
            for (int position : new int[] {0, 2}) {
                ((CheckBox) row(list(contacts, R.id.contact_list), position).findViewById(R.id.contact_select)).setChecked(true);
            }
            click(contacts, R.id.btnAdd);
            if (seconds == 1) {
                // The second pass sets a seconds repeat, so SecondSMSSenderService does the
                // sending.
                repeat(compose, 1, "1");
            }
            sendNow(compose, "Hi #name#!");

            fireAlarm();

            assertEquals(new HashSet<>(Arrays.asList("5551111: Hi Ann Lee!")), sent());
        }
    }

    @Test
    public void sendersStoppedEarlyReleaseTheirWakeLock() {
        for (Class<? extends Service> sender : Arrays.asList(SMSSenderService.class, SecondSMSSenderService.class)) {
            // Started and destroyed straight away with nothing scheduled; the latest wake lock
            // must not be held afterwards.
            Robolectric.buildService(sender, new Intent(app, sender)).create().startCommand(0, 1).destroy();
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test
    public void aFixWithNoAddressFillsTheLocationWithItsCoordinates() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int seconds = 0; seconds < 2; seconds++) {    // SMSSenderService, then SecondSMSSenderService
            ComposeSingleSMS compose = compose();
            if (seconds == 1) {
                repeat(compose, 1, "1");
            }
            sendNow(compose, "I am at #location#", "5551111");
            startSender();
            // The sender waits for a fix through exactly one location listener.
            assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(1.5);
            here.setLongitude(2.5);
            here.setAccuracy(5);
            shadowOf(lm).simulateLocation(here);    // the geocoder finds no address for it
            idle();

            // The listener is removed once a fix arrives.
            assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
            // the service sends once its 20 seconds for a fix are up
            SentSms.sent.clear();
            // Polls for up to 500 × 50 ms = 25 s, longer than the 20-second fix window.
            for (int i = 0; i < 500 && SentSms.sent.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // With no address found, the placeholder becomes the coordinates in exactly this
            // spacing.
            assertEquals(new HashSet<>(Arrays.asList("5551111: I am at Latitude: 1.5 Longitude:2.5")), sent());
        }
    }

    // Renders each recorded send as "number: text" in a set, so the checks ignore order and a
    // repeat of the same pair counts once.
    static HashSet<String> sent() {
        HashSet<String> texts = new HashSet<>();
        for (String[] sms : SentSms.sent) {
            texts.add(sms[0] + ": " + sms[1]);
        }
        return texts;
    }
}
