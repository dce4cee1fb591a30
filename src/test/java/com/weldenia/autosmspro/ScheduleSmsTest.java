/*
 * Drives the app's scheduled-SMS screens under Robolectric, from Home through compose, contact and
 * template pickers, the scheduled list, the delivery log and the reschedule screen. Each test
 * starts from the fixture that setUp installs: contacts Ann Lee and Bob Ray, both in the group
 * Friends. Screens are reached with next(), which builds whatever activity the previous screen
 * asked for. Results are read in three places: toasts, the autosms.db tables singlesms,
 * occurrencelog and singlelog (through query and count), and the alarm manager shadow, where
 * smsAlarm finds the pending SMS alarm. Sending is simulated by sendNow and then fireAlarm, which
 * runs the sender service until it stops itself.
 */
package com.weldenia.autosmspro;

import static com.weldenia.autosmspro.ScheduleSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.example.database.AutoSMSAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Compose, list, reschedule and delete scheduled SMS from Home, through the old-version screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SentSms.class, RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class})
public class ScheduleSmsTest {
    // Fake contacts provider made fresh for each test; a test can add contacts or groups to it
    // before opening the picker, as the group-member test does.
    private DeviceStore store;

    @Before
    public void setUp() {
        // device() also makes AsyncTasks run inline and empties SentSms.sent, so every test starts
        // with synchronous background work and no SMS sent.
        store = device();
    }

    @Test
    public void composeSchedulesTwoRecipientsWithRowOccurrenceAndAlarm() {
        ComposeSingleSMS compose = compose();
        // both friends from the groups tab (mobile numbers), and a typed third one removed again
        click(compose, R.id.btn_contact);
        ViewContact contacts = next(compose, ViewContact.class);
        // Tab 1 is the one holding group_list; clicking its indicator only switches tabs because
        // the RealTabs shadows put real indicators in the TabWidget.
        contacts.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        ((CheckBox) row(list(contacts, R.id.group_list), 0).findViewById(R.id.contact_select)).setChecked(true);
        // Item 0 of the number-kind dialog is the mobile kind, and device() stored both friends'
        // numbers with phone type 2, the mobile type in ContactsContract, so Friends yields two
        // numbers.
        click(contacts, R.id.btn_selecttype);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The picker finishes only when it produced at least one number; the group-member test
        // shows it staying open otherwise.
        click(contacts, R.id.btnAdd);
        assertTrue(contacts.isFinishing());
        // Every number typed in these tests ends with a comma, which commits it as a recipient;
        // here the count goes from 2 to 3.
        type(compose, R.id.edit_receipt, "5553333,");
        assertEquals("View recipients (3)", text(compose, R.id.btn_viewreceip));
        click(compose, R.id.btn_viewreceip);
        ViewReceipt receipt = next(compose, ViewReceipt.class);
        // Row 0 holds the typed 5553333: after its deletion the stored recipients are only the two
        // friends' numbers.
        row(list(receipt, R.id.list_view), 0).findViewById(R.id.delete_item).performClick();
        click(receipt, R.id.btn_done);
        // Destroying through the controller kept by next() runs pause, stop and destroy, and the
        // count button reads 2 only after that.
        destroy(receipt);
        assertEquals("View recipients (2)", text(compose, R.id.btn_viewreceip));

        // The #name# marker is stored exactly as typed, as the check on sms[1] shows.
        type(compose, R.id.edit_message, "Hello #name# team");
        // daysAheadAt keeps the current seconds and milliseconds, so times are compared in whole
        // minutes: 10:30:42.517 and 10:30:00 both divide by 60000 to the same minute.
        Calendar when = daysAheadAt(1, 10, 30);
        pickDateTime(compose, when);
        click(compose, R.id.btn_add);

        assertEquals(compose.getString(R.string.text_msg_scheduled), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("singlesms"));
        String[] sms = query("SELECT receipnist, message, scheduletime, active, type, log_id FROM singlesms");
        // The two friends' numbers may be joined in either order.
        assertTrue(sms[0], sms[0].equals("5551111,5552222") || sms[0].equals("5552222,5551111"));
        assertEquals("Hello #name# team", sms[1]);
        assertEquals(when.getTimeInMillis() / 60000, Long.parseLong(sms[2]) / 60000);
        assertEquals("1", sms[3]);
        // No repeat was picked, so this is the value stored in the type column for a message
        // composed without visiting MessageRepeat.
        assertEquals("1,0,0,0,0", sms[4]);
        // log_id links the message to its occurrence row, and one occurrence is left to send.
        String[] occurrence = query("SELECT occurrence, remainning FROM occurrencelog WHERE log_id = ?", sms[5]);
        assertEquals("1", occurrence[1]);
        // The armed SMS alarm fires at exactly the stored scheduletime, with no rounding.
        assertEquals(Long.parseLong(sms[2]), smsAlarm());
    }

