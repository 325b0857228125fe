/*
 * Checks MyService's life cycle. Starting it binds the configured port, posts one notification and
 * broadcasts update_on to the widget. Destroying it clears the notification and stops accepting on
 * the port. Other tests check that a port the service rejects, or a value that is not a number,
 * becomes 8080, and that a port already taken leaves the service stopped by itself with the
 * port_error toast. Each test gets a fresh free port from TestPhone, and tearDown destroys any
 * service still held in the field.
 */
package com.evnotix.remotesmsfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private SharedPreferences prefs;
    private ServiceController<MyService> service;

    @Before
    public void setUp() throws Exception {
        prefs = TestPhone.setUp();
    }

    @After
    public void tearDown() {
        // A test that destroys the service itself sets the field to null, so tearDown does not
        // destroy it a second time.
        if (service != null) {
            service.destroy();
        }
    }

    private int port() {
        // TestPhone.setUp always stores a number under sms_port, so the empty default is never
        // parsed.
        return Integer.parseInt(prefs.getString("sms_port", ""));
    }

    @Test
    public void runsServerNotifiesAndTellsTheWidgetThenStops() throws Exception {
        service = Robolectric.buildService(MyService.class).create();
        assertTrue(MyService.isRunning());
        assertEquals(port(), MyService.port);
        // Opening and closing a plain socket proves the port accepts connections.
        new Socket("127.0.0.1", port()).close();

        NotificationManager notifications =
                (NotificationManager) TestPhone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // The first broadcast since setup is expected to be the widget's update_on, addressed
        // explicitly to Widget.
        Intent update = shadowOf(TestPhone.app).getBroadcastIntents().get(0);
        assertEquals("update_on", update.getAction());
        assertEquals(Widget.class.getName(), update.getComponent().getClassName());

        service.destroy();
        service = null;
        assertFalse(MyService.isRunning());
        assertEquals(0, shadowOf(notifications).size());
        // A ConnectException shows that nothing listens on the port any more.
        try {
            new Socket("127.0.0.1", port()).close();
            throw new AssertionError("the port still accepts connections");
        } catch (ConnectException expected) {
        }
    }

    /**
     * Both a low value (1024) and a value that is not a number are expected to end at 8080.
     */
    @Test
    public void portOutsideTheRangeFallsBackTo8080() throws Exception {
        // no transport: the port is worked out but nothing binds it
        prefs.edit().putBoolean("sms_wifi", false).putString("sms_port", "1024").commit();
        service = Robolectric.buildService(MyService.class).create();
        assertEquals(8080, MyService.port);

        prefs.edit().putString("sms_port", "port").commit();
        // This second service is not kept in the field, so tearDown destroys only the first.
        // isRunning stays false because no transport is enabled.
        Robolectric.buildService(MyService.class).create();
        assertEquals(8080, MyService.port);
        assertFalse(MyService.isRunning());
    }

    @Test
    public void portInUseLeavesTheServiceStoppedWithThePortError() throws Exception {
        // Holding the port for the whole block makes the service's bind fail. try-with-resources
        // frees the port afterwards.
        try (ServerSocket taken = new ServerSocket(port())) {
            service = Robolectric.buildService(MyService.class).create();
            assertFalse(MyService.isRunning());
            assertEquals(TestPhone.app.getString(R.string.port_error), ShadowToast.getTextOfLatestToast());
            // isStoppedBySelf shows that the service called stopSelf after the failure, rather
            // than being destroyed from outside.
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
    }
}
