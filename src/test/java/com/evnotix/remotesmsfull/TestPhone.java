/*
 * Resets state that the tests share through statics before each test: the phone setup, the main
 * activity's running and started flags and its loop handler, and everything under DATAPATH. It
 * then stores a free port as sms_port and returns the default preferences. await polls a
 * condition, idling the main looper between checks, for work that finishes on other threads.
 */
package com.evnotix.remotesmsfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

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
        if (RemoteSMS.DATAPATH.exists()) {
            try (Stream<Path> files = Files.walk(RemoteSMS.DATAPATH.toPath())) {
                // Reverse order lists children before their parents, so each directory is already
                // empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("sms_port", String.valueOf(freePort())).commit();
        return prefs;
    }

    /**
     * Port 0 lets the system choose a free port, and the socket is closed again so the service can
     * bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms give the five seconds. The looper is idled before each check, so a
        // condition that already holds returns after one idle and no sleep.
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
