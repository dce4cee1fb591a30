/*
 * Drives the app's backup and restore screens end to end under Robolectric. Each test opens the
 * backup screen through Home, sets checkboxes, taps a button, then runs the service that tap
 * started by hand and checks the XML files, rows, alarms, toasts or result text it leaves. setUp
 * seeds two SMS, two scheduled rows and two delivery rows, which is why most counts expected are
 * 2. AsyncTasks run inline and the main looper is idled by hand, so each test must tap, then call
 * runStartedService, then assert. Restore tests move from BackupAndRestore to ManageBackup to the
 * view screens by building each activity from the intent the previous one started.
 */
package com.weldenia.autosmspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.database.AutoSMSAdapter;
import com.weldenia.autosmspro.Utils.FunctionsUtil;
import com.weldenia.data.DeliveryLog;
import com.weldenia.data.SMSDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Backup and restore, from Home's backup button: a backup now to the SD card and to the Dropbox
 * stand-in, the choice of what to back up, restore from ManageBackup, and the scheduled backup.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * A fresh folder per test, deleted afterwards; setUp passes its path to the app through the
     * dropbox.stub.dir property, and the Dropbox tests look for their output in its AutoSMSSender
     * subfolder.
     */
    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    private Application app;
    private DeviceStore store;
    /**
     * One day ahead so both scheduled rows lie in the future; the restore test expects the rearmed
     * alarm at exactly this time because the first row uses it and the second is a minute later.
     */
    private final long future = System.currentTimeMillis() + 86400000L;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs every AsyncTask on the calling thread, so the service's chain of tasks has finished
        // by the time runStartedService returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set before any screen is opened, so every backup in the test sees this test's own
        // folder.
        System.setProperty("dropbox.stub.dir", dropbox.getRoot().getPath());
        // The two SMS dated 1000 and 2000 are what the messages file holds, and their dates fix
        // the order the restore test reads them back in.
        store = DeviceStore.install();
        store.addSms("5551001", "Running late, see you at 6", 1000, 1);
        store.addSms("5551002", "see you", 2000, 2);
        // Log ids 1 and 2 and numbers 5551001 and 5551002 are what the restore and view tests
        // check for afterwards.
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        db.insertEntry(scheduled(1, "5551001", "Ann", "first message", future));
        db.insertEntry(scheduled(2, "5551002", "Bob", "second message", future + 60000));
        db.insertDelivery(log(1, "5551001", "first message"));
        db.insertDelivery(log(2, "5551002", "second message"));
        db.close();
    }

    @After
    public void tearDown() {
        // Cleared so the path of a deleted folder does not leak into later tests in the same JVM.
        System.clearProperty("dropbox.stub.dir");
    }

    @Test
    public void backupNowToSdCardWritesTheThreeFilesAndShowsTheResult() throws Exception {
        BackupAndRestore screen = openBackupScreen();
        // "All SMS messages" starts unticked, so this click adds the third file; scheduled and
        // delivered are ticked by default, as the test that unticks them shows.
        screen.findViewById(R.id.chk_backup_messages).performClick();
        assertEquals(screen.getString(R.string.backup_done), backUpNow(screen));
        // Two message elements per file, one for each seeded row of that kind.
        assertEquals(Arrays.asList(2, 2, 2), messageCounts(autoSmsDir(), "scheduledsms_", "deliveredsms_", "allmessage_"));
    }

    @Test
    public void backupNowWithDropboxSignedInLandsInTheStandInFolder() throws Exception {
        BackupAndRestore screen = openBackupScreen();
        screen.findViewById(R.id.chk_backup_dropbox).performClick();
        screen.findViewById(R.id.btn_dropbox_signin).performClick();
        screen.findViewById(R.id.chk_backup_messages).performClick();
        assertEquals(screen.getString(R.string.backup_done), backUpNow(screen));
        // With Dropbox ticked and signed in, the three files are read from the AutoSMSSender
        // folder under the temporary root rather than from the AutoSMS folder on external storage.
        assertEquals(Arrays.asList(2, 2, 2), messageCounts(new File(dropbox.getRoot(), "AutoSMSSender"),
                "scheduledsms_", "deliveredsms_", "allmessage_"));
    }

    @Test
    public void backupNowWithNothingSelectedWritesNoFile() {
        BackupAndRestore screen = openBackupScreen(); // "All SMS messages" starts off
        screen.findViewById(R.id.chk_backup_scheduledsms).performClick();
        screen.findViewById(R.id.chk_backup_deliveredsms).performClick();
        // backUpNow is not used because there is no result line to check, only the absence of
        // files.
        screen.findViewById(R.id.btn_backupnow).performClick();
        runStartedService();

        // Only names ending in .xml are counted, so anything else in the folder does not affect
        // the result.
        assertEquals(0, autoSmsDir().list((d, n) -> n.endsWith(".xml")).length);
    }

    @Test
    public void restoreOfTheScheduledFileBringsTheMessagesBackAndRearmsTheAlarm() {
        BackupAndRestore screen = openBackupScreen();
        // Defaults only, so just the scheduled and delivered files are written, which is why
        // ManageBackup lists two entries below.
        screen.findViewById(R.id.btn_backupnow).performClick();
        runStartedService();
        // With the table emptied, any scheduled row found afterwards must have come from the
        // restore.
        removeScheduledRows();

        ManageBackup manage = openManageBackup(screen);
        assertEquals(2, ((ListView) manage.findViewById(R.id.list_view)).getAdapter().getCount());
        clickInMenu(manage, "scheduledsms_", R.id.btn_restore);

        assertScheduledNumbers("5551001", "5551002");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        // The next alarm is the earlier of the two restored rows: future, not future + 60000.
        assertEquals(future, alarm.triggerAtTime);
        assertEquals("com.weldenia.reciever.SMSReciever.ACTION_ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void restoreOfTheMessagesFileStoresEachTextAsItWasSent() {
        BackupAndRestore screen = openBackupScreen();
        screen.findViewById(R.id.chk_backup_messages).performClick();
        screen.findViewById(R.id.btn_backupnow).performClick();
        runStartedService();
        // Deleting every SMS means the rows counted below can only come from the restored file.
        app.getContentResolver().delete(android.net.Uri.parse("content://sms"), null, null);

        clickInMenu(openManageBackup(screen), "allmessage_", R.id.btn_restore);

        // Sorting by date gives the 1000 message first and the 2000 message second.
        Cursor c = store.rawQuery("SELECT body FROM sms ORDER BY date");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Running late, see you at 6", c.getString(0));
        c.moveToNext();
        assertEquals("see you", c.getString(0));
        c.close();
    }

    @Test
    public void viewingEachBackupFileListsItsEntriesAndACardRestoresItsMessage() {
        BackupAndRestore screen = openBackupScreen();
        screen.findViewById(R.id.chk_backup_messages).performClick();
        screen.findViewById(R.id.btn_backupnow).performClick();
        runStartedService();
        removeScheduledRows();
        ManageBackup manage = openManageBackup(screen);

        clickInMenu(manage, "deliveredsms_", R.id.btn_view);
        ViewDeliveryBackup delivery = Robolectric.buildActivity(ViewDeliveryBackup.class,
                shadowOf(manage).getNextStartedActivity()).setup().get();
        // Idling lets the view screen finish loading the file before its adapter is counted.
        idle();
        assertEquals(2, ((RecyclerView) delivery.findViewById(R.id.cards)).getAdapter().getItemCount());

        clickInMenu(manage, "allmessage_", R.id.btn_view);
        ViewMessageBackup messages = Robolectric.buildActivity(ViewMessageBackup.class,
                shadowOf(manage).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(2, ((ListView) messages.findViewById(R.id.list_view)).getAdapter().getCount());

        clickInMenu(manage, "scheduledsms_", R.id.btn_view);
        ViewScheduledBackup scheduled = Robolectric.buildActivity(ViewScheduledBackup.class,
                shadowOf(manage).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView cards = scheduled.findViewById(R.id.cards);
        // Without measure and layout the RecyclerView creates no child views, and getChildAt would
        // return null.
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 2000);
        // Child 1 is the second card, 5551002; the scheduled rows were removed before, so that
        // number must be the only row afterwards.
        cards.getChildAt(1).findViewById(R.id.retransmit_item).performClick();
        assertScheduledNumbers("5551002");
    }

    @Test
    public void aMessageCardRestoresAReadMessageAsRead() {
        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Every seeded SMS is marked read before the backup, so the row restored from the card
        // must still have read = 1.
        app.getContentResolver().update(android.net.Uri.parse("content://sms"), read, null, null);
        BackupAndRestore screen = openBackupScreen();
        screen.findViewById(R.id.chk_backup_messages).performClick();
        screen.findViewById(R.id.btn_backupnow).performClick();
        runStartedService();
        app.getContentResolver().delete(android.net.Uri.parse("content://sms"), null, null);
        ManageBackup manage = openManageBackup(screen);
        clickInMenu(manage, "allmessage_", R.id.btn_view);
        ListView cards = Robolectric.buildActivity(ViewMessageBackup.class,
                shadowOf(manage).getNextStartedActivity()).setup().get().findViewById(R.id.list_view);
        idle();
        // getView builds row 0 directly, so no layout pass is needed before clicking its restore
        // button.
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.btn_restore).performClick();
        Cursor c = store.rawQuery("SELECT read FROM sms");
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void viewingACutOffBackupFileShowsTheError() throws Exception {
        assertTrue(autoSmsDir().mkdirs());
        // Map.of gives no fixed order, but each pass is independent, so order does not matter.
        Map<String, Class<? extends Activity>> screens = Map.of("deliveredsms_", ViewDeliveryBackup.class,
                "allmessage_", ViewMessageBackup.class, "scheduledsms_", ViewScheduledBackup.class);
        for (String prefix : screens.keySet()) {
            // Each file is cut off inside an attribute value, so it cannot be parsed as XML.
            Files.write(new File(autoSmsDir(), prefix + "1.xml").toPath(), "<messages><message sms=\"Hi".getBytes());
        }
        ManageBackup manage = openManageBackup(openBackupScreen());
        for (Map.Entry<String, Class<? extends Activity>> screen : screens.entrySet()) {
            // Counting before each click makes the check exactly one new toast per screen; the
            // prefix is the assertion message, so a failure names the screen.
            int toasts = ShadowToast.shownToastCount();
            clickInMenu(manage, screen.getKey(), R.id.btn_view);
            Robolectric.buildActivity(screen.getValue(), shadowOf(manage).getNextStartedActivity()).setup();
            idle();
            assertEquals(screen.getKey(), toasts + 1, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void aDeliveryBackupCardReusedAfterAnUnknownStatusShowsItsStatus() {
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        DeliveryLog unknown = log(3, "5551003", "third message");
        unknown.isSent = -2;
        // Sent and delivered are both -2 for this third row only; the other two rows keep 1 from
        // log.
        unknown.isDelivered = -2;
        db.insertDelivery(unknown);
        db.close();
        BackupAndRestore backup = openBackupScreen();
        backup.findViewById(R.id.btn_backupnow).performClick();
        runStartedService();
        ManageBackup manage = openManageBackup(backup);
        clickInMenu(manage, "deliveredsms_", R.id.btn_view);
        RecyclerView cards = Robolectric.buildActivity(ViewDeliveryBackup.class,
                shadowOf(manage).getNextStartedActivity()).setup().get().findViewById(R.id.cards);
        idle();
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = cards.getAdapter();
        // One holder is created and rebound for every position, the way a recycled view would be.
        RecyclerView.ViewHolder card = adapter.createViewHolder(cards, 0);
        // With three rows this binds positions 0, 1, 2, 0, 1, 2, so a normal card is also bound
        // right after the -2 card and must have its visibility restored.
        for (int i = 0; i < 2 * adapter.getItemCount(); i++) { // each card bound twice into one view
            adapter.bindViewHolder(card, i % adapter.getItemCount());
            // The card is identified by its message text, since the third row is the only one with
            // "third message".
            boolean known = !((TextView) card.itemView.findViewById(R.id.tvmessage)).getText().toString().equals("third message");
            for (int id : new int[]{R.id.sent, R.id.tvsent, R.id.delivered, R.id.tvdelivered}) {
                assertEquals(known ? View.VISIBLE : View.INVISIBLE, card.itemView.findViewById(id).getVisibility());
            }
        }
    }

    @Test
    public void aBackupThatCannotWriteItsFileShowsFailure() throws Exception {
        // A plain file named AutoSMS takes the place of the folder, so the backup cannot write
        // there.
        assertTrue(autoSmsDir().createNewFile());
        BackupAndRestore screen = openBackupScreen();
        assertEquals(screen.getString(R.string.backup_failed), backUpNow(screen));
        TextView result = (TextView) screen.findViewById(R.id.text_backupresult);

        // Dropbox, once its style sheets are uploaded
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("xlsupload", true).commit();
        screen.findViewById(R.id.chk_backup_dropbox).performClick();
        screen.findViewById(R.id.btn_dropbox_signin).performClick();
        screen.findViewById(R.id.btn_backupnow).performClick();
        // Before the service runs, the result line shows the running text; only after
        // runStartedService does it change.
        assertEquals(screen.getString(R.string.backup_running), result.getText().toString());
        runStartedService();
        // The AutoSMS file is still in place, so the Dropbox run also ends in failure.
        assertEquals(screen.getString(R.string.backup_failed), result.getText().toString());
    }

    @Test
    public void aMessagesFileThatCannotBeWrittenShowsFailure() {
        // a folder stands where the messages file of each of the next few seconds would go
        for (int s = 0; s < 10; s++) {
            // Names come from the same date conversion for each of the next ten seconds, so the
            // test depends on the backup naming its file within that window.
            assertTrue(new File(autoSmsDir(), "allmessage_" + FunctionsUtil.convertMillSecondsToDateForXMLUpload(app,
                    System.currentTimeMillis() + s * 1000L) + ".xml").mkdirs());
        }
        BackupAndRestore screen = openBackupScreen();
        screen.findViewById(R.id.chk_backup_messages).performClick();
        assertEquals(screen.getString(R.string.backup_failed), backUpNow(screen));
    }

    @Test
    public void aDropboxUploadThatFailsShowsFailure() throws Exception {
        // A plain file named AutoSMSSender in the root blocks the folder the upload writes into.
        assertTrue(new File(dropbox.getRoot(), "AutoSMSSender").createNewFile());
        BackupAndRestore screen = openBackupScreen();
        screen.findViewById(R.id.chk_backup_dropbox).performClick();
        screen.findViewById(R.id.btn_dropbox_signin).performClick();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("xlsupload", true).commit();
        assertEquals(screen.getString(R.string.backup_failed), backUpNow(screen));
    }

    @Test
    public void theScheduledBackupAlarmRunsABackup() throws Exception {
        BackupAndRestore screen = openBackupScreen();
        ((Spinner) screen.findViewById(R.id.spinner_backuprepeat)).setSelection(1);
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals("dropbox_action_alarm", shadowOf(alarm.operation).getSavedIntent().getAction());

        // Sending the PendingIntent and idling delivers the broadcast, which starts the backup
        // service that runStartedService then runs.
        alarm.operation.send();
        idle();
        runStartedService();

        // Only two files appear because the alarm backup uses the default ticks, which leave out
        // the messages file.
        assertEquals(Arrays.asList(2, 2), messageCounts(autoSmsDir(), "scheduledsms_", "deliveredsms_"));
    }

    /**
     * Going through Home's button means the screen is built from the intent Home itself creates.
     */
    private BackupAndRestore openBackupScreen() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.btn_backupandrestore).performClick();
        return Robolectric.buildActivity(BackupAndRestore.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private ManageBackup openManageBackup(BackupAndRestore screen) {
        screen.findViewById(R.id.btn_openrestore).performClick();
        ManageBackup manage = Robolectric.buildActivity(ManageBackup.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // Idling lets ManageBackup list the backup files before the caller reads its list.
        idle();
        return manage;
    }

    /** Opens the menu of the backup file with this prefix and clicks one of its buttons. */
    private static void clickInMenu(ManageBackup manage, String prefix, int button) {
        // Relies on the positions in mFileNames matching the adapter's positions; the chosen
        // button is looked up under manage.root after the menu icon is clicked, and the first file
        // whose name starts with the prefix is used.
        ListView list = manage.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (manage.mFileNames.get(i).startsWith(prefix)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.img_menu).performClick();
                manage.root.findViewById(button).performClick();
                idle();
                return;
            }
        }
        // Reached only when no listed file starts with the prefix.
        throw new AssertionError("no " + prefix + " file");
    }

    private void removeScheduledRows() {
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        db.removeAllScheduledSMS();
        db.close();
    }

    /**
     * Checks the row count first, then each number in the order getAllSchedueledSMS returns the
     * rows.
     */
    private void assertScheduledNumbers(String... numbers) {
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        Cursor c = db.getAllSchedueledSMS();
        assertEquals(numbers.length, c.getCount());
        for (String number : numbers) {
            c.moveToNext();
            assertEquals(number, c.getString(c.getColumnIndex("editreceiptnumber")));
        }
        c.close();
        db.close();
    }

    /** Taps "Backup now", runs the backup service it starts and returns the result line. */
    private String backUpNow(BackupAndRestore screen) {
        screen.findViewById(R.id.btn_backupnow).performClick();
        runStartedService();
        return ((TextView) screen.findViewById(R.id.text_backupresult)).getText().toString();
    }

    /** Runs the backup service the app started, and its chain of tasks. */
    private void runStartedService() {
        // Idling first runs any queued work that starts the service, so getNextStartedService sees
        // its intent.
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        try {
            // The service class is taken from the intent's component, so whichever service the app
            // chose is the one that runs; an unknown class fails the test.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) passes flags 0 and start id 1, as if the system had started the
            // service once.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Idling again delivers results the service posted to the main thread, such as the result
        // text.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File autoSmsDir() {
        // The folder the SD-card backup writes to, under Robolectric's external storage directory.
        return new File(Environment.getExternalStorageDirectory(), "AutoSMS");
    }

    /** The number of message elements in the one file of each prefix in the folder. */
    private static List<Integer> messageCounts(File dir, String... prefixes) throws Exception {
        Integer[] counts = new Integer[prefixes.length];
        for (int i = 0; i < prefixes.length; i++) {
            String prefix = prefixes[i];
            File[] files = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".xml"));
            // Exactly one file per prefix is required, so a leftover from an earlier backup would
            // fail here.
            assertEquals(prefix, 1, files.length);
            // Parses the whole file with DOM and counts every message element, however deeply
            // nested.
            counts[i] = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[0])
                    .getElementsByTagName("message").getLength();
        }
        return Arrays.asList(counts);
    }

    private static SMSDetail scheduled(int logId, String number, String name, String text, long time) {
        // Fills in just what a scheduled row needs here: active, one recipient whose number and
        // name are copied into the edit fields, and the given time.
        SMSDetail d = new SMSDetail();
        d.logid = logId;
        d.active = 1;
        d.messge = text;
        d.recieptnist = number;
        d.reciptDetail = name;
        d.editnumber = number;
        d.editname = name;
        d.date = time;
        d.repeatDays = "-";
        d.email = "";
        d.bday = "";
        d.type = "0,0,0,0,0";
        return d;
    }

    private static DeliveryLog log(int logId, String number, String text) {
        DeliveryLog l = new DeliveryLog();
        l.logid = logId;
        l.recipients = number;
        l.messge = text;
        // Time is stored as a millisecond string, logId seconds in the past, so log 2 is one
        // second older than log 1.
        l.time = "" + (System.currentTimeMillis() - logId * 1000L);
        // Both flags 1, so a card for these rows shows its sent and delivered views.
        l.isSent = 1;
        l.isDelivered = 1;
        return l;
    }
}