    @Test
    public void contactsTickedBeforeASideIndexLetterStayListedAndAreAdded() throws Exception {
        ComposeSingleSMS compose = compose();
        click(compose, R.id.btn_contact);
        ViewContact contacts = next(compose, ViewContact.class);
        ListView list = list(contacts, R.id.contact_list);
        ((CheckBox) row(list, 0).findViewById(R.id.contact_select)).setChecked(true); // Ann Lee
        // Side index position 2 is "B", which leaves only Bob Ray in the list and hides Ann Lee,
        // who is already ticked.
        list(contacts, R.id.sideIndex).performItemClick(null, 2, 2); // "All", "A", "B"
        // filtered polls up to 300 times, 10 ms apart, about 3 s in all, because the list's filter
        // runs on its own thread.
        filtered(list, 1);
        // Switching to the groups tab and back, then choosing "All", has to bring back both
        // contacts.
        contacts.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        contacts.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
        list(contacts, R.id.sideIndex).performItemClick(null, 0, 0);
        filtered(list, 2);
        list(contacts, R.id.sideIndex).performItemClick(null, 2, 2);
        filtered(list, 1);
        click(contacts, R.id.btnAdd);
        assertTrue(contacts.isFinishing());
        // Ann was hidden by the filter when Add was pressed and is still the one recipient.
        assertEquals("View recipients (1)", text(compose, R.id.btn_viewreceip));
    }

