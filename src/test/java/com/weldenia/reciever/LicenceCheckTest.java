/*
 * Robolectric tests of the licence path. A connectivity broadcast, with Wi-Fi up and the last
 * check over a day old, starts both GetEmailService and CheckLiecenseService. Running the check
 * stores "0" as the licensed value, and Home then finishes and opens LiecenceScreen. A second test
 * runs GetEmailService before and after a device account exists. PreferenceSetting's cached
 * instance is shared state, so it is cleared around each test.
 */
package com.weldenia.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.weldenia.autosmspro.Home;
import com.weldenia.autosmspro.LiecenceScreen;
import com.weldenia.autosmspro.R;
import com.weldenia.data.PreferenceSetting;
import com.weldenia.service.CheckLiecenseService;
import com.weldenia.service.GetEmailService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

/** Network change → daily licence check (always refused) → LiecenceScreen; GetEmailService. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    private Application app;

    /** PreferenceSetting keeps one instance per process; each test has a new app and preferences. */
    @Before
    @After
    public void forgetPreferenceSetting() throws Exception {
        // Reads the private static field by reflection, so renaming it in PreferenceSetting makes
        // every test here fail with NoSuchFieldException; the null target below works because the
        // field is static.
        Field store = PreferenceSetting.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void networkChangeAfterADayRefusesLicenceAndHomeOpensLicenceScreen() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so the receiver sees the device online when the broadcast
        // arrives.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // 25 hours back, one hour past the day between checks.
        PreferenceSetting.getInstance(app).setLastCheckTime(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);

        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idling the main looper delivers the broadcast and runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The two services may start in either order, so they are compared as sets of class names.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertEquals(new HashSet<>(Arrays.asList(GetEmailService.class.getName(), CheckLiecenseService.class.getName())),
                new HashSet<>(Arrays.asList(first.getComponent().getClassName(), second.getComponent().getClassName())));
        Intent check = first.getComponent().getClassName().equals(CheckLiecenseService.class.getName()) ? first : second;

        // The check runs from the very intent the receiver built, with flags 0 and start id 1.
        Robolectric.buildService(CheckLiecenseService.class, check).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", PreferenceSetting.getInstance(app).getLiecensedValue());

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // With the stored value "0", Home finishes during setup and starts the licence screen
        // instead.
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LiecenceScreen.class.getName(), next.getComponent().getClassName());
        // Built from the intent Home started, so the screen gets whatever extras Home put on it.
        LiecenceScreen screen = Robolectric.buildActivity(LiecenceScreen.class, next).setup().get();
        assertEquals(app.getString(R.string.licence_title),
                ((TextView) screen.findViewById(R.id.text_licence_title)).getText().toString());
        // Showing the screen leaves the refused value unchanged.
        assertEquals("0", PreferenceSetting.getInstance(app).getLiecensedValue());
    }

    @Test
    public void getEmailServiceSetsFlagOnlyOnceAnAccountExists() {
        Robolectric.buildService(GetEmailService.class, new Intent(app, GetEmailService.class)).create().startCommand(0, 1);
        // Robolectric's AccountManager holds no accounts yet, so the flag stays unset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isemailsent", false));

        // A Google-type account; once it exists, a fresh run of the service sets the flag.
        shadowOf(AccountManager.get(app)).addAccount(new Account("owner@example.com", "com.google"));
        Robolectric.buildService(GetEmailService.class, new Intent(app, GetEmailService.class)).create().startCommand(0, 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isemailsent", false));
    }
}
