/*
 * Registers itself with LocalBroadcastManager for the given actions and keeps every matching
 * intent in arrival order. await and last search that list from newest to oldest, so tests clear
 * received between steps when an older intent could otherwise match.
 */
package com.mivorio.dev396765.app379971;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions, for tests. */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper, letting worker threads run, until a broadcast of the action arrives. */
    Intent await(String action) throws InterruptedException {
        // Gives up after 10 seconds of wall time, failing with a list of every recorded action.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // LocalBroadcastManager delivers broadcasts through the main looper, so idling it is
            // what moves sent intents into received.
            ShadowLooper.idleMainLooper();
            Intent intent = last(action);
            if (intent != null) return intent;
            // The short sleep gives worker threads time to make progress between idles.
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action + " in " + actions());
    }

    Intent last(String action) {
        // Scans from newest to oldest and returns the latest match, or null if there is none.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) return received.get(i);
        }
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) actions.add(intent.getAction());
        return actions;
    }
}