    @Test
    public void groupMemberWithoutPhoneGetsNoOtherContactsNumber() {
        // Cara has only an email row and no phone number.
        store.addData(3, "Cara Fox", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "cara@example.com", 0);
        store.addGroup(8, "Club", 3);
        // raw contact ids apart from contact ids, as on a phone: Ann 4, Bob 3, Cara 2
        store.rawQuery("UPDATE data SET raw_contact_id = 5 - contact_id").getCount();
        ComposeSingleSMS compose = compose();
        click(compose, R.id.btn_contact);
        ViewContact contacts = next(compose, ViewContact.class);
        contacts.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        ListView groups = list(contacts, R.id.group_list);
        // Ticks only the Club row and unticks every other row, Friends included, so Cara is the
        // only member chosen.
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            View r = row(groups, i);
            ((CheckBox) r.findViewById(R.id.contact_select)).setChecked(((TextView) r.findViewById(R.id.tvname)).getText().toString().equals("Club"));
        }
        click(contacts, R.id.btn_selecttype);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // mobile
        answer(DialogInterface.BUTTON_POSITIVE);
        click(contacts, R.id.btnAdd);
        // Cara has no phone number, so no recipient results, the picker stays open and the
        // at-least-one toast is shown.
        assertFalse(contacts.isFinishing());
        assertEquals(contacts.getString(R.string.text_atleastone_recipient), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingRecipientMessageOrFutureTimeIsRefused() {
        ComposeSingleSMS compose = compose();
        type(compose, R.id.edit_receipt, "abc");
        // Recipient, then message, then date are checked in that order, each press stopping at the
        // first one missing.
        click(compose, R.id.btn_add);
        assertEquals(compose.getString(R.string.invalidate_recipient), ShadowToast.getTextOfLatestToast());
        // Pressed again with nothing retyped, the refusal is validate_recipient rather than
        // invalidate_recipient.
        click(compose, R.id.btn_add);
        assertEquals(compose.getString(R.string.validate_recipient), ShadowToast.getTextOfLatestToast());
        type(compose, R.id.edit_receipt, "5551111,");
        click(compose, R.id.btn_add);
        assertEquals(compose.getString(R.string.validate_message), ShadowToast.getTextOfLatestToast());
        type(compose, R.id.edit_message, "Hi");
        click(compose, R.id.btn_add);
        // No date or time was picked, so the last check refuses.
        assertEquals(compose.getString(R.string.validate_date), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("singlesms"));
        // smsAlarm returns -1 when no alarm carries the SMS action.
        assertEquals(-1, smsAlarm());
    }

    @Test
    public void weekDaysWithoutOccurrencesAskForThem() {
        ComposeSingleSMS compose = compose();
        click(compose, R.id.tv_valuerepeat);
        MessageRepeat repeat = next(compose, MessageRepeat.class);
        // Weekly days with Monday ticked and the occurrence field empty must be refused with a
        // toast, and MessageRepeat stays open.
        click(repeat, R.id.radio_days);
        ((CheckBox) repeat.findViewById(R.id.chk_mon)).setChecked(true);
        type(repeat, R.id.edit_frequency, "");
        click(repeat, R.id.btn_done);
        assertEquals(repeat.getString(R.string.text_please_number), ShadowToast.getTextOfLatestToast());
        assertFalse(repeat.isFinishing());
    }

    @Test
    public void closingComposeStopsItsHintAlarm() {
        ComposeSingleSMS compose = compose();
        // Opening compose arms one alarm whose intent action is changehint, and destroying compose
        // cancels it.
        assertEquals(1, hintAlarms());
        destroy(compose);
        assertEquals(0, hintAlarms());
    }

    // Counts scheduled alarms by the action of the intent saved in each PendingIntent, regardless
    // of trigger time.
    private static int hintAlarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            n += "changehint".equals(shadowOf(a.operation).getSavedIntent().getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void sharedTextAndSmsToLinksOpenCompose() {
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+15550001")).putExtra(Intent.EXTRA_TEXT, "See you");
        // Checks that the manifest resolves an smsto link to ComposeSingleSMS before starting the
        // screen with it.
        assertEquals(ComposeSingleSMS.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        ComposeSingleSMS compose = Robolectric.buildActivity(ComposeSingleSMS.class, link).setup().get();
        // The number in the smsto URI becomes one recipient, and EXTRA_TEXT becomes the message.
        assertEquals("View recipients (1)", text(compose, R.id.btn_viewreceip));
        assertEquals("See you", text(compose, R.id.edit_message));
        // A plain-text share carries no recipient; only its text fills the message.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words");
        compose = Robolectric.buildActivity(ComposeSingleSMS.class, share).setup().get();
        assertEquals("Shared words", text(compose, R.id.edit_message));
    }

    @Test
    public void smsToLinkWithABadEscapeOpensComposeWithoutIt() {
        // "%zz" is not a valid percent escape, so the number is dropped, leaving 0 recipients
        // while the message text is still taken.
        Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:555%zz1")).putExtra(Intent.EXTRA_TEXT, "See you");
        ComposeSingleSMS compose = Robolectric.buildActivity(ComposeSingleSMS.class, link).setup().get();
        assertEquals("View recipients (0)", text(compose, R.id.btn_viewreceip));
        assertEquals("See you", text(compose, R.id.edit_message));
    }

    @Test
    public void templatesFromViewTemplateAndContactDetailFillTheMessage() {
        ComposeSingleSMS compose = compose();
        click(compose, R.id.btn_templet);
        ViewTemplate templates = next(compose, ViewTemplate.class);
        click(templates, R.id.btn_add);
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.editquicktext)).setText("Call me at 5");
        add.findViewById(R.id.btn_save).performClick();
        // idle runs what the Save click posted, so the new template is listed before row 0 is
        // read.
        idle();
        row(list(templates, R.id.quicktext_list), 0).performClick();   // the new text, then "Add"
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        // The inserted template is preceded by one space when added to the empty message field.
        assertEquals(" Call me at 5", text(compose, R.id.edit_message));

        click(compose, R.id.btn_templet);
        templates = next(compose, ViewTemplate.class);
        // Tab 2 is the contact tab; a tap opens TemplateContactDetail for that contact.
        templates.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        clickItem(list(templates, R.id.contact_list), 0);
        TemplateContactDetail detail = next(templates, TemplateContactDetail.class);
        ((CheckBox) row(list(detail, R.id.list_contact_info), 0).findViewById(R.id.contact_select)).setChecked(true);
        click(detail, R.id.btn_add);
        // The contact detail is appended as name, then kind and number, each followed by a
        // newline, with no space before it.
        assertEquals(" Call me at 5Ann Lee\nMobile: 5551111\n", text(compose, R.id.edit_message));
    }

    @Test
    public void aReusedQuickTextRowUsesTheTextItShows() {
        // Two templates are written straight into the database before the screen opens.
        AutoSMSAdapter db = new AutoSMSAdapter(RuntimeEnvironment.getApplication()).open();
        db.insertTemplateEntry("Running late");
        db.insertTemplateEntry("On my way");
        db.close();
        ComposeSingleSMS compose = compose();
        click(compose, R.id.btn_templet);
        ViewTemplate templates = next(compose, ViewTemplate.class);
        ListView list = list(templates, R.id.quicktext_list);
        // Builds row 1 into row 0's view, as a ListView recycles rows; the click must use the text
        // now shown in that view.
        View reused = list.getAdapter().getView(1, row(list, 0), list);
        reused.performClick(); // then "Add"
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(" " + ((TextView) reused.findViewById(R.id.tvtext)).getText(), text(compose, R.id.edit_message));
    }

    @Test
    public void templateContactsComeBackWholeAfterAnotherTabAndATapOpensTheOneShown() throws Exception {
        ComposeSingleSMS compose = compose();
        click(compose, R.id.btn_templet);
        ViewTemplate templates = next(compose, ViewTemplate.class);
        templates.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        ListView list = list(templates, R.id.contact_list);
        list(templates, R.id.sideIndex).performItemClick(null, 2, 2); // "All", "A", "B"
        // Position 2 of the side index is "B", so only Bob Ray remains.
        filtered(list, 1);
        templates.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
        templates.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        // Coming back from another tab shows the whole list of two contacts again, with the filter
        // gone.
        assertEquals(2, list.getAdapter().getCount());
        list(templates, R.id.sideIndex).performItemClick(null, 2, 2);
        filtered(list, 1);
        clickItem(list, 0);
        // The tap at position 0 of the filtered list opens Bob Ray, the contact shown there, not
        // Ann Lee, who is first unfiltered.
        assertEquals("Bob Ray", next(templates, TemplateContactDetail.class).getIntent().getStringExtra("displayname"));
    }

    @Test
    public void selectAllWhileTheContactDetailsLoadTicksNothing() {
        ComposeSingleSMS compose = compose();
        click(compose, R.id.btn_templet);
        ViewTemplate templates = next(compose, ViewTemplate.class);
        templates.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        clickItem(list(templates, R.id.contact_list), 0);
        // A no-op executor means the detail AsyncTask never runs, so the list stays empty; the
        // next test's setUp puts back the inline executor.
        ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the details are still loading
        TemplateContactDetail detail = next(templates, TemplateContactDetail.class);
        click(detail, R.id.all_checked);
        // Select-all on an empty list ticks nothing and adds no rows.
        assertEquals(0, list(detail, R.id.list_contact_info).getAdapter().getCount());
    }

    @Test
    public void historyFromLogDetailShowsSentMessageAndNotScheduledOne() throws Exception {
        ComposeSingleSMS compose = compose();
        type(compose, R.id.edit_receipt, "5552222,");
        type(compose, R.id.edit_message, "Later one");
        pickDateTime(compose, daysAheadAt(2, 9, 0));
        click(compose, R.id.btn_add);
        type(compose, R.id.edit_receipt, "5552222,");
        type(compose, R.id.edit_message, "Missed one");
        pickDateTime(compose, daysAheadAt(1, 9, 0));
        click(compose, R.id.btn_add);
        AutoSMSAdapter db = new AutoSMSAdapter(compose).open();
        // Passing Missed one's own scheduletime to deactivePastMessage turns it into a missed
        // message, which the history list then shows.
        db.deactivePastMessage(Long.parseLong(query("SELECT scheduletime FROM singlesms WHERE message = 'Missed one'")[0]));
        db.close();
        sendNow(compose, "Sent one", "5551111");
        // Runs the sender service to completion, so Sent one gets a delivery log entry.
        fireAlarm();

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        click(home, R.id.btn_delivery);
        DeliveryLog log = next(home, DeliveryLog.class);
        ListView logged = list(log, R.id.list_view);
        // Only the sent message is logged; the missed and the pending ones are not.
        assertEquals(1, logged.getAdapter().getCount());
        row(logged, 0).performClick();
        SMSLogDetail detail = next(log, SMSLogDetail.class);
        assertEquals("Sent one", text(detail, R.id.tvmessage));
        click(detail, R.id.btn_smshistorytitle);
        ViewMessages history = next(detail, ViewMessages.class);
        // The history lists the sent message and the missed one, but not Later one, which is still
        // scheduled.
        assertEquals("Sent one\nMissed one", listed(history));

        click(home, R.id.btn_scheduled);
        // Home is still alive, so its scheduled button opens the list of active messages.
        assertEquals("Later one", listed(next(home, ViewMessages.class)));
        // delete all on the history list clears the history, missed messages too, only
        click(history, R.id.btn_deleteall);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", listed(history));
        assertTrue(history.findViewById(R.id.emplty_view).isShown());
        assertEquals(1, count("singlesms"));
        assertEquals("Later one", query("SELECT message FROM singlesms")[0]);
        assertEquals(1, count("occurrencelog"));
    }

    @Test
    public void retransmitFromLogSchedulesTheSentMessageAgain() throws Exception {
        ComposeSingleSMS compose = compose();
        // Send now followed by the alarm puts one logged entry in the delivery list.
        sendNow(compose, "Once more", "5551111");
        fireAlarm();

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        click(home, R.id.btn_delivery);
        DeliveryLog log = next(home, DeliveryLog.class);
        // The retransmit button on a log row opens RescheduleSMS for that message.
        row(list(log, R.id.list_view), 0).findViewById(R.id.retransmit_item).performClick();
        RescheduleSMS reschedule = next(log, RescheduleSMS.class);
        Calendar when = daysAheadAt(1, 12, 0);
        pickDateTime(reschedule, when);
        click(reschedule, R.id.btn_edit);

        String[] sms = query("SELECT active, scheduletime, log_id FROM singlesms");
        assertEquals("1", sms[0]);
        // Rescheduling turns the sent message active again with one occurrence remaining, and arms
        // the alarm at its new time.
        assertEquals("1", query("SELECT remainning FROM occurrencelog WHERE log_id = ?", sms[2])[0]);
        assertEquals(Long.parseLong(sms[1]), smsAlarm());
    }

    @Test
    public void aLogRowReusedAfterAnUnknownStatusShowsItsStatus() {
        AutoSMSAdapter db = new AutoSMSAdapter(RuntimeEnvironment.getApplication()).open();
        // One entry with the unknown status -2 and one with status 1, under the same log id.
        for (int status : new int[]{-2, 1}) { // -2: no sent or delivery report asked for
            com.weldenia.data.DeliveryLog entry = new com.weldenia.data.DeliveryLog();
            entry.logid = 5;
            entry.recipients = "5551111";
            entry.messge = "status " + status;
            // Adding the status to the current time keeps the two times apart.
            entry.time = "" + (System.currentTimeMillis() + status);
            entry.isSent = entry.isDelivered = status;
            db.insertDelivery(entry);
        }
        db.close();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        click(home, R.id.btn_delivery);
        ListView logged = list(next(home, DeliveryLog.class), R.id.list_view);
        View reused = null;
        for (int i = 0; i < 4; i++) {
            // Positions 0, 1, 0, 1 are drawn into one view, so each row is drawn into a view last
            // used by the other; the status views must be visible only for "status 1".
            reused = logged.getAdapter().getView(i % 2, reused, logged);
            boolean known = ((TextView) reused.findViewById(R.id.tvmessage)).getText().toString().equals("status 1");
            for (int id : new int[]{R.id.sent, R.id.tvsent, R.id.delivered, R.id.tvdelivered}) {
                assertEquals(known ? View.VISIBLE : View.INVISIBLE, reused.findViewById(id).getVisibility());
            }
        }
    }

    @Test
    public void rescheduleFromScheduledListSavesChangesAndReArmsAlarm() {
        ComposeSingleSMS compose = compose();
        type(compose, R.id.edit_receipt, "5551111,");
        type(compose, R.id.edit_message, "Old text");
        pickDateTime(compose, daysAheadAt(1, 8, 0));
        click(compose, R.id.btn_add);

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        click(home, R.id.btn_scheduled);
        ViewMessages list = next(home, ViewMessages.class);
        clickItem(list(list, R.id.list_view), 0);
        RescheduleSMS reschedule = next(list, RescheduleSMS.class);
        assertEquals("Old text", text(reschedule, R.id.edit_message));
        // Both message and time are changed, while the recipient must stay as it was.
        type(reschedule, R.id.edit_message, "New text");
        Calendar when = daysAheadAt(3, 7, 15);
        pickDateTime(reschedule, when);
        click(reschedule, R.id.btn_edit);

        String[] sms = query("SELECT message, scheduletime, receipnist, active FROM singlesms");
        assertEquals("New text", sms[0]);
        assertEquals(when.getTimeInMillis() / 60000, Long.parseLong(sms[1]) / 60000);
        assertEquals("5551111", sms[2]);
        assertEquals("1", sms[3]);
        // The alarm is rearmed at the new scheduletime.
        assertEquals(Long.parseLong(sms[1]), smsAlarm());
    }

    @Test
    public void deleteFromScheduledListAndFromLog() throws Exception {
        ComposeSingleSMS compose = compose();
        String[] texts = {"First", "Second", "Third"};
        for (int i = 0; i < texts.length; i++) {
            type(compose, R.id.edit_receipt, "5551111,");
            type(compose, R.id.edit_message, texts[i]);
            // The three messages are due tomorrow at 9:00, 9:10 and 9:20, ten minutes apart.
            pickDateTime(compose, daysAheadAt(1, 9, 10 * i));
            click(compose, R.id.btn_add);
        }
        sendNow(compose, "Sent one", "5552222");
        fireAlarm();

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        click(home, R.id.btn_scheduled);
        ViewMessages list = next(home, ViewMessages.class);
        row(list(list, R.id.list_view), 0).findViewById(R.id.delete_item).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(query("SELECT * FROM singlesms WHERE message = 'First'"));
        // Four messages had four occurrence rows; deleting First removes its row too, leaving 3.
        assertEquals(3, count("occurrencelog"));
        clickItem(list(list, R.id.list_view), 0);
        RescheduleSMS second = next(list, RescheduleSMS.class);
        // Deleting from the reschedule screen removes Second and starts ViewMessages again, which
        // then lists only Third.
        click(second, R.id.btn_delete);
        assertNull(query("SELECT * FROM singlesms WHERE message = 'Second'"));
        list = next(second, ViewMessages.class);
        assertEquals("Third", listed(list));
        click(list, R.id.btn_deleteall);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Delete-all on the scheduled list removes only scheduled messages; the sent one remains.
        assertEquals(1, count("singlesms"));
        assertEquals("Sent one", query("SELECT message FROM singlesms")[0]);

        // one of the message's two log entries (a repeat sent again logs it under the same log id)
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("autosms.db").getPath(), null, 0);
        // Copies every singlelog row, giving the sent message two log entries under the same log
        // id.
        db.execSQL("INSERT INTO singlelog (log_id, message, receipnist, time) SELECT log_id, message, receipnist, time FROM singlelog");
        db.close();
        click(home, R.id.btn_delivery);
        DeliveryLog log = next(home, DeliveryLog.class);
        ListView logged = list(log, R.id.list_view);
        assertEquals(2, logged.getAdapter().getCount());
        // Deleting one row from the log must leave the other entry, both in the table and in a
        // reopened list.
        row(logged, 0).findViewById(R.id.delete_item).performClick();
        // idle runs what the click posted to the main looper before the table is counted.
        idle();
        assertEquals(1, count("singlelog"));
        click(home, R.id.btn_delivery);
        assertEquals(1, list(next(home, DeliveryLog.class), R.id.list_view).getAdapter().getCount());
    }

    /** The messages a ViewMessages list shows, one a line. */
    static String listed(ViewMessages screen) {
        ListView list = list(screen, R.id.list_view);
        String texts = "";
        // A list with no adapter yields an empty string, as do zero rows; each row is built fresh
        // through getView.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts += (i > 0 ? "\n" : "") + ((TextView) row(list, i).findViewById(R.id.tvmessage)).getText();
        }
        return texts;
    }
}
