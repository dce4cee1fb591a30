/*
 * Checks two things about a fresh start. First, the launcher screen hands over to Home, and every
 * main button is present there. Second, the application's onCreate writes default preferences and
 * seeds the templates only when the stored version differs. The test calls onCreate again by hand
 * to act as a later launch.
 */
package com.weldenia.autosmspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.example.database.AutoSMSAdapter;
import com.weldenia.data.PreferenceSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherReachesHomeWithItsButtons() {
        LauncherScreen launcher = Robolectric.setupActivity(LauncherScreen.class);
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        Home home = Robolectric.buildActivity(Home.class, next).setup().get();
        int[] ids = {R.id.btn_new, R.id.btn_forward, R.id.btn_delivery, R.id.btn_backupandrestore,
                R.id.btn_history, R.id.btn_scheduled, R.id.btn_autoreply};
        for (int id : ids) {
            assertTrue(home.findViewById(id) instanceof Button);
        }
    }

    @Test
    public void firstRunWritesDefaultsAndSeedsTemplatesOncePerVersion() {
        AutoSMSPro app = (AutoSMSPro) RuntimeEnvironment.getApplication();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        // The first-run key holds the version that last ran, 28 here, so a later onCreate under
        // the same value skips the seeding.
        assertEquals(28, pref.getInt("firsttime", 0));
        assertEquals(4, pref.getInt("dateformate", 0));
        assertTrue(pref.getBoolean("receivedmsg", false));
        assertTrue(pref.getBoolean("backup_sdcard", false));
        assertFalse(pref.getBoolean("backup_dropbox", true));
        // Twelve seeded templates, and the notice flag stays off on a fresh install.
        assertEquals(12, templates(app));
        assertFalse(PreferenceSetting.getInstance(app).isShowDialog());

        // A template the user deleted stays deleted while the versionCode is the same.
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        db.deleteTemplateEntry(1);
        db.close();
        pref.edit().putInt("dateformate", 2).commit();
        // A second onCreate stands for the next launch: the counts of 11 templates and date format
        // 2 below show that neither the seeding nor the defaults ran again.
        app.onCreate();
        assertEquals(11, templates(app));
        assertEquals(2, pref.getInt("dateformate", 0));

        // An upgrade from versionCode 27 seeds again, keeps the user's settings and flags the notice.
        pref.edit().putInt("firsttime", 27).commit();
        app.onCreate();
        // Twelve rather than 23, so the reseed does not add a second copy of the eleven templates
        // that were kept.
        assertEquals(12, templates(app));
        assertEquals(2, pref.getInt("dateformate", 0));
        assertTrue(PreferenceSetting.getInstance(app).isShowDialog());
    }

    /**
     * Counts the rows of getALLTemplate through its own adapter, and closes both the cursor and
     * the adapter before the next onCreate opens the database again.
     */
    private static int templates(AutoSMSPro app) {
        AutoSMSAdapter db = new AutoSMSAdapter(app).open();
        Cursor c = db.getALLTemplate();
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }
}
