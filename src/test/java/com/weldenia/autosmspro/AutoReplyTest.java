/*
 * Exercises auto-reply profiles through the real screens. AddReplyProfile is filled in and its
 * specific contacts are chosen in the contact picker. SMS_RECEIVED and PHONE_STATE broadcasts are
 * then sent and each started service is run, while SentSms records the texts that go out. Send
 * results are replayed by firing the SmsManager sent PendingIntent with RESULT_OK, the step after
 * which the app saves the reply. The static helpers idle, recycle, runServices, lastReport and pdu
 * are shared with AutoForwardTest.
 */
package com.weldenia.autosmspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.database.AutoSMSAdapter;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;
import com.weldenia.data.ReplyDetail;
import com.weldenia.service.SMSCallReplyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reply profiles made in AddReplyProfile from Home's auto-reply list, the replies that
 * SMS_RECEIVED and a missed call (PHONE_STATE) bring, and the incoming-SMS popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SentSms.class)
public class AutoReplyTest {
    /**
     * Ann and Bob are stored as contacts in setUp; Eve never is, so she is outside every
     * specific-contacts profile.
     */
    static final String ANN = "+919876543210", BOB = "+919812345678", EVE = "+919900112233";
    /**
     * Every PDU built in this class carries this send time.
     */
    static final long SENT_AT = 1709634030000L;
    Application app;
    DeviceStore store;
    AutoReplyList list;
    /**
     * The reply text that saveProfile types; longReplyIsSentInParts replaces it before saving.
     */
    String reply = "In a meeting";

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SentSms.sent.clear(); // Robolectric runs no @Resetter of a test's own shadow
        app = RuntimeEnvironment.getApplication();
        store = DeviceStore.install();
        store.addPhone(1, "Ann", ANN, 2);
        store.addPhone(2, "Bob", BOB, 2);
    }

    @Test
    public void profileWithTwoSpecificContactsIsListedAndStored() {
        saveProfile(true, false);

        ListView profiles = (ListView) list.findViewById(R.id.lst_profiles);
        assertEquals(1, profiles.getAdapter().getCount());
        assertEquals("Busy", ((TextView) profiles.getChildAt(0).findViewById(R.id.text_profilename)).getText().toString());
        Cursor c = new AutoSMSAdapter(app).open().getAllAutoReplyProfile();
        assertTrue(c.moveToFirst());
        assertEquals("In a meeting", c.getString(c.getColumnIndex("msg")));
        // Spinner position 2, chosen in saveProfile, is stored as filter_type 3, the same value
        // profileSavedWithNoRecipientsOpensForEditing writes for specific contacts.
        assertEquals(3, c.getInt(c.getColumnIndex("filter_type")));
        // specific_contacts holds the names, then U+FFFD, then the numbers, each list comma-joined
        // in the same order: "Ann,Bob" pairs with ANN then BOB, and "Bob,Ann" pairs with BOB then
        // ANN.
        String[] contacts = c.getString(c.getColumnIndex("specific_contacts")).split("\uFFFD");
        assertTrue(contacts[0].matches("Ann,Bob|Bob,Ann"));
        assertEquals(contacts[0].startsWith("Ann") ? ANN + "," + BOB : BOB + "," + ANN, contacts[1]);
        c.close();
    }

    @Test
    public void editedProfileKeepsItsContactsAndUpdatesItsRow() {
        saveProfile(true, false);
        ListView profiles = (ListView) list.findViewById(R.id.lst_profiles);
        profiles.getChildAt(0).performClick();
        AddReplyProfile edit = Robolectric.buildActivity(AddReplyProfile.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        // The view-recipients button is visible for a specific-contacts profile and counts the two
        // stored contacts.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_viewreceip).getVisibility());
        assertEquals(edit.getString(R.string.btn_viewspecific).toUpperCase() + " (2)",
                ((TextView) edit.findViewById(R.id.btn_viewreceip)).getText().toString());

        ((EditText) edit.findViewById(R.id.text_msgdialog)).setText("Back soon");
        edit.findViewById(R.id.btn_add).performClick();
        idle();
        // The row in the list that is already open shows the new message after the save, without
        // the list being reopened.
        assertEquals("Back soon", ((TextView) profiles.getChildAt(0).findViewById(R.id.text_msg)).getText().toString());
        Cursor c = new AutoSMSAdapter(app).open().getAllAutoReplyProfile();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Back soon", c.getString(c.getColumnIndex("msg")));
        // The numbers part still has two entries, so an edit that leaves contacts alone keeps
        // them.
        assertEquals(2, c.getString(c.getColumnIndex("specific_contacts")).split("\uFFFD")[1].split(",").length);
        c.close();
    }

    @Test
    public void incompleteProfileIsRefusedWithItsMessage() {
        AddReplyProfile add = openAddScreen();
        // Each response, save and notify switch must pass HomeMenuTest's label check.
        for (int id : new int[]{R.id.chk_smsresponse, R.id.chk_miscallresponse, R.id.chk_save, R.id.chk_notification}) {
            HomeMenuTest.assertLabelled(add.findViewById(id));
        }
        EditText name = (EditText) add.findViewById(R.id.edit_profilename);
        EditText msg = (EditText) add.findViewById(R.id.text_msgdialog);
        msg.setText("In a meeting");
        add.findViewById(R.id.btn_add).performClick();
        // With a message but no name, the name field gets the error first.
        assertEquals(add.getString(R.string.alert_cantnull), name.getError());

        name.setText("Busy");
        // A single space counts as an empty message.
        msg.setText(" ");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(add.getString(R.string.alert_cantnull), msg.getError());

        msg.setText("In a meeting");
        add.findViewById(R.id.btn_add).performClick();
        // Name and message are given but neither the SMS nor the missed-call response is on, which
        // is reported by toast.
        assertEquals(add.getString(R.string.text_alert_select_responsetype), ShadowToast.getTextOfLatestToast());

        // Specific contacts chosen but none picked.
        ((Switch) add.findViewById(R.id.chk_smsresponse)).toggle();
        ((EditText) add.findViewById(R.id.edit_hour)).setText("2");
        ((Spinner) add.findViewById(R.id.spin_filtertype)).setSelection(2);
        // Hours are filled in as well, so the missing contacts are the only thing left for the
        // check to refuse.
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(add.getString(R.string.text_addspecific), ShadowToast.getTextOfLatestToast());

        // No refused save closes the form or writes a row.
        assertFalse(add.isFinishing());
        Cursor c = new AutoSMSAdapter(app).open().getAllAutoReplyProfile();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void smsFromCoveredNumberGetsTheReplyAndOthersNone() {
        saveProfile(true, false);
        turnOnOff();

        receive(ANN, "Are you there?");
        assertEquals(1, SentSms.sent.size());
        assertEquals(ANN, SentSms.sent.get(0)[0]);
        assertEquals("In a meeting", SentSms.sent.get(0)[1]);
        // The send result comes back: the profile saves the reply and notifies.
        app.sendOrderedBroadcast(shadowOf(lastReport()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        // The sent intent is delivered as an ordered broadcast with RESULT_OK, as the radio
        // reports a successful send, and idle lets the receiver save and notify.
        idle();
        // Type 2 is the sent box; the reply to Ann is saved there because save is on.
        Cursor c = store.rawQuery("SELECT address, body FROM sms WHERE type = 2");
        assertTrue(c.moveToFirst());
        assertEquals(ANN, c.getString(0));
        assertEquals("In a meeting", c.getString(1));
        c.close();
        // Two notifications: the profile's own 143 from switching it on, and one more after the
        // reply.
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());

        receive(EVE, "Hello");
        // Still one send in total, so Eve got nothing.
        assertEquals(1, SentSms.sent.size());
    }

    @Test
    public void longReplyIsSentInParts() {
        // 23 characters plus three copies of a 55-character sentence make 188, more than the 160
        // characters one GSM message holds, so the reply goes out as two parts.
        reply = "In a meeting until six." + " I will call you back as soon as it is over, thank you.".repeat(3);
        saveProfile(true, false);
        turnOnOff();

        receive(ANN, "Are you there?");
        // SentSms records the whole reply text even though it is sent in parts.
        assertEquals(reply, SentSms.sent.get(0)[1]);
        assertEquals(2, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size());
    }

    @Test
    public void twoRepliesPendingAtOnceAreEachSavedForTheirCaller() {
        saveProfile(true, false);
        turnOnOff();

        // the second message comes in before the first reply's send result
        ServiceController<SMSCallReplyService> service =
                Robolectric.buildService(SMSCallReplyService.class, replyStart(ANN)).create().startCommand(0, 1);
        // The service is built by hand so both starts reach one instance before either send
        // result; each report is taken right after its start because lastReport only gives the
        // latest send.
        PendingIntent annReport = lastReport();
        service.withIntent(replyStart(BOB)).startCommand(0, 2);
        PendingIntent bobReport = lastReport();
        // The results arrive in the order the replies were sent, and each must save under its own
        // caller's number.
        for (PendingIntent report : new PendingIntent[]{annReport, bobReport}) {
            app.sendOrderedBroadcast(shadowOf(report).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
            idle();
        }

        // ORDER BY _id checks the save order: Ann first, then Bob.
        Cursor c = store.rawQuery("SELECT address FROM sms WHERE type = 2 ORDER BY _id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(ANN, c.getString(0));
        c.moveToNext();
        assertEquals(BOB, c.getString(0));
        c.close();
        // After both reports, the service has stopped itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void missedCallGetsTheMissedCallReply() throws Exception {
        // This profile has only the missed-call response on.
        saveProfile(false, true);
        turnOnOff();

        receive(BOB, "Call me");
        // An SMS brings no reply from a profile that answers only missed calls.
        assertEquals(0, SentSms.sent.size());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing from Bob, followed by idle with no off-hook state in between, is how the phone
        // reports an unanswered call.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, BOB);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, BOB));
        idle();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        // runServices runs whatever the idle broadcast started.
        runServices();

        assertEquals(1, SentSms.sent.size());
        assertEquals(BOB, SentSms.sent.get(0)[0]);
        assertEquals("In a meeting", SentSms.sent.get(0)[1]);
        // both broadcasts leave one call-state listener
        java.lang.reflect.Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        listeners.setAccessible(true);
        int count = 0;
        for (Object l : (Iterable<?>) listeners.invoke(shadowOf(tm), PhoneStateListener.LISTEN_CALL_STATE)) count++;
        // A count above 1 would mean each PHONE_STATE broadcast registered a listener of its own.
        assertEquals(1, count);
    }

    @Test
    public void turningProfileOffStopsReplies() {
        saveProfile(true, false);
        turnOnOff();
        // 143 is the notification a switched-on reply profile posts.
        assertNotNull(shadowOf(notifications()).getNotification(143));

        // The same tap turns the profile back off and removes 143.
        turnOnOff();
        assertEquals(null, shadowOf(notifications()).getNotification(143));
        receive(ANN, "Are you there?");
        assertEquals(0, SentSms.sent.size());
    }

    @Test
    public void popupDeletesTheMessageItShows() {
        // With receivedmsg on, an incoming SMS opens the MessageOptions popup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("receivedmsg", true).commit();
        receive(ANN, "Delete me");
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageOptions.class.getName(), popup.getComponent().getClassName());

        MessageOptions options = Robolectric.buildActivity(MessageOptions.class, popup).setup().get();
        // The popup shows the contact name for Ann's number rather than the number itself.
        assertEquals("Ann", ((TextView) options.findViewById(R.id.text_recipient)).getText().toString());
        assertEquals("Delete me", ((TextView) options.findViewById(R.id.text_message)).getText().toString());
        options.findViewById(R.id.btn_delete).performClick();

        assertEquals(options.getString(R.string.text_msg_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(options.isFinishing());
        Cursor c = store.rawQuery("SELECT * FROM sms");
        // No sms rows remain, so the message the popup showed is not left in the store.
        assertEquals(0, c.getCount());
        c.close();
    }

    /** A recycled row opens the profile it shows. */
    @Test
    public void tappingARecycledRowEditsTheProfileItShows() {
        ListView rows = replyList(12);
        // After recycle, row 0 is a reused view that now shows the profile at position 5.
        recycle(rows, 5);
        View row = rows.getChildAt(0);
        row.performClick();
        // The started intent carries the profile in the parcelable extra autoreply; it must be the
        // profile the tapped row shows, not the one the view held first.
        ReplyDetail opened = shadowOf(list).getNextStartedActivity().getParcelableExtra("autoreply");
        assertEquals(((TextView) row.findViewById(R.id.text_profilename)).getText().toString(), opened.pname);
    }

    /** Recycled rows show their own profile's on/off state and switch no other profile. */
    @Test
    public void recycledRowsShowTheirOwnStateAndChangeNoProfile() {
        ListView rows = replyList(12, 1, 2, 3, 4, 5, 6);
        // Recycling to position 5 makes the visible rows reused ones.
        recycle(rows, 5);
        AutoForwardTest.assertOnlyTheFirstSixOn(new AutoSMSAdapter(app).open().getActiveProfile(), rows);
    }


    /** The auto-reply page's recycled cards show their own state and switch no other profile. */
    @Test
    public void recycledCardsShowTheirOwnStateAndChangeNoProfile() {
        storeProfiles(12, 1, 2, 3, 4, 5, 6);
        // Page 5 of MainActivity is the auto-reply page, and its cards are scrolled the same way
        // as the forward page's.
        RecyclerView cards = AutoForwardTest.cards(AutoForwardTest.mainAt(5), AutoReplyFragment.class);
        for (int i = 0; i < 30; i++) cards.scrollBy(0, 100);
        AutoForwardTest.assertOnlyTheFirstSixOn(new AutoSMSAdapter(app).open().getActiveProfile(), cards);
    }

    /** Deleting the only profile leaves no stale row in the list. */
    @Test
    public void deletingTheLastProfileLeavesNoRow() {
        AutoForwardTest.assertDeletingTheOnlyRowEmptiesTheList(replyList(1), list);
    }

    /** A specific-contacts profile saved with no recipients opens for editing with its form working. */
    @Test
    public void profileSavedWithNoRecipientsOpensForEditing() {
        ReplyDetail r = new ReplyDetail();
        r.pname = "Busy";
        r.filterType = 3;
        // A lone U+FFFD gives an empty names list and an empty numbers list.
        r.specificContact = "\uFFFD";
        new AutoSMSAdapter(app).open().insertReplyProfile(r);
        replyList(0).getChildAt(0).performClick();
        AddReplyProfile edit = Robolectric.buildActivity(AddReplyProfile.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        // The edit form opens and shows a count of 0 rather than failing on the empty lists.
        assertEquals(edit.getString(R.string.btn_viewspecific).toUpperCase() + " (0)",
                ((TextView) edit.findViewById(R.id.btn_viewreceip)).getText().toString());
        EditText name = (EditText) edit.findViewById(R.id.edit_profilename);
        // Clearing the name and saving shows the usual name error, so the form's checks still run.
        name.setText("");
        edit.findViewById(R.id.btn_add).performClick();
        assertEquals(edit.getString(R.string.alert_cantnull), name.getError());
    }

    // ---------------------------------------------------------------- helpers

    static void idle() {
        // Flushes the main looper; each helper calls it after a tap or a broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Stores reply profiles P1..Pn (log ids 1..n) and turns on those listed. */
    void storeProfiles(int n, int... on) {
        // Log ids follow insertion order in the fresh table, and turnOnProfile takes those same
        // ids.
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        for (int i = 1; i <= n; i++) {
            ReplyDetail r = new ReplyDetail();
            r.pname = "P" + i;
            db.insertReplyProfile(r);
        }
        for (int id : on) db.turnOnProfile(id);
        db.close();
    }

    /** Stores profiles as storeProfiles does and opens Home's auto-reply list. */
    ListView replyList(int n, int... on) {
        storeProfiles(n, on);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Home's auto-reply button starts the list, so replyList(0) opens it on whatever is
        // already stored.
        home.findViewById(R.id.btn_autoreply).performClick();
        list = Robolectric.buildActivity(AutoReplyList.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        return (ListView) list.findViewById(R.id.lst_profiles);
    }

    /** Scrolls the list to its end and back to a position, which it then shows in the rows recycled from the top. */
    static void recycle(ListView rows, int position) {
        // Selects the last position first, which pushes the top rows out, and then the target
        // position. Each pass measures at the list's current size and lays it out again so the
        // ListView rebinds its children. With 12 rows and position 5, row 0 ends up showing
        // position 5.
        for (int p : new int[]{rows.getCount() - 1, position}) {
            rows.setSelection(p);
            rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
            rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
        }
    }

    /** Home's auto-reply button, then the list's add button. */
    AddReplyProfile openAddScreen() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btn_autoreply).performClick();
        list = Robolectric.buildActivity(AutoReplyList.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        list.findViewById(R.id.btn_addprofile).performClick();
        AddReplyProfile add = Robolectric.buildActivity(AddReplyProfile.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        return add;
    }

    /**
     * Types profile "Busy" replying "In a meeting" for 2 hours after it is turned on, to the
     * specific contacts Ann and Bob picked in the contact picker, with save and notify on.
     */
    void saveProfile(boolean sms, boolean missedCall) {
        AddReplyProfile add = openAddScreen();
        ((EditText) add.findViewById(R.id.edit_profilename)).setText("Busy");
        ((EditText) add.findViewById(R.id.text_msgdialog)).setText(reply);
        // Both response switches start off, so toggling turns on only the chosen ones.
        if (sms) ((Switch) add.findViewById(R.id.chk_smsresponse)).toggle();
        if (missedCall) ((Switch) add.findViewById(R.id.chk_miscallresponse)).toggle();
        ((EditText) add.findViewById(R.id.edit_hour)).setText("2");
        ((Switch) add.findViewById(R.id.chk_save)).toggle();
        ((Switch) add.findViewById(R.id.chk_notification)).toggle();
        ((Spinner) add.findViewById(R.id.spin_filtertype)).setSelection(2);
        // The contacts button picks for the specific-contacts filter chosen by spinner position 2.
        add.findViewById(R.id.btn_contact).performClick();

        ActivityController<ContactsFragmentActivity> picker =
                Robolectric.buildActivity(ContactsFragmentActivity.class, shadowOf(add).getNextStartedActivity()).setup();
        idle();
        ListView contacts = (ListView) picker.get().findViewById(R.id.contact_list);
        // Only Ann and Bob are stored, so the picker lists two rows, and the loop ticks both.
        assertEquals(2, contacts.getChildCount());
        for (int i = 0; i < contacts.getChildCount(); i++) {
            contacts.getChildAt(i).findViewById(R.id.contact_select).performClick();
        }
        picker.get().findViewById(R.id.btn_add).performClick();
        idle();
        assertTrue(picker.get().isFinishing());
        // Destroying the picker as Android does after finish lets the form show the picked count.
        picker.pause().stop().destroy();
        idle();
        assertEquals(add.getString(R.string.btn_viewspecific).toUpperCase() + " (2)",
                ((TextView) add.findViewById(R.id.btn_viewreceip)).getText().toString());

        // Saving closes the form when every check passes.
        add.findViewById(R.id.btn_add).performClick();
        idle();
        assertTrue(add.isFinishing());
    }

    /** Taps the ON/OFF switch of the first profile in the list. */
    void turnOnOff() {
        ((ListView) list.findViewById(R.id.lst_profiles)).getChildAt(0).findViewById(R.id.chk_turnon).performClick();
        // A second tap on the same switch turns the profile off again.
        idle();
    }

    /** The radio's SMS_RECEIVED broadcast, then the services it starts, as the system runs them. */
    void receive(String from, String body) {
        // The same broadcast as AutoForwardTest.receive, always stamped with SENT_AT.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(from, body, SENT_AT)}));
        idle();
        runServices();
    }

    /** The start that an SMS from this number gives the reply service, not yet run. */
    Intent replyStart(String from) {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(from, "Are you there?", SENT_AT)}));
        idle();
        // Drains the started services until the reply service's start turns up, discarding the
        // other starts unrun, and returns that intent for the caller to start itself.
        Intent next;
        do {
            next = shadowOf(app).getNextStartedService();
        } while (!next.getComponent().getClassName().equals(SMSCallReplyService.class.getName()));
        return next;
    }

    /** The send-result intent of the last reply sent. */
    static PendingIntent lastReport() {
        // Even a one-part reply is read from the multipart send parameters, so replies go through
        // the multipart call; the first sent intent is the one the tests replay.
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents().get(0);
    }

    /** Runs the services the app started, and those they start, as the system would. */
    static void runServices() {
        Intent next;
        // Loops until no started service is left, so services started by the ones run here are run
        // too.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // Each start gets startId 1 on a fresh instance; after idle, a service that
                // stopped itself is destroyed and the others are left created.
                ServiceController<? extends Service> service = Robolectric.buildService(cls, next).create().startCommand(0, 1);
                idle();
                if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
            } catch (ClassNotFoundException e) {
                // A component class missing from the classpath fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text), as the radio hands it to SMS_RECEIVED. */
    static byte[] pdu(String from, String body, long time) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        // The first byte is 0, an SMSC address of length zero.
        out.write(0);
        out.write(4);
        // The address length counts digits, not bytes: 12 for +919876543210.
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits are packed two per byte with each pair swapped, and an odd count is padded with
        // F: "91" becomes 0x19, and 12 digits fill 6 bytes.
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2) {
            out.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        }
        // Protocol identifier 0, then data coding 8, which goes with the UTF-16BE text written
        // below.
        out.write(0);
        out.write(8);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        // The timestamp fields are taken in UTC: two-digit year, month, day, hour, minute, second,
        // then a zone of 0.
        int[] f = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int v : f) {
            // Each field is swapped the same way, with the units digit in the high nibble: minute
            // 35 becomes 0x53.
            out.write((v % 10) << 4 | v / 10);
        }
        byte[] text = body.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        // The user-data length is the byte count of the UTF-16BE body, two bytes per character, so
        // "Hello" gives 10.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
