/*
 * Robolectric tests drive the conversation list (DisplayMessageThread) and a single conversation
 * (SingleMessageThread) against the same two contacts and three messages, which setUp builds
 * before each test. Each test builds its activities through Robolectric, performs clicks, and
 * checks row text, the intents the screens start, and the rows left in the sms table through
 * count. Background page loads run inline because setUp gives AsyncTask an executor that runs each
 * task at once. Timed work on the main looper is reached by advancing its clock, and several
 * helpers alternate that with real sleeps so worker threads can finish. Contextual action items
 * are found by content description, or reached through the private mActionMode field.
 */
package com.weldenia.autosmspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.support.v7.view.ActionMode;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/** The message history: DisplayMessageThread's conversations and SingleMessageThread's messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageHistoryTest {
    /**
     * The L makes DAY a long, so products such as i * DAY in the fifty-conversation test stay
     * exact: 48 * 86,400,000 = 4,147,200,000, which is past the int range.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * A fixed local timestamp at hour 12, minute 0; the "12:00 PM" in the row asserted below comes
     * from this time of day.
     */
    private static final long MAR_9_2031 = new GregorianCalendar(2031, Calendar.MARCH, 9, 12, 0).getTimeInMillis();
    private DeviceStore store;
    /**
     * Thread ids as addSms returns them, used both as SQL filters and as the "logidstext" extra.
     */
    private long annThread;
    private long bobThread;

    @Before
    public void setUp() throws Exception {
        HomeMenuTest.resetPreferenceSetting();
        // The executor runs each AsyncTask at once on the calling thread, so a load ends inside
        // the call that starts it; one test later swaps in a collecting executor instead.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        store = DeviceStore.install();
        // Contact ids 1 and 2 come back later as the "contactid" extra and in the contact URI the
        // View item opens.
        store.addPhone(1, "Ann Lee", "5551234", 2);
        store.addPhone(2, "Bob Ray", "5559876", 2);
        // Ann gets two messages a day apart, which gives her row the " (2)" count. Bob's single
        // message is two days later, which is why his row sorts first.
        annThread = store.addSms("5551234", "Lunch at noon?", MAR_9_2031, 1);
        store.addSms("5551234", "Yes, see you", MAR_9_2031 + DAY, 2);
        bobThread = store.addSms("5559876", "Call me", MAR_9_2031 + 2 * DAY, 1);
    }

    @Test
    public void historyListsThreadsDeletesOneAndOpensTheOther() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btn_history).performClick();
        ActivityController<DisplayMessageThread> screen = Robolectric.buildActivity(DisplayMessageThread.class,
                shadowOf(home).getNextStartedActivity()).setup();
        DisplayMessageThread history = screen.get();
        ListView list = (ListView) history.findViewById(R.id.list_view);
        // Two rows are expected, one per number, even though three messages exist.
        waitForRows(list, 2);
        assertEquals("Bob Ray", rowText(list, 0, R.id.tvreceipient));
        assertEquals("Call me", rowText(list, 0, R.id.tvmessage));
        assertEquals("Ann Lee", rowText(list, 1, R.id.tvreceipient));
        assertEquals(" (2)", rowText(list, 1, R.id.tv_count));

        // A long click starts the contextual action bar with this row chosen. Delete then asks for
        // confirmation, and the looper is idled so the deletion and the list refresh can run.
        list.getChildAt(0).performLongClick();
        tapActionItem(history, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only Bob's thread is emptied; Ann's two messages remain.
        assertEquals(0, count("SELECT * FROM sms WHERE thread_id = ?", bobThread));
        assertEquals(2, count("SELECT * FROM sms WHERE thread_id = ?", annThread));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ann Lee", rowText(list, 0, R.id.tvreceipient));

        // Ann is now at position 0. The tap hands her thread id, number, name and contact id on as
        // extras.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(SingleMessageThread.class.getName(), open.getComponent().getClassName());
        // The int extra widens to long here, so it compares with annThread.
        assertEquals(annThread, open.getIntExtra("logidstext", 0));
        assertEquals("5551234", open.getStringExtra("receiptext"));
        assertEquals("Ann Lee", open.getStringExtra("receipdetailtext"));
        assertEquals(1, open.getIntExtra("contactid", 0));

        // Messages run oldest first, so position 0 is the first message. Its time follows the body
        // after a blank line, and its date is in its own view.
        SingleMessageThread thread = Robolectric.buildActivity(SingleMessageThread.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lee", thread.getTitle().toString());
        ListView messages = (ListView) thread.findViewById(R.id.list_backupfiles);
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("Lunch at noon?\n\n12:00 PM", rowText(messages, 0, R.id.tv_message));
        assertEquals("09 MAR 2031", rowText(messages, 0, R.id.tv_datetime));

        // A delete inside a thread needs no confirmation; it is checked by thread and again by
        // body.
        messages.getChildAt(0).performLongClick();
        tapActionItem(thread, "Delete");
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals(1, count("SELECT * FROM sms WHERE thread_id = ?", annThread));
        assertEquals(0, count("SELECT * FROM sms WHERE body = ?", "Lunch at noon?"));

        // With fewer rows than it counted, the list keeps asking for further pages: close it (past
        // its 2 s first-page check, which would meet the emptied list) and let the last load end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The loop below is capped at 30 rounds of 100 ms. It lets a page load that is still
        // running end before the test returns.
        screen.destroy();
        for (int i = 0; i < 30 && history.loadingMore; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void chosenMessagesAreSharedCopiedAndReadAloud() throws Exception {
        // The default locale is registered as available; onInit is then fired by hand with
        // SUCCESS, since the shadow engine is not ready until that callback runs.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        SingleMessageThread thread = openThread(annThread, "5551234", "Ann Lee", 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListView messages = (ListView) thread.findViewById(R.id.list_backupfiles);

        // Row 1 alone is shared; the text sent carries a newline after each chosen message.
        messages.getChildAt(1).performLongClick();
        chooseInOverflow(thread, R.id.menu_share);
        Intent chooser = shadowOf(thread).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Yes, see you\n", share.getStringExtra(Intent.EXTRA_TEXT));

        // The long click starts a new selection with row 0, and tapping row 1 adds it. The copied
        // text lists row 1's message before row 0's.
        messages.getChildAt(0).performLongClick();
        messages.performItemClick(messages.getChildAt(1), 1, 1);
        chooseInOverflow(thread, R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) thread.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Yes, see you\nLunch at noon?\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(thread.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());

        // A fresh selection holds only row 0, so only its text is spoken.
        messages.getChildAt(0).performLongClick();
        chooseInOverflow(thread, R.id.menu_read);
        assertEquals("Lunch at noon?\n", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void threadMenuViewsOrAddsTheContactAndReplies() throws Exception {
        // Contact id 1 is known, so View opens that contact's URI, and Reply passes number and
        // name on to MainActivity and finishes this screen.
        SingleMessageThread known = openThread(annThread, "5551234", "Ann Lee", 1);
        Menu menu = optionsMenu(known);
        HomeMenuTest.select(menu, known.getString(R.string.btn_view));
        Intent view = shadowOf(known).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1"), view.getData());

        HomeMenuTest.select(menu, known.getString(R.string.btn_reply));
        Intent reply = shadowOf(known).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("5551234", reply.getStringExtra("receiptext"));
        assertEquals("Ann Lee", reply.getStringExtra("receipdetailtext"));
        assertTrue(known.isFinishing());

        // A number with no contact is opened with contact id 0 and its number as the name. Add
        // contact is started for a result, hence getNextStartedActivityForResult.
        long stranger = store.addSms("5550000", "Who is this?", MAR_9_2031, 1);
        SingleMessageThread unknown = openThread(stranger, "5550000", "5550000", 0);
        HomeMenuTest.select(optionsMenu(unknown), unknown.getString(R.string.btn_add_contact));
        Intent add = shadowOf(unknown).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("5550000", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void historyLoadsFiftyConversationsAtATime() throws Exception {
        // With Ann and Bob this makes 51 conversations. Each new one is i days older than the
        // first, so they sort after Ann and Bob, and "Hello 48" ends up at position 50.
        for (int i = 0; i < 49; i++) {
            store.addSms("555700" + i, "Hello " + i, MAR_9_2031 - i * DAY, 1);
        }
        DisplayMessageThread history = Robolectric.buildActivity(DisplayMessageThread.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.list_view);
        // The first page stops at 50 rows, so lastIndex is 50.
        waitForRows(list, 50);
        waitForPage(history, 50);
        assertEquals(50, list.getAdapter().getCount());

        // Scrolling to the last loaded row asks for the next page. The offset moves to 100, but
        // only one conversation is left to add.
        list.setSelection(49);
        waitForPage(history, 100);
        assertEquals(51, list.getAdapter().getCount());
        assertEquals("Hello 48", rowText(list, 50, R.id.tvmessage));
    }

    @Test
    public void leavingAMessageListAtOnceDoesNotCrashItsFirstPageCheck() {
        // The screen is closed right after setup. The 3 s idle carries the clock past its 2 s
        // first-page check; the test passes if nothing throws.
        ActivityController<DisplayMessageThread> history = Robolectric.buildActivity(DisplayMessageThread.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        history.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The delivery log, as the sent-message notification opens it, builds the messages page beside it.
        ActivityController<MainActivity> log = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("type", 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        log.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void leavingAMessageListWhileItCountsDoesNotCrashItsFirstPageCheck() {
        // Only create runs before destroy, so the screen is closed while its first load may still
        // be pending.
        ActivityController<DisplayMessageThread> history = Robolectric.buildActivity(DisplayMessageThread.class).create();
        history.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The messages page beside the delivery log: its count ends as the screen is closed.
        java.util.List<Runnable> counts = new java.util.ArrayList<>();
        // Tasks are held back rather than run, then run after setup and just before the screen is
        // paused and destroyed.
        ShadowPausedAsyncTask.overrideExecutor(counts::add);
        ActivityController<MainActivity> log = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("type", 1)).setup();
        counts.forEach(Runnable::run);
        log.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void anEmptyMessageListClosesItsProgressDialog() {
        // Every sms row is removed so both message lists load empty. Every dialog shown must be
        // closed once the looper is idle.
        RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse("content://sms"), null, null);
        Robolectric.buildActivity(DisplayMessageThread.class).setup();
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("type", 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** Chooses an item of the contextual action bar's overflow (no room for it on a phone's width). */
    private static void chooseInOverflow(SingleMessageThread thread, int id) throws Exception {
        // The first idle lets the action mode finish starting. mActionMode is private, so
        // reflection reaches it. performIdentifierAction runs the item's handler, and the second
        // idle runs the work that handler posts.
        shadowOf(Looper.getMainLooper()).idle();
        Field mode = SingleMessageThread.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(thread)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a conversation with the extras DisplayMessageThread gives it. */
    private static SingleMessageThread openThread(long threadId, String number, String name, int contactId) {
        // The thread id is cast to int because the screen reads "logidstext" as an int extra, as
        // the first test shows.
        Intent open = new Intent().putExtra("logidstext", (int) threadId).putExtra("receiptext", number)
                .putExtra("receipdetailtext", name).putExtra("contactid", contactId).putExtra("type", 1);
        SingleMessageThread thread = Robolectric.buildActivity(SingleMessageThread.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return thread;
    }

    /** The options menu AppCompat built (the overflow of the action bar). */
    private static Menu optionsMenu(SingleMessageThread thread) {
        // Advancing the clock by 100 ms, not just idling, also runs work posted with a delay
        // before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(thread).getOptionsMenu();
    }

    /**
     * The list loads its pages on worker threads (and once more after 2 s if none came yet): idle the
     * main looper, keeping its clock in step with the threads', until the rows are in.
     */
    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        // There are at most 100 rounds, about 10 s. The loop also waits for a laid-out child,
        // since tests call getChildAt on the rows. Sleeping gives the worker threads real time
        // while idleFor advances the looper clock.
        for (int i = 0; i < 100 && (list.getAdapter().getCount() < rows || list.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The count must match exactly, so extra rows fail too.
        assertEquals(rows, list.getAdapter().getCount());
    }

    /** Waits until the page loads have reached this offset and the last one has shown its rows. */
    private static void waitForPage(DisplayMessageThread history, int offset) throws InterruptedException {
        // lastIndex and loadingMore are read directly from the activity. The loop ends only once
        // the offset is reached and no load is still running.
        for (int i = 0; i < 100 && (history.lastIndex < offset || history.loadingMore); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(offset, history.lastIndex);
        // A final idle lets the rows of the last page be posted to the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row, so positions off screen, such as
        // 50, can be read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int count(String sql, Object arg) {
        // The argument is turned into a string for the ? binding; a long thread id becomes its
        // decimal digits. The cursor is closed once counted.
        Cursor c = store.rawQuery(sql, String.valueOf(arg));
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Taps the contextual action bar's button for an item. */
    static void tapActionItem(android.app.Activity activity, String label) {
        // Idling first lets the action bar appear. The label doubles as the assertion message when
        // no view matches.
        shadowOf(Looper.getMainLooper()).idle();
        View button = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        // Only shown views match, so a hidden view with the same description is passed over. The
        // search is depth first and returns the first match. String.valueOf turns a missing
        // description into "null".
        if (view.isShown() && label.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
