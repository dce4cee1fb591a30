package com.weldenia.autosmspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
}
