/*
 * Robolectric tests of the home-screen widget. Each test gets the preferences from
 * TestPhone.setUp(), places one Widget with the widget layout, and reads which drawable resource
 * the widget's ImageView was made from. A tap clicks that ImageView and then drains the main
 * looper, so posted work runs before the checks. The tests cover three cases: a tap that starts
 * MyService; taps refused with a toast when the sms_wifi preference is off or Wi-Fi is off; and a
 * running service that shows the on image, is asked to stop by the SWITCH broadcast, and shows off
 * again once destroyed.
 */
package com.evnotix.remotesmsfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import phone.WidgetHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class WidgetTest {

    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        prefs = TestPhone.setUp();
        widgets = shadowOf(AppWidgetManager.getInstance(TestPhone.app));
        // createWidget builds the provider and inflates the layout, and getViewFor later looks up
        // the view by the id it returns.
        widgetId = widgets.createWidget(Widget.class, R.layout.widget);
    }

    private ImageView image() {
        return (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.WidgetImageView);
    }

    private int shown() {
        // Compares by the resource id the drawable was created from, so assertions can name
        // R.drawable values instead of comparing bitmaps.
        return shadowOf(image().getDrawable()).getCreatedFromResId();
    }

    private void tap() {
        image().performClick();
        // Click handling may post to the main looper, and idling runs those tasks so the next
        // assertion sees their effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapStartsTheServiceThroughStart() throws Exception {
        assertEquals(R.drawable.widget_off, shown());
        tap();
        final Intent[] started = new Intent[1];
        // The start may not have happened yet, so TestPhone.await polls. The one-slot array lets
        // the lambda hand back the Intent it found, because a lambda can only capture effectively
        // final locals.
        assertTrue(TestPhone.await(() -> (started[0] = shadowOf(TestPhone.app).getNextStartedService()) != null));
        assertEquals(MyService.class.getName(), started[0].getComponent().getClassName());
        // After a tap the widget shows pending, not on, because the service has only been
        // requested and has not been created.
        assertEquals(R.drawable.widget_pending, shown());
    }

    @Test
    public void tapRefusedWithoutTransportOrAddress() throws Exception {
        prefs.edit().putBoolean("sms_wifi", false).commit();
        tap();
        assertEquals(TestPhone.app.getString(R.string.start_error), ShadowToast.getTextOfLatestToast());

        prefs.edit().putBoolean("sms_wifi", true).commit();
        ((WifiManager) TestPhone.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        tap();
        assertEquals(TestPhone.app.getString(R.string.status_no_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.widget_off, shown());
        // Waits and idles again, so a start that arrived late would already be recorded and the
        // assertNull below cannot pass too early.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(TestPhone.app).getNextStartedService());
    }

    @Test
    public void runningServiceShowsOnAndATapStopsIt() throws Exception {
        // create() runs onCreate only and sends no start command, so the on image comes from the
        // service's creation alone.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.widget_on, shown());
        // The toast ends with the local loopback address and the port MyService listens on.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("http://127.0.0.1:" + MyService.port));

        // The widget's switch broadcast. With the service running, the test expects it to cause a
        // stop request and not a start.
        TestPhone.app.sendBroadcast(new Intent("com.evnotix.remotesmsfull.custom.intent.action.SWITCH"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(TestPhone.app).getNextStoppedService();
        assertEquals(MyService.class.getName(), stopped.getComponent().getClassName());

        // Robolectric only records a stop request. Destroying the controller is what runs
        // onDestroy, and after that the widget returns to the off image.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.widget_off, shown());
    }
}
