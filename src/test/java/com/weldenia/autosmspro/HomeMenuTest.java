/*
 * Drives the launcher, Home, the options menu, Setting, Help and About through Robolectric. It
 * checks what each screen stores in the default shared preferences and which screen or intent it
 * starts. setUp clears PreferenceSetting's static instance before every test, so it is rebuilt on
 * this test's application. Static helpers reach the options menu through the window's panel state
 * by reflection, select menu items by title (submenus included), tap views with real touch events,
 * and check switch labels. The language-grid check is shared between the Home menu and the Setting
 * button through a Step lambda.
 */
package com.weldenia.autosmspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.database.AutoSMSAdapter;
import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.data.SMSDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/** LauncherScreen's notice, Home's theme toggle and default-SMS prompt, BaseActivity's menu, Setting, Help, About. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    /**
     * This is the application Robolectric created for this test; the upgrade test calls its
     * onCreate again to rerun start-up work against new preferences.
     */
    private final AutoSMSPro app = (AutoSMSPro) RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // This runs before any screen is built, so that screens create a new PreferenceSetting on
        // this test's application.
        resetPreferenceSetting();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** PreferenceSetting keeps one instance per process; each test has a new application. */
    static void resetPreferenceSetting() throws Exception {
        // The private static field store is set to null through reflection.
        Field store = PreferenceSetting.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
    }

    /** The options menu the native action bar built from the activity (ABS on API 14+). */
    static Menu optionsMenu(Activity activity) throws Exception {
        // Runs main-looper work due within 100 ms, so that menu creation posted to the looper has
        // happened before the panel is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getPanelState is a hidden window method reached by reflection. Passing false asks for an
        // existing panel state rather than a new one, and that state's menu field holds the built
        // Menu.
        Method panel = activity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        panel.setAccessible(true);
        Object state = panel.invoke(activity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
        Field menu = state.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(state);
    }

    /** Selects an item as a tap in the action bar or its overflow does (MenuBuilder.performItemAction). */
    static void select(Menu menu, String title) throws Exception {
        // Walks the items in order and recurses into submenus. A failed submenu search throws
        // AssertionError, which is caught so the walk goes on with the next item.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // performItemAction is looked up on the menu's concrete class and called with
                // flags 0. The looper is then drained so the resulting handler runs.
                Method perform = menu.getClass().getMethod("performItemAction", MenuItem.class, int.class);
                perform.invoke(menu, item, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (item.hasSubMenu()) {
                try {
                    select(item.getSubMenu(), title);
                    return;
                } catch (AssertionError notThere) {
                    // look on
                }
            }
        }
        // Reached only when neither this menu nor any of its submenus has the title; recursive
        // callers catch it.
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void noticeShowsOnceAfterUpgradeFrom26() {
        // A stored firsttime of 26 and a rerun of app.onCreate set up the upgrade case. The
        // launcher must then show the notice and hold back Home until the notice is confirmed.
        prefs.edit().putInt("firsttime", 26).commit();
        app.onCreate();

        LauncherScreen launcher = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);
        assertTrue(shadowOf(notice).getMessage().toString().startsWith(app.getString(R.string.text_sub_remove_ins1)));
        // Nothing has started yet, because Home waits for the positive button.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Home.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // Clearing the recorded dialogs lets the null check below prove that no notice appeared on
        // the second launch.
        ShadowAlertDialog.reset();
        // The start-up work is rerun after the notice was confirmed; the notice must not come
        // back, and Home must start at once.
        app.onCreate();
        LauncherScreen again = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeToggleStoresDarkAndHomeComesBackDark() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ToggleButton toggle = (ToggleButton) home.findViewById(R.id.tog_switchtheme);
        // The toggle is checked on a fresh install, and unchecking it switches to dark, stored as
        // theme_name 2.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, prefs.getInt("theme_name", 0));
        assertDark(home);

        // A new Home reads theme_name back, so it starts unchecked and dark.
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        assertFalse(((ToggleButton) again.findViewById(R.id.tog_switchtheme)).isChecked());
        assertDark(again);
    }

    private void assertDark(Home home) {
        // Dark means the main layout's ColorDrawable has the dark background colour and each of
        // the seven buttons has white text.
        int dark = app.getResources().getColor(R.color.darkbackgroundcolor);
        assertEquals(dark, ((ColorDrawable) home.findViewById(R.id.mainlayout).getBackground()).getColor());
        int white = app.getResources().getColor(R.color.theme_white);
        for (int id : new int[]{R.id.btn_new, R.id.btn_scheduled, R.id.btn_history, R.id.btn_delivery,
                R.id.btn_forward, R.id.btn_autoreply, R.id.btn_backupandrestore}) {
            assertEquals(white, ((Button) home.findViewById(id)).getCurrentTextColor());
        }
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        // Each pair is a button id and the activity its click must start; the scheduled list must
        // also receive type 1.
        Object[][] buttons = {{R.id.btn_new, ComposeSingleSMS.class}, {R.id.btn_scheduled, ViewMessages.class},
                {R.id.btn_history, DisplayMessageThread.class}, {R.id.btn_delivery, DeliveryLog.class},
                {R.id.btn_forward, AutoForwardList.class}, {R.id.btn_autoreply, AutoReplyList.class},
                {R.id.btn_backupandrestore, BackupAndRestore.class}};
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        for (Object[] button : buttons) {
            home.findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity consumes the recorded intent, so each pass of the loop reads
            // only the start caused by its own click.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
            if (button[1] == ViewMessages.class) {
                assertEquals(1, next.getIntExtra("type", 0));
            }
        }
    }

    @Test
    public void defaultSmsPromptStoresCurrentDefaultAndAsksToChange() {
        // Another package is the default SMS app, so Home prompts on creation. Confirming must
        // store that package and ask the system to make this app the default.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_defaultapp_ins), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.android.messaging", PreferenceSetting.getInstance(app).getDefaultSMSApp());
        Intent change = shadowOf(home).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        assertEquals(app.getPackageName(), change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void languageFromGridIsStoredAppliedAndRelaunches() throws Exception {
        final Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The grid is reopened from the options menu once for each language.
        assertEachLanguage(home, () -> select(optionsMenu(home), app.getString(R.string.menu_language)));
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, so the reflective menu helpers can
     * run inside lambdas.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Picks each entry of the language grid in turn: its locale is the language the entry names. */
    private void assertEachLanguage(Activity screen, Step openGrid) throws Exception {
        // The grid's adapter must offer the lan array's labels in the same order.
        String[] names = app.getResources().getStringArray(R.array.lan);
        for (int position = 0; position < names.length; position++) {
            openGrid.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            GridView grid = (GridView) dialog.findViewById(R.id.grid_lang);
            assertEquals(names[position], grid.getAdapter().getItem(position));
            // The click passes the row view built for that position, as a real tap would.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
            shadowOf(Looper.getMainLooper()).idle();

            // After a pick, the dialog closes, the position is stored under language, the screen's
            // locale changes, and LauncherScreen is restarted with CLEAR_TOP.
            assertFalse(dialog.isShowing());
            assertEquals(position, prefs.getInt("language", -1));
            String applied = screen.getResources().getConfiguration().locale.getDisplayLanguage(Locale.ENGLISH);
            // Only first words are compared: the label's first word against the first word of the
            // applied locale's English display name. The label also serves as the failure message.
            assertEquals(names[position], names[position].split(" ")[0], applied.split(" ")[0]);
            Intent relaunch = shadowOf(screen).getNextStartedActivity();
            assertEquals(LauncherScreen.class.getName(), relaunch.getComponent().getClassName());
            assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void overflowItemsOpenTheirScreens() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Menu menu = optionsMenu(home);

        // Share opens a chooser that wraps an ACTION_SEND whose text ends with an id parameter
        // naming this package.
        select(menu, app.getString(R.string.home_btn_shareapp));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.weldenia.autosmspro"));

        select(menu, app.getString(R.string.home_btn_about));
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());

        select(menu, app.getString(R.string.home_btn_help));
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());

        select(menu, app.getString(R.string.text_setting));
        Intent setting = shadowOf(home).getNextStartedActivity();
        assertEquals(Setting.class.getName(), setting.getComponent().getClassName());

        // Rate opens a VIEW intent whose data ends with the same id parameter.
        select(menu, app.getString(R.string.home_btn_rateapp));
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().endsWith("id=com.weldenia.autosmspro"));
    }

    @Test
    public void settingStoresItsChoices() throws Exception {
        // Setting shows the same default-app prompt as Home; confirming it must store the old
        // default and start the change request.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        final Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.messaging", PreferenceSetting.getInstance(app).getDefaultSMSApp());
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(setting).getNextStartedActivity().getAction());

        // Each pair is a switch id, kept as text, and the boolean preference key that switch
        // controls.
        String[][] switches = {{"" + R.id.chk_calonoff, "calsync"}, {"" + R.id.chk_notionoff, "notification"},
                {"" + R.id.chk_appendtime, "append_sms"}, {"" + R.id.chk_sentonoff, "key_sent_on_off"},
                {"" + R.id.chk_delonoff, "key_delivered_on_off"}, {"" + R.id.chk_twelhour, "timeformate"},
                {"" + R.id.chk_receivedmsg, "receivedmsg"}};
        for (String[] s : switches) {
            Switch sw = (Switch) setting.findViewById(Integer.parseInt(s[0]));
            assertLabelled(sw);
            // The preference's current value (false when absent) must match the switch, and a tap
            // must flip it. Passing was as the default makes a key that was never written fail the
            // check.
            boolean was = prefs.getBoolean(s[1], false);
            assertEquals(s[1], was, sw.isChecked());
            tap(sw);
            assertEquals(s[1], !was, prefs.getBoolean(s[1], was));
        }

        // The sound row starts the ringtone picker for a result; the picked URI sent back must be
        // stored as text under myringtone.
        setting.findViewById(R.id.text_sound).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(setting).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("myringtone", null));

        // Here the language grid is opened from Setting's own button instead of the menu.
        assertEachLanguage(setting, () -> {
            setting.findViewById(R.id.btn_langauge).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    /** The label beside a switch names its setting (rey's Switch draws no text of its own). */
    static void assertLabelled(View sw) {
        // The label is taken as the first child of the switch's parent; its text must equal the
        // switch's content description.
        TextView label = (TextView) ((ViewGroup) sw.getParent()).getChildAt(0);
        assertTrue(label.isShown());
        assertEquals(sw.getContentDescription().toString(), label.getText().toString());
    }

    /** A finger's tap on a view (rey's Switch toggles on touch, not on performClick). */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // The touch lands at the centre of the view.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // A DOWN and an UP at the same point 50 ms apart make a tap; the looper is then drained so
        // the toggle's listeners run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dateFormatFromSettingChangesScheduledDate() {
        // AsyncTasks run inline on the calling thread, so the list has loaded by the time
        // scheduledDate reads it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SMSDetail sms = new SMSDetail();
        sms.logid = 1;
        sms.active = 1;
        // Built in the default time zone, which the list also uses to format the time, so the
        // expected text does not depend on the machine's zone.
        sms.date = new GregorianCalendar(2031, Calendar.MARCH, 9, 14, 5).getTimeInMillis();
        sms.messge = "Dentist at three";
        sms.reciptDetail = "Ann";
        sms.repeatDays = "";
        AutoSMSAdapter db = new AutoSMSAdapter(app);
        db.open();
        db.insertEntry(sms);
        db.close();
        // The default format shows day, short month name, year and 12-hour time.
        assertEquals("09 Mar 2031 02:05 PM", scheduledDate());

        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        Spinner format = (Spinner) setting.findViewById(R.id.spin_timeformate);
        format.performClick();
        // Choosing position 6 of the format spinner must switch the list to year-month-day with
        // the same 12-hour time.
        format.performItemClick(null, 6, 6);
        assertEquals("2031-03-09 02:05 PM", scheduledDate());
    }

    /** The date of the first row of the scheduled list, opened from Home. */
    private String scheduledDate() {
        // Each call builds a new Home and a new list, so the list reads whichever format is stored
        // at that moment.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btn_scheduled).performClick();
        // The list is started from Home's recorded intent, so it gets the extras Home puts in.
        ViewMessages list = Robolectric.buildActivity(ViewMessages.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        // Row 0 is built straight from the adapter, not taken from the ListView's children.
        View row = rows.getAdapter().getView(0, null, rows);
        return ((TextView) row.findViewById(R.id.tvtime)).getText().toString();
    }

    @Test
    public void helpAndAboutShowTheirTextsAndHelpLeadsOn() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(app.getString(R.string.text_about2), ((TextView) about.findViewById(R.id.abouttext2)).getText().toString());

        // Each pair is a Help shortcut and the screen it must start; a new Help is built on every
        // pass because the click finishes it.
        Object[][] shortcuts = {{R.id.btn_newsmstitle, ComposeSingleSMS.class}, {R.id.btn_schedulesmstitle, ViewMessages.class},
                {R.id.btn_smshistorytitle, DisplayMessageThread.class}, {R.id.btn_smslogtitle, DeliveryLog.class}};
        for (Object[] shortcut : shortcuts) {
            Help help = Robolectric.buildActivity(Help.class).setup().get();
            assertEquals(app.getString(R.string.text_help13), ((TextView) help.findViewById(R.id.text13)).getText().toString());
            help.findViewById((Integer) shortcut[0]).performClick();
            Intent next = shadowOf(help).getNextStartedActivity();
            assertEquals(((Class<?>) shortcut[1]).getName(), next.getComponent().getClassName());
            // Help finishes itself after starting the shortcut's screen.
            assertTrue(help.isFinishing());
        }
    }
}
