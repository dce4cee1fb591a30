/*
 * Accepts broadcasts but takes no action, since onReceive has an empty body.
 */
package com.weldenia.autosmspro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        //don't react to the event
    }
}
