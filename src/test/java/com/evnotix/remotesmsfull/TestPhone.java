package com.evnotix.remotesmsfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import phone.PhoneSetup;

/** Test helpers: the phone set up as the start sets it, a free port, and waiting on threads. */
final class TestPhone {

    static Application app;

    static SharedPreferences setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PhoneSetup.setUp(app);
        RemoteSMS.running = false;
        RemoteSMS.HAS_STARTED = false;
        RemoteSMS.loopHandler = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("sms_port", String.valueOf(freePort())).commit();
        return prefs;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
