/*
 * Drives auto-forward end to end in Robolectric. Profiles are typed into AddForwardProfile through
 * the real screens and contact picker. SMS_RECEIVED broadcasts carrying hand-built PDUs then run
 * through the receivers and the services they start, while SentSms records each outgoing text.
 * Several helpers are static so that AutoReplyTest can reuse them. The list field is set by
 * forwardList or openAddScreen and must be set before turnOn or any list assertion uses it.
 */
package com.weldenia.autosmspro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.database.AutoSMSAdapter;
import com.rey.material.widget.Switch;
import com.weldenia.data.ForwardDetail;
import com.weldenia.data.ReplyDetail;
import com.weldenia.service.AutoForwardService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Forward profiles made in AddForwardProfile from Home's forward list, and the
 * forwarding that SMS_RECEIVED and queued_message_forward bring through AutoForwardService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SentSms.class)
public class AutoForwardTest {
    /**
     * Ann, Bob and Cy are stored as phone contacts in setUp so that the picker lists them; Eve is
     * never stored, which makes her a sender no profile covers.
     */
    static final String ANN = "+919876543210", BOB = "+919812345678", CY = "+919822334455", EVE = "+919900112233";
    Application app;
    DeviceStore store;
    /**
     * The forward list screen opened last; saveProfile leaves it open so that tests can read its
     * rows after the form closes.
     */
    AutoForwardList list;

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread, so the database loads and saves a screen
        // starts are finished when the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SentSms.sent.clear(); // Robolectric runs no @Resetter of a test's own shadow
        app = RuntimeEnvironment.getApplication();
        store = DeviceStore.install();
        store.addPhone(1, "Ann", ANN, 2);
        store.addPhone(2, "Bob", BOB, 2);
        store.addPhone(3, "Cy", CY, 2);
    }

    @Test
    public void profileWithKeywordAndTwoRecipientsIsListedAndStored() {
        saveProfile();

        // The list opened inside saveProfile must show the new profile without being built again.
        ListView profiles = (ListView) list.findViewById(R.id.lst_profiles);
        assertEquals(1, profiles.getAdapter().getCount());
        assertEquals("Office", ((TextView) profiles.getChildAt(0).findViewById(R.id.text_profilename)).getText().toString());
        Cursor c = new AutoSMSAdapter(app).open().getAllAutoForwardProfile();
        assertTrue(c.moveToFirst());
        assertEquals("urgent", c.getString(c.getColumnIndex("keyword")));
        assertEquals(ANN, c.getString(c.getColumnIndex("in_recipients")));
        assertEquals("Ann", c.getString(c.getColumnIndex("in_recipientsdetail")));
        // Recipients are stored comma-joined in no fixed order, so they are split and sorted
        // before the comparison.
        List<String> to = new ArrayList<>(List.of(c.getString(c.getColumnIndex("recipients")).split(",")));
        Collections.sort(to);
        assertEquals(List.of(BOB, CY), to);
        // is_save is 1 because the form's save switch starts on and saveProfile leaves it that
        // way.
        assertEquals(1, c.getInt(c.getColumnIndex("is_save")));
        c.close();
    }

    @Test
    public void editedProfileKeepsItsContactsAndUpdatesItsRow() {
        saveProfile();
        ((ListView) list.findViewById(R.id.lst_profiles)).getChildAt(0).performClick();
        // Tapping the row started the edit screen, and building it from that intent makes it load
        // the stored profile.
        AddForwardProfile edit = Robolectric.buildActivity(AddForwardProfile.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("urgent", ((EditText) edit.findViewById(R.id.edit_keyword)).getText().toString());
        // The incoming button carries the count of stored senders, 1 for Ann, which shows the edit
        // form reloaded them.
        assertEquals(edit.getString(R.string.forward_btn_viewincoming).toUpperCase() + " (1)",
                ((TextView) edit.findViewById(R.id.btn_viewincoming)).getText().toString());

        ((EditText) edit.findViewById(R.id.edit_keyword)).setText("invoice");
        edit.findViewById(R.id.btn_add).performClick();
        idle();
        Cursor c = new AutoSMSAdapter(app).open().getAllAutoForwardProfile();
        // Still one row: saving from the edit screen updates the profile rather than inserting a
        // copy, and it keeps the sender and both recipients.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("invoice", c.getString(c.getColumnIndex("keyword")));
        assertEquals(ANN, c.getString(c.getColumnIndex("in_recipients")));
        assertEquals(2, c.getString(c.getColumnIndex("recipients")).split(",").length);
        c.close();
    }

    @Test
    public void profileWithoutNameSenderOrRecipientIsRefused() {
        AddForwardProfile add = openAddScreen();
        EditText name = (EditText) add.findViewById(R.id.edit_profilename);
        // With nothing filled in, the name check comes first and shows as an error on the field,
        // not as a toast.
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(add.getString(R.string.alert_cantnull), name.getError());

        name.setText("Office");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(add.getString(R.string.forward_alert_addincoming), ShadowToast.getTextOfLatestToast());

        pick(add, R.id.btn_incomingcontact, "Ann");
        add.findViewById(R.id.btn_add).performClick();
        // Once a sender is given, the missing forward recipient is the last check.
        assertEquals(add.getString(R.string.forward_alert_addforward), ShadowToast.getTextOfLatestToast());

        // Each refused save leaves the form open and writes no profile row.
        assertFalse(add.isFinishing());
        Cursor c = new AutoSMSAdapter(app).open().getAllAutoForwardProfile();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void forwardRecipientsPickerCountsTheForwardList() {
        AddForwardProfile add = openAddScreen();
        pick(add, R.id.btn_incomingcontact, "Ann");
        add.findViewById(R.id.btn_forwardcontact).performClick();
        ContactsFragmentActivity picker = Robolectric.buildActivity(ContactsFragmentActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        ((ViewPager) picker.findViewById(R.id.main_vp)).setCurrentItem(2); // numbers typed in
        idle();
        // The picker was opened from the forward button after Ann was picked as the sender, so a
        // count of 0 shows that it counts only forward recipients.
        assertEquals(add.getString(R.string.btn_view_receipt) + " (0)",
                ((TextView) picker.findViewById(R.id.btn_viewreceip)).getText().toString());
    }

    @Test
    public void smsWithKeywordFromCoveredSenderIsForwardedToBoth() {
        saveProfile();
        turnOn();
        // Notification 144 appears as soon as the profile is switched on, before any SMS arrives.
        assertNotNull(shadowOf(notifications()).getNotification(144));

        // The body starts with URGENT in capitals, so the keyword urgent has to match regardless
        // of case.
        receive(ANN, "URGENT: call the office", 1709634030000L);

        // There is one send per forward recipient; the order of Bob and Cy is not fixed, hence the
        // sort.
        assertEquals(2, SentSms.sent.size());
        List<String> to = new ArrayList<>(List.of(SentSms.sent.get(0)[0], SentSms.sent.get(1)[0]));
        Collections.sort(to);
        assertEquals(List.of(BOB, CY), to);
        assertEquals("URGENT: call the office", SentSms.sent.get(0)[1]);
        // Status 0 in the forward table marks the queued message as handled.
        assertEquals(0, queueStatus("URGENT: call the office"));
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
        // Type 2 rows in the sms table are sent messages; one is saved for each recipient because
        // the profile keeps save on.
        Cursor c = store.rawQuery("SELECT count(*) FROM sms WHERE type = 2 AND body = 'URGENT: call the office'");
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
    }

    @Test
    public void smsWithoutKeywordOrFromOtherSenderIsNotForwarded() {
        saveProfile();
        turnOn();

        receive(ANN, "See you at lunch", 1709634030000L);
        // Eve's message has the keyword, but she is not the profile's sender, so nothing goes out
        // for her message either.
        receive(EVE, "urgent: reply now", 1709634090000L);

        assertEquals(0, SentSms.sent.size());
        // queueStatus asserts that a row exists, so both messages were still recorded in the
        // forward table and marked done.
        assertEquals(0, queueStatus("See you at lunch"));
        assertEquals(0, queueStatus("urgent: reply now"));
    }

    @Test
    public void queuedMessagesAreForwardedOneAfterTheOther() {
        saveProfile();
        turnOn();
        // While the service runs, MessageReceiver only queues what arrives.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // A RunningServiceInfo naming AutoForwardService makes the ActivityManager report the
        // service as running.
        running.service = new ComponentName(app, AutoForwardService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(List.of(running));
        receive(ANN, "urgent one", 1709634030000L);
        receive(ANN, "urgent two", 1709634090000L);
        // Nothing is sent while the service counts as running, so both messages wait in the queue.
        assertEquals(0, SentSms.sent.size());

        // The running service ends with queued_message_forward.
        shadowOf(am).setServices(List.of());
        // The service list was emptied first so the receiver no longer sees a running service;
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("queued_message_forward").setPackage(app.getPackageName()));
        idle();
        // runServices runs the service the broadcast started, plus any service that one starts in
        // turn.
        AutoReplyTest.runServices();

        assertEquals(4, SentSms.sent.size());
        // Each queued message goes to both recipients before the next one is handled, in the order
        // the messages arrived.
        assertArrayEquals(new String[]{"urgent one", "urgent one", "urgent two", "urgent two"},
                SentSms.sent.stream().map(s -> s[1]).toArray());
        assertEquals(0, queueStatus("urgent one"));
        assertEquals(0, queueStatus("urgent two"));
    }

    /** MainActivity's auto-forward page: its ON switch, with a reply profile also on. */
    @Test
    public void turningForwardPageProfileOffClearsItsNotificationWhileAReplyProfileIsOn() {
        saveProfile();
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        ReplyDetail reply = new ReplyDetail();
        reply.pname = "Busy";
        db.insertReplyProfile(reply);
        // The reply profile is turned on in the database only, so the forward page's switch is the
        // only one the test taps.
        db.turnOnProfile(1);
        db.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_vp)).setCurrentItem(6);
        idle();
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.cards_profiles);
        // Measuring and laying out the RecyclerView makes it create its card views; without this
        // step getChildAt(0) would be null.
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 800);
        Switch on = (Switch) cards.getChildAt(0).findViewById(R.id.chk_turnon);
        on.toggle();
        idle();
        // Notification 1000 belongs to forward profile 1, matching 2000 for profile 2 in the
        // two-profile test below.
        assertNotNull(shadowOf(notifications()).getNotification(1000));

        on.toggle();
        idle();
        assertEquals(null, shadowOf(notifications()).getNotification(1000));
    }

    /** A profile switched on in the list still shows on once its row is bound again. */
    @Test
    public void switchedOnProfileStaysOnWhenItsRowIsBoundAgain() {
        storeProfiles(12);
        ListView rows = forwardList();
        ((ToggleButton) rows.getChildAt(0).findViewById(R.id.chk_turnon)).performClick();
        idle();
        // Scrolling to the end and back turns row 0 into a reused view, which must still show P1
        // with the switch tapped above still on.
        AutoReplyTest.recycle(rows, 0);
        assertEquals("P1", ((TextView) rows.getChildAt(0).findViewById(R.id.text_profilename)).getText().toString());
        assertTrue(((ToggleButton) rows.getChildAt(0).findViewById(R.id.chk_turnon)).isChecked());
    }

    /** Deleting the only profile leaves no stale row in the list. */
    @Test
    public void deletingTheLastProfileLeavesNoRow() {
        storeProfiles(1);
        assertDeletingTheOnlyRowEmptiesTheList(forwardList(), list);
    }

    /** The forward page's recycled cards show their own state and switch no other profile. */
    @Test
    public void recycledCardsShowTheirOwnStateAndChangeNoProfile() {
        // Profiles 1 to 6 are on and 7 to 12 are off.
        storeProfiles(12, 1, 2, 3, 4, 5, 6);
        RecyclerView cards = cards(mainAt(6), AutoForwardFragment.class);
        // Thirty scrolls of 100 pixels move the cards far enough that views bound to early
        // profiles get rebound to later ones.
        for (int i = 0; i < 30; i++) cards.scrollBy(0, 100);
        // getActiveForwardProfile must still return only profiles 1 to 6, which shows that
        // rebinding switched nothing in the database.
        assertOnlyTheFirstSixOn(new AutoSMSAdapter(app).open().getActiveForwardProfile(), cards);
    }

    /** Turning one of two profiles off on the forward page clears its own notification. */
    @Test
    public void turningOneOfTwoForwardPageProfilesOffClearsItsNotification() {
        storeProfiles(2);
        MainActivity main = mainAt(6);
        // Toggles card 0 on, then card 1 on, then card 0 off again, which leaves only profile 2
        // on.
        for (int i : new int[]{0, 1, 0}) {
            ((Switch) cards(main, AutoForwardFragment.class).getChildAt(i).findViewById(R.id.chk_turnon)).toggle();
            idle();
        }
        assertEquals(null, shadowOf(notifications()).getNotification(1000));
        assertNotNull(shadowOf(notifications()).getNotification(2000));
    }

    // ---------------------------------------------------------------- helpers

    static void idle() {
        // Runs everything posted to the main looper, such as click work and broadcasts, before the
        // caller checks any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The forward queue row's status: 1 queued, 0 done. */
    int queueStatus(String msg) {
        // Reads autosms.db directly by message body; assertTrue fails the test when the message
        // was never recorded, and only the first matching row is read.
        Cursor c = app.openOrCreateDatabase("autosms.db", 0, null).rawQuery("SELECT rstatus FROM forward WHERE msg = ?", new String[]{msg});
        assertTrue(c.moveToFirst());
        int status = c.getInt(0);
        c.close();
        return status;
    }

    /**
     * Of the stored profiles P1..P12, the database has only P1..P6 on, and each row or card shown
     * has its switch as its own profile's state.
     */
    static void assertOnlyTheFirstSixOn(Cursor active, ViewGroup rows) {
        assertEquals(6, active.getCount());
        while (active.moveToNext()) assertTrue(active.getInt(active.getColumnIndex("log_id")) <= 6);
        active.close();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each row's profile id is read back from its name: P7 gives 7, so its switch must be
            // off, and P3 gives 3, so it must be on.
            int id = Integer.parseInt(((TextView) row.findViewById(R.id.text_profilename)).getText().toString().substring(1));
            // The failure message names the profile, so a failure shows which row was wrong.
            assertEquals("P" + id, id <= 6, ((Checkable) row.findViewById(R.id.chk_turnon)).isChecked());
        }
    }

    /** Deletes the list's only row; no row stays and the empty view shows. */
    static void assertDeletingTheOnlyRowEmptiesTheList(ListView rows, Activity list) {
        // The row's delete icon removes the profile; after idle, the list must hold neither a
        // child view nor an adapter item.
        rows.getChildAt(0).findViewById(R.id.img_delete).performClick();
        idle();
        assertEquals(0, rows.getChildCount());
        assertEquals(0, rows.getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emplty_view).getVisibility());
    }

    /** MainActivity showing the given page. */
    static MainActivity mainAt(int page) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_vp)).setCurrentItem(page);
        // idle lets the pager attach the chosen page's fragment before its views are looked up.
        idle();
        return main;
    }

    /** The profile cards of the page of the given fragment class, laid out. */
    static RecyclerView cards(MainActivity main, Class<? extends Fragment> page) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                RecyclerView cards = (RecyclerView) f.getView().findViewById(R.id.cards_profiles);
                // measure(0, 0) passes unspecified specs, and layout then sizes the list to 480 by
                // 800 so it creates as many cards as fit.
                cards.measure(0, 0);
                cards.layout(0, 0, 480, 800);
                return cards;
            }
        }
        // If no attached fragment of that class exists, for example a page the pager has not
        // created yet, the test fails.
        throw new AssertionError(page);
    }

    /** Stores forward profiles P1..Pn (log ids 1..n) and turns on those listed. */
    void storeProfiles(int n, int... on) {
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        // Log ids run 1..n only because each test starts with a fresh, empty profile table.
        for (int i = 1; i <= n; i++) {
            ForwardDetail f = new ForwardDetail();
            f.pname = "P" + i;
            db.insertForwardProfile(f);
        }
        // The listed ids are turned on only after all the inserts, so each id refers to a row that
        // already exists.
        for (int id : on) db.turnOnForwardProfile(id);
        db.close();
    }

    /** Home's forward button: the list of forward profiles. */
    ListView forwardList() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btn_forward).performClick();
        // The list is built from the intent that Home's button started, and it is kept in the list
        // field for later helpers.
        list = Robolectric.buildActivity(AutoForwardList.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        return (ListView) list.findViewById(R.id.lst_profiles);
    }

    /** Home's forward button, then the list's add button. */
    AddForwardProfile openAddScreen() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btn_forward).performClick();
        list = Robolectric.buildActivity(AutoForwardList.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        list.findViewById(R.id.btn_addprofile).performClick();
        // The form is built from the list's started intent, then idled so its AsyncTask loads
        // finish.
        AddForwardProfile add = Robolectric.buildActivity(AddForwardProfile.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        return add;
    }

    /** Opens the contact picker with the given button and picks the named contacts. */
    void pick(AddForwardProfile add, int button, String... names) {
        add.findViewById(button).performClick();
        ActivityController<ContactsFragmentActivity> picker =
                Robolectric.buildActivity(ContactsFragmentActivity.class, shadowOf(add).getNextStartedActivity()).setup();
        idle();
        ListView contacts = (ListView) picker.get().findViewById(R.id.contact_list);
        // Only rows the picker's list has laid out are searched, which is enough for the few
        // contacts setUp stores.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            String shown = ((TextView) contacts.getChildAt(i).findViewById(R.id.tvname)).getText().toString();
            if (List.of(names).contains(shown)) {
                contacts.getChildAt(i).findViewById(R.id.contact_select).performClick();
            }
        }
        picker.get().findViewById(R.id.btn_add).performClick();
        idle();
        assertTrue(picker.get().isFinishing());
        // The picker goes through pause, stop and destroy as Android takes it after finish, so the
        // picks show on the form before it is read.
        picker.pause().stop().destroy();
        idle();
    }

    /**
     * Types profile "Office" with keyword "urgent", for 2 hours after it is turned on, from Ann
     * to Bob and Cy (picked in the contact picker); save and notify stay on as the form has them.
     */
    void saveProfile() {
        AddForwardProfile add = openAddScreen();
        ((EditText) add.findViewById(R.id.edit_profilename)).setText("Office");
        ((EditText) add.findViewById(R.id.edit_keyword)).setText("urgent");
        pick(add, R.id.btn_incomingcontact, "Ann");
        pick(add, R.id.btn_forwardcontact, "Bob", "Cy");
        // The forward button now shows 2, one for Bob and one for Cy.
        assertEquals(add.getString(R.string.btn_view_receipt).toUpperCase() + " (2)",
                ((TextView) add.findViewById(R.id.btn_viewforward)).getText().toString());
        ((EditText) add.findViewById(R.id.edit_hour)).setText("2");
        // Saving must close the form; if isFinishing were false here, one of the checks would have
        // refused the save.
        add.findViewById(R.id.btn_add).performClick();
        idle();
        assertTrue(add.isFinishing());
    }

    /** Taps the ON/OFF switch of the first profile in the list. */
    void turnOn() {
        ((ListView) list.findViewById(R.id.lst_profiles)).getChildAt(0).findViewById(R.id.chk_turnon).performClick();
        idle();
    }

    /** The radio's SMS_RECEIVED broadcast, then the services it starts, as the system runs them. */
    void receive(String from, String body, long time) {
        // The pdus extra carries one PDU from AutoReplyTest.pdu, the form the SMS receiver
        // decodes.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{AutoReplyTest.pdu(from, body, time)}));
        idle();
        // Robolectric only records started services and does not run them, so runServices runs
        // them here.
        AutoReplyTest.runServices();
    }
}
