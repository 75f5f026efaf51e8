package com.dalnerel.interinsuranceDev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher would and prints the track titles the screen shows:
 * {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        System.out.println(String.join("\n", shownTitles(start())));
    }

    /** The track titles the screen shows, in order. */
    static String[] shownTitles(Audioplayer_1597067623_a865376683 activity) {
        RecyclerView trackList = activity.trackList;
        String[] titles = new String[trackList.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) trackList.getChildAt(i)).getText().toString();
        }
        return titles;
    }

    /** Launches the player screen and does the host's part until nothing is left to run. */
    static Audioplayer_1597067623_a865376683 start() {
        newProcess();
        Audioplayer_1597067623_a865376683 activity = Robolectric.buildActivity(Audioplayer_1597067623_a865376683.class)
                .setup().get();
        runHost();
        return activity;
    }

    /**
     * Android starts the app in a new process, with no local receivers; Robolectric keeps the
     * support library's LocalBroadcastManager singleton from one test to the next, so it is dropped.
     */
    static void newProcess() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs each service intent the app has started, as Android would, and idles the main looper, so
     * the broadcasts arrive, until no intent is left.
     */
    static void runHost() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = application.getNextStartedService()) != null;) {
            Class<?> service;
            try {
                service = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create()
                        .handleIntent().destroy();
            } else {
                Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Idles the main looper, where work done on other threads reports back, until the condition
     * holds, for at most ten seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
