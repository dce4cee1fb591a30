package com.weldenia.autosmspro;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * SmsManager shadow that keeps every message sent, where Robolectric's keeps only the last:
 * each entry is {destination, text}. Use with @Config(shadows = SentSms.class).
 */
@Implements(SmsManager.class)
public class SentSms extends ShadowSmsManager {
    public static final List<String[]> sent = new ArrayList<>();

    @Implementation
    @Override
    protected void sendTextMessage(String destination, String sc, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        sent.add(new String[]{destination, text});
        super.sendTextMessage(destination, sc, text, sentIntent, deliveryIntent);
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destination, String sc, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        sent.add(new String[]{destination, String.join("", parts)});
        super.sendMultipartTextMessage(destination, sc, parts, sentIntents, deliveryIntents);
    }

    /** divideMessage asks the device's SMS service for the subscription, a service Robolectric lacks. */
    @Implementation
    protected int getSubscriptionId() {
        return getDefaultSmsSubscriptionId();
    }

    @Resetter
    public static void reset() {
        ShadowSmsManager.reset();
        sent.clear();
    }
}
