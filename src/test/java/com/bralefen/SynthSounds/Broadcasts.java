package com.bralefen.SynthSounds;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records the app's local broadcasts of the given actions, and waits for them on the main looper.
 */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    Intent await(String action) throws InterruptedException {
        return await(action, 1);
    }

    /**
     * Returns the count-th broadcast of the action, idling the main looper for up to ten seconds.
     */
    Intent await(String action, int count) throws InterruptedException {
        until(() -> find(action, count) != null);
        return find(action, count);
    }

    /**
     * Waits for the first broadcast of the action and removes it, so the next call takes the next.
     */
    Intent take(String action) throws InterruptedException {
        Intent intent = await(action);
        received.remove(intent);
        return intent;
    }

    private Intent find(String action, int count) {
        int seen = 0;
        for (Intent intent : received) {
            if (action.equals(intent.getAction()) && ++seen == count) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Idles the main looper until done, for up to ten seconds.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out waiting");
        }
    }

    /**
     * The last word of each action received, in order.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return actions;
    }
}
