/*
 * Runs MainActivity's pager pages, and the pickers, template screens and reschedule screen they
 * start, with DeviceStore installed and the SentSms shadow configured. It then checks the rows
 * written through AutoSMSAdapter, the alarm that gets scheduled, and what the pages and cards
 * show. setUp makes AsyncTasks run inline and installs a fresh DeviceStore before each test.
 * Activities are chained: each next one is built from the intent the previous one recorded as
 * started, and the main looper is drained after clicks. Helpers find fragments by class, drive the
 * date and time pickers, tick contacts by name, and read the single scheduled row and the next
 * alarm.
 */
package com.weldenia.autosmspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.database.AutoSMSAdapter;
import com.weldenia.service.SMSSenderService;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.TabPageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/**
 * MainActivity and the screens it reaches: reply into compose, picking recipients and a template,
 * scheduling, rescheduling from the scheduled page, the empty-message check, and the sender's
 * notification opening the delivery log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SentSms.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceStore store;

    @Before
    public void setUp() {
        // Inline execution makes every AsyncTask finish before the call that started it returns;
        // one test replaces this with posting to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Installed before any activity starts, so contact and SMS queries hit its tables.
        store = DeviceStore.install();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup creates, starts and resumes the activity; the looper is then drained so posted loading
     * finishes before the test reads views.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Opens compose with one recipient, given both as the recipient and as its detail text.
     */
    private MainActivity mainWithRecipient(String number) {
        return open(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("receiptext", number).putExtra("receipdetailtext", number));
    }

    /** The page (fragment view) of a pager screen that holds v. */
    private static View page(View v) {
        while (!(v.getParent() instanceof CustomViewPager)) v = (View) v.getParent();
        return v;
    }

    private static View row(ListView list, int position) {
        // The row view is built straight from the adapter, independent of what the ListView has
        // laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Ticks the contact of that name in a picker's contact list. */
    private static void tick(ListView contacts, String name) {
        // Every row with a matching name is ticked, so duplicate names are all ticked.
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            View r = row(contacts, i);
            if (((TextView) r.findViewById(R.id.tvname)).getText().toString().equals(name)) {
                ((CheckBox) r.findViewById(R.id.contact_select)).setChecked(true);
            }
        }
    }

    private static <F> F fragment(FragmentActivity a, Class<F> cls) {
        // Returns the first attached fragment of that class, or null when there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    /** Clicks a date or time button of a compose page and returns the picker it opens. */
    private static Dialog picker(Fragment page, int button) {
        // The picker is a dialog fragment added to the page's child fragment manager, and the last
        // one there is taken as the one just opened.
        page.getView().findViewById(button).performClick();
        idle();
        List<Fragment> open = page.getChildFragmentManager().getFragments();
        return (Dialog) ((DialogFragment) open.get(open.size() - 1)).getDialog();
    }

    /** Picks a day from now at hh:mm on a compose page through its date and time pickers. */
    private static long pick(Fragment page, int days, int hour, int minute) {
        // The target is today plus days, at hour:minute with seconds and milliseconds at zero. For
        // example, 1, 9, 30 gives tomorrow at 09:30:00.000, and that value is returned for
        // comparison.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        DatePickerDialog d = (DatePickerDialog) picker(page, R.id.edit_date);
        // The picker's date takes day, month and year in that order, with Calendar's zero-based
        // month.
        d.date(c.get(Calendar.DATE), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
        d.findViewById(Dialog.ACTION_POSITIVE).performClick();
        TimePickerDialog t = (TimePickerDialog) picker(page, R.id.edit_time);
        // The time is set and confirmed the same way, and the page then holds the chosen moment.
        t.hour(hour).minute(minute);
        t.findViewById(Dialog.ACTION_POSITIVE).performClick();
        idle();
        return c.getTimeInMillis();
    }

    /** Scheduled rows (active 1): {log id, message, recipients, time}. */
    private Object[] onlyScheduledRow() {
        // Type 1 is the scheduled kind, and exactly one such row must exist; columns 0, 5, 3 and 2
        // are read in that order.
        AutoSMSAdapter db = new AutoSMSAdapter(app);
        db.open();
        Cursor c = db.getAllSMSEntryByType(1);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Object[] r = {c.getInt(0), c.getString(5), c.getString(3), c.getLong(2)};
        c.close();
        db.close();
        return r;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // The earliest alarm still pending on the AlarmManager shadow, or null if there is none.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** The texts of the cards the scheduled page shows. */
    private static String scheduledCards(MainActivity main) {
        // Only cards the RecyclerView has laid out as children are read.
        RecyclerView cards = fragment(main, SchdeuledSMS.class).getView().findViewById(R.id.cards);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            s.append(((TextView) card.findViewById(R.id.tvreceipt)).getText()).append('|')
                    .append(((TextView) card.findViewById(R.id.tvmessage)).getText()).append('|')
                    .append(((TextView) card.findViewById(R.id.tvtime)).getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void replyFromThreadOpensComposeWithThatRecipient() {
        // The thread id returned by addSms is passed as logidstext, so the thread screen shows
        // that conversation.
        long thread = store.addSms("5551234", "See you at six", System.currentTimeMillis(), 1);
        SingleMessageThread t = open(SingleMessageThread.class, new Intent(app, SingleMessageThread.class)
                .putExtra("receiptext", "5551234").putExtra("receipdetailtext", "5551234").putExtra("logidstext", (int) thread));
        MenuItem reply = null;
        // Finds the reply item by its title in subMenu1, then invokes it as a menu tap would.
        for (int i = 0; i < t.subMenu1.size(); i++) {
            if (t.subMenu1.getItem(i).getTitle().equals(t.getString(R.string.btn_reply))) reply = t.subMenu1.getItem(i);
        }
        ((MenuItemImpl) reply).invoke();

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                shadowOf(t).getNextStartedActivity()).setup();
        idle();
        MainActivity main = screen.get();
        // Reply opens compose on page 0 with the thread's number as its only recipient.
        assertEquals(0, ((CustomViewPager) main.findViewById(R.id.main_vp)).getCurrentItem());
        ListView recipients = main.findViewById(R.id.list_view);
        assertEquals(1, recipients.getAdapter().getCount());
        assertEquals("5551234", ((TextView) row(recipients, 0).findViewById(R.id.tvnumber)).getText().toString());

        // Back without sending, then the incoming popup's Forward: only the popup's text.
        screen.pause().stop().destroy();
        // After the first compose is destroyed unsent, Forward must open compose with only the
        // popup's message text: no live recipients and no count on the tab.
        MessageOptions popup = open(MessageOptions.class, new Intent(app, MessageOptions.class)
                .putExtra("receiptext", "5559999").putExtra("messagetext", "Meet at the station"));
        popup.findViewById(R.id.btn_forward).performClick();
        main = open(MainActivity.class, shadowOf(popup).getNextStartedActivity());
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        assertEquals(0, db.getLiveContantCount());
        db.close();
        assertEquals("RECIPIENTS", tab(main.findViewById(R.id.main_tpi), 1));
        assertEquals("Meet at the station", ((EditText) main.findViewById(R.id.edit_message)).getText().toString());
    }

    @Test
    public void composeWithPickedContactGroupAndQuickTextSchedulesIt() {
        // Ann has one mobile number, and Bob has a mobile and a work number; group 7 holds only
        // Bob.
        store.addPhone(1, "Ann", "5550001", Phone.TYPE_MOBILE);
        store.addPhone(2, "Bob", "5550002", Phone.TYPE_MOBILE);
        store.addPhone(2, "Bob", "5550009", Phone.TYPE_WORK);
        store.addGroup(7, "Friends", 2);
        AutoSMSAdapter db = new AutoSMSAdapter(app);
        db.open();
        // The only template becomes row 0 of the quick text list.
        db.insertTemplateEntry("Happy birthday!");
        db.close();
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));

        // Contacts tab: Ann.
        main.findViewById(R.id.btn_to).performClick();
        ContactsFragmentActivity picker = open(ContactsFragmentActivity.class, shadowOf(main).getNextStartedActivity());
        ListView contacts = picker.findViewById(R.id.contact_list);
        // Ticking Ann and pressing Add on the contacts page must finish the picker.
        tick(contacts, "Ann");
        page(contacts).findViewById(R.id.btn_add).performClick();
        idle();
        assertTrue(picker.isFinishing());

        // Groups tab: Friends, mobile numbers only.
        main.findViewById(R.id.btn_to).performClick();
        // Kept as a controller so the picker's pause and stop can be driven before compose is used
        // again.
        ActivityController<ContactsFragmentActivity> groupsPicker = Robolectric.buildActivity(
                ContactsFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        picker = groupsPicker.get();
        ((CustomViewPager) picker.findViewById(R.id.main_vp)).setCurrentItem(1);
        idle();
        ListView groups = picker.findViewById(R.id.group_list);
        ((CheckBox) row(groups, 0).findViewById(R.id.contact_select)).setChecked(true);
        page(groups).findViewById(R.id.btn_selecttype).performClick();
        idle();
        // Item 0 of the type list is chosen and confirmed, then Add sends the group's numbers
        // back.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page(groups).findViewById(R.id.btn_add).performClick();
        idle();
        assertTrue(picker.isFinishing());
        groupsPicker.pause().stop();
        idle();

        // Quick text.
        main.findViewById(R.id.btn_template).performClick();
        TemplateScreen templates = open(TemplateScreen.class, shadowOf(main).getNextStartedActivity());
        row((ListView) templates.findViewById(R.id.quicktext_list), 0).findViewById(R.id.btn_send_now).performClick();
        assertTrue(templates.isFinishing());
        assertEquals("Happy birthday!", ((EditText) main.findViewById(R.id.edit_message)).getText().toString());

        TabPageIndicator tabs = main.findViewById(R.id.main_tpi);
        // Both pickers together give two recipients: Ann and Bob.
        assertEquals("RECIPIENTS (2)", tab(tabs, 1));
        // Schedules for tomorrow at 09:30. Add must then empty the recipient list and write one
        // scheduled row.
        long when = pick(fragment(main, NewSMSViewFragment.class), 1, 9, 30);
        main.findViewById(R.id.btn_add).performClick();
        idle();
        assertEquals("RECIPIENTS (0)", tab(tabs, 1));
        assertEquals(0, main.<ListView>findViewById(R.id.list_view).getAdapter().getCount());
        Object[] r = onlyScheduledRow();
        assertEquals("Happy birthday!", r[1]);
        assertEquals("Ann,Bob", r[2]);
        // Picked and stored times must agree to the minute, since dividing each by 60000 must give
        // the same count; the alarm must fire at exactly the stored time.
        assertEquals(when / 60000, (Long) r[3] / 60000);
        assertEquals((long) (Long) r[3], alarm().triggerAtTime);
        // The alarm's pending intent carries the receiver's alarm action.
        assertEquals("com.weldenia.reciever.SMSReciever.ACTION_ALARM", shadowOf(alarm().operation).getSavedIntent().getAction());

        ((CustomViewPager) main.findViewById(R.id.main_vp)).setCurrentItem(2);
        idle();
        // Page 2 is the scheduled list, and its first card shows recipients, message and time, in
        // that order.
        assertTrue(scheduledCards(main).startsWith("Ann,Bob|Happy birthday!|"));
    }

    @Test
    public void contactsTickedBeforeASideIndexLetterAreAddedToo() throws Exception {
        store.addPhone(1, "Ann", "5550001", Phone.TYPE_MOBILE);
        store.addPhone(2, "Bob", "5550002", Phone.TYPE_MOBILE);
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_to).performClick();
        // the load off the main thread, as on the phone, so the side index is set up once the page is shown
        ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).post(r));
        // With tasks now posted instead of run inline, the contact list loads after the first
        // idle.
        ContactsFragmentActivity picker = open(ContactsFragmentActivity.class, shadowOf(main).getNextStartedActivity());
        ListView contacts = picker.findViewById(R.id.contact_list);
        tick(contacts, "Ann");
        // Picking B filters the list, yet Ann, ticked before the filter, must still be added,
        // leaving one live contact.
        picker.<ListView>findViewById(R.id.sideIndex).performItemClick(null, 2, 2); // "*", "A", "B"
        ScheduleSteps.filtered(contacts, 1);
        page(contacts).findViewById(R.id.btn_add).performClick();
        idle();
        assertTrue(picker.isFinishing());
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        assertEquals(1, db.getLiveContantCount());
        db.close();
    }

    @Test
    public void theTitleNamesThePageShownWhenOpenedTappedOrSwipedTo() {
        // The titles follow the page order: compose, recipients, scheduled, delivered log,
        // messages, auto reply, auto forward.
        int[] titles = {R.string.text_smscount, R.string.text_recepient, R.string.home_btn_scheduledsms,
                R.string.home_btn_deliveredlog, R.string.home_btn_messages, R.string.text_autoreply, R.string.text_autoforward};
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        Toolbar bar = main.findViewById(R.id.main_toolbar);
        assertEquals(main.getString(titles[0]), bar.getTitle().toString());
        // The indicator's first child holds one view per tab, in page order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tpi)).getChildAt(0);
        for (int i = 1; i < titles.length; i++) {
            tabs.getChildAt(i).performClick();
            // A second of looper time lets the page scroll finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(main.getString(titles[i]), bar.getTitle().toString());
        }
        CustomViewPager vp = main.findViewById(R.id.main_vp);
        // Starting from the last page, each drag of 60 % of the width to the right moves one page
        // back, down to page 0.
        for (int i = titles.length - 2; i >= 0; i--) {
            vp.beginFakeDrag();
            vp.fakeDragBy(vp.getWidth() * 0.6f);
            vp.endFakeDrag();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            vp.computeScroll(); // the frames drawn as the swipe settles: its last step, then its end
            vp.computeScroll();
            idle();
            assertEquals(i, vp.getCurrentItem());
            assertEquals(main.getString(titles[i]), bar.getTitle().toString());
        }
        // type 1 opens straight on the delivered-log page, whose title is at index 3.
        MainActivity log = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("type", 1));
        assertEquals(main.getString(titles[3]), log.<Toolbar>findViewById(R.id.main_toolbar).getTitle().toString());
    }

    /** The label of a tab of a TabPageIndicator. */
    private static String tab(TabPageIndicator tabs, int position) {
        // The indicator's first child holds the tab views, and each tab view is a TextView.
        return ((TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(position)).getText().toString();
    }

    @Test
    public void emptyMessageIsRefused() {
        // A message of spaces alone counts as empty: a toast is shown, and no scheduled row or
        // alarm is written.
        MainActivity main = mainWithRecipient("5551234");
        pick(fragment(main, NewSMSViewFragment.class), 1, 9, 30);
        ((EditText) main.findViewById(R.id.edit_message)).setText("   ");
        main.findViewById(R.id.btn_add).performClick();
        idle();
        assertEquals(main.getString(R.string.validate_message), ShadowToast.getTextOfLatestToast());
        AutoSMSAdapter db = new AutoSMSAdapter(app);
        db.open();
        assertEquals(0, db.getAllSMSEntryByType(1).getCount());
        db.close();
        assertEquals(null, alarm());
    }

    @Test
    public void rescheduleFromScheduledPageChangesRowAndAlarm() {
        store.addPhone(1, "Ann", "5550001", Phone.TYPE_MOBILE);
        // The recipient comes from the intent, while Ann is the only contact in the store, so she
        // is row 0 of the template contacts list.
        MainActivity main = mainWithRecipient("5551234");
        ((EditText) main.findViewById(R.id.edit_message)).setText("Meeting at noon. ");
        pick(fragment(main, NewSMSViewFragment.class), 1, 9, 30);
        main.findViewById(R.id.btn_add).performClick();
        idle();
        // The id is kept to show that rescheduling updates this row rather than adding one.
        int logId = (Integer) onlyScheduledRow()[0];

        CustomViewPager vp = main.findViewById(R.id.main_vp);
        vp.setCurrentItem(2);
        idle();
        RecyclerView cards = fragment(main, SchdeuledSMS.class).getView().findViewById(R.id.cards);
        // retransmit_item on the first card opens the reschedule screen with that message.
        cards.getChildAt(0).findViewById(R.id.retransmit_item).performClick();
        ResheduleSMSFragmentActivity re = open(ResheduleSMSFragmentActivity.class, shadowOf(main).getNextStartedActivity());
        EditText message = re.findViewById(R.id.edit_message);
        assertEquals("Meeting at noon. ", message.getText().toString());

        // A contact's details picked as template land in this message, not in the compose page's.
        re.findViewById(R.id.btn_template).performClick();
        TemplateScreen templates = open(TemplateScreen.class, shadowOf(re).getNextStartedActivity());
        ListView contacts = fragment(templates, TemplateContactFragment.class).getView().findViewById(R.id.contact_list);
        // A contact tapped in the template screen opens its details; the ticked number is appended
        // as the name, a newline, Mobile: and the number, and a newline.
        row(contacts, 0).findViewById(R.id.btn_send_now).performClick();
        TemplateContactDetail detail = open(TemplateContactDetail.class, shadowOf(templates).getNextStartedActivity());
        ((CheckBox) row((ListView) detail.findViewById(R.id.list_contact_info), 0).findViewById(R.id.contact_select)).setChecked(true);
        detail.findViewById(R.id.btn_add).performClick();
        assertTrue(detail.isFinishing());
        assertEquals("Meeting at noon. Ann\nMobile: 5550001\n", message.getText().toString());
        // Compose's own message field, emptied by the earlier Add, stays empty.
        assertEquals("", ((EditText) main.findViewById(R.id.edit_message)).getText().toString());

        // Two days ahead at 18:45. Saving must keep the log id, store the new text and time, and
        // move the alarm.
        long when = pick(fragment(re, RescheduleSMSViewFragment.class), 2, 18, 45);
        re.findViewById(R.id.btn_add).performClick();
        idle();
        assertTrue(re.isFinishing());
        Object[] r = onlyScheduledRow();
        assertEquals(logId, r[0]);
        assertEquals("Meeting at noon. Ann\nMobile: 5550001\n", r[1]);
        assertEquals(when / 60000, (Long) r[3] / 60000);
        assertEquals((long) (Long) r[3], alarm().triggerAtTime);
        assertTrue(scheduledCards(main).contains("|Meeting at noon. Ann\nMobile: 5550001\n|"));

        // Back on MainActivity, its recipients page still adds to the compose recipients.
        vp.setCurrentItem(1);
        idle();
        // The picker started from page 1 must carry activity_type 1.
        main.findViewById(R.id.btn_add_contact).performClick();
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("activity_type", 0));
    }

    @Test
    public void screensReachedFromComposeAndProfilePagesOpenWithTheirLayouts() {
        MainActivity main = mainWithRecipient("5551234");
        main.findViewById(R.id.btn_to).performClick();
        ContactsFragmentActivity picker = open(ContactsFragmentActivity.class, shadowOf(main).getNextStartedActivity());
        ((CustomViewPager) picker.findViewById(R.id.main_vp)).setCurrentItem(2);
        idle();
        // Page 2 of the picker is manual entry, and its view button lists the recipients compose
        // already holds.
        fragment(picker, ManualRecipientFragment.class).getView().findViewById(R.id.btn_viewreceip).performClick();
        ViewRecipientsActivity recipients = open(ViewRecipientsActivity.class, shadowOf(picker).getNextStartedActivity());
        ListView list = recipients.findViewById(R.id.list_view);
        assertEquals("5551234", ((TextView) row(list, 0).findViewById(R.id.tvnumber)).getText().toString());

        main.findViewById(R.id.btn_template).performClick();
        TemplateScreen templates = open(TemplateScreen.class, shadowOf(main).getNextStartedActivity());
        ((CustomViewPager) templates.findViewById(R.id.main_vp)).setCurrentItem(2);
        idle();
        // Page 2 of the template screen is the events page, which holds a RecyclerView of cards.
        assertTrue(fragment(templates, EventFragment.class).getView().findViewById(R.id.cards) instanceof RecyclerView);

        CustomViewPager vp = main.findViewById(R.id.main_vp);
        // Pages 5 and 6 are auto reply and auto forward, and each page's add-profile button opens
        // a form with a profile name field.
        vp.setCurrentItem(5);
        idle();
        fragment(main, AutoReplyFragment.class).getView().findViewById(R.id.btn_addprofile).performClick();
        assertTrue(open(AddReplyProfile.class, shadowOf(main).getNextStartedActivity()).findViewById(R.id.edit_profilename) instanceof EditText);
        vp.setCurrentItem(6);
        idle();
        fragment(main, AutoForwardFragment.class).getView().findViewById(R.id.btn_addprofile).performClick();
        assertTrue(open(AddForwardProfile.class, shadowOf(main).getNextStartedActivity()).findViewById(R.id.edit_profilename) instanceof EditText);
    }

    @Test
    public void deletingOneDeliveryLogEntryKeepsTheOtherOfThatMessage() {
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        // Two delivery entries share log id 4 and their message, and differ only in number.
        // Deleting one card must leave the other, both in the adapter and after reopening.
        for (String number : new String[]{"5551001", "5551002"}) {
            com.weldenia.data.DeliveryLog entry = new com.weldenia.data.DeliveryLog();
            entry.logid = 4;
            entry.recipients = number;
            entry.messge = "Good morning";
            entry.time = "" + System.currentTimeMillis();
            db.insertDelivery(entry);
        }
        db.close();
        MainActivity log = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("type", 1));
        RecyclerView cards = fragment(log, DeliveryLogFragment.class).getView().findViewById(R.id.cards);
        cards.getChildAt(0).findViewById(R.id.delete_item).performClick();
        idle();
        // The confirmation dialog is the last fragment added to the activity.
        List<Fragment> open = log.getSupportFragmentManager().getFragments();
        ((DialogFragment) open.get(open.size() - 1)).getDialog().findViewById(Dialog.ACTION_POSITIVE).performClick();
        idle();
        assertEquals(1, cards.getAdapter().getItemCount());

        log = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("type", 1));
        assertEquals(1, fragment(log, DeliveryLogFragment.class).getView().<RecyclerView>findViewById(R.id.cards).getChildCount());
    }

    @Test
    public void senderNotificationOpensDeliveryLog() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification", true).commit();
        MainActivity main = mainWithRecipient("5551234");
        ((EditText) main.findViewById(R.id.edit_message)).setText("Running late");
        // Sending now, then the alarm broadcast, then running the started service must end in a
        // notification whose content intent opens the delivery log.
        main.findViewById(R.id.btn_sendnow).performClick();
        idle();
        app.sendBroadcast(new Intent("com.weldenia.reciever.SMSReciever.ACTION_ALARM"));
        idle();
        // The service started by the broadcast is built from the recorded intent and given a start
        // command by hand.
        Robolectric.buildService(SMSSenderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Sixteen seconds of looper time let the sender's delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        Intent opens = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // The last notification whose content intent names a component is the one opened; the
            // others are skipped.
            if (n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().getComponent() != null) {
                opens = shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        MainActivity log = open(MainActivity.class, opens);
        // Page 3 is the delivery log, and it must show one card for the message just sent.
        assertEquals(3, ((CustomViewPager) log.findViewById(R.id.main_vp)).getCurrentItem());
        RecyclerView cards = fragment(log, DeliveryLogFragment.class).getView().findViewById(R.id.cards);
        assertEquals(1, cards.getChildCount());
        assertEquals("Running late", ((TextView) cards.getChildAt(0).findViewById(R.id.tvmessage)).getText().toString());
    }
}
