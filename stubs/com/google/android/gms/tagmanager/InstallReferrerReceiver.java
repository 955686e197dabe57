/*
 * Logs the referrer under the TagManager tag, then stores it asynchronously with apply.
 */
package com.google.android.gms.tagmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Google Tag Manager's install referrer receiver, which no registry serves: it keeps
 * the intent's "referrer" extra in the app's SharedPreferences ("install_referrer").
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.i("TagManager", "install referrer " + referrer);
        context.getSharedPreferences("install_referrer", Context.MODE_PRIVATE).edit()
                .putString("referrer", referrer)
                .apply();
    }
}
