package com.renvaro.testing;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app's screens as Android does; {@link StandIn#end} ends them as Android would once
 * the test is over, so their onDestroy removes their listeners.
 */
public final class Screens {

    /**
     * Holds every controller started since the last endAll, across tests; a test that never calls
     * endAll leaves its screens for the next one to end.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private Screens() {
    }

    public static <A extends Activity> A start(Class<A> type) {
        return start(type, null);
    }

    public static <A extends Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent);
        // Added before setup, so a screen whose setup throws is still closed by endAll.
        started.add(controller);
        // setup runs the screen through create, start, resume and visible, so the returned
        // activity is already showing.
        return controller.setup().get();
    }

    /** Ends the screens started since the last call, the last first, as Android would. */
    public static void endAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).close();
        }
        started.clear();
    }
}
