package com.weldenia.autosmspro;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabActivity, TabHost and TabSpec run. Robolectric's default shadows
 * keep the tabs in a list, never add their indicators to the TabWidget and hand out a TabHost
 * that is not the layout's, while ViewContact and ViewTemplate colour the indicators on each tab
 * change. Use with @Config(shadows = {RealTabs.Activity.class, RealTabs.Host.class,
 * RealTabs.Spec.class}).
 */
public class RealTabs {
    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
