/*
 * Exercises the main activity with Robolectric. It covers the status text in each state, the
 * checks the connect button makes before starting MyService, autostart, the one-time wipe of the
 * data folder, and the menu entries for settings, about and clearing the cache. Work the activity
 * posts to the main looper or runs elsewhere is waited for by idling the looper or through
 * TestPhone.await, so assertions see its results. Each test starts from TestPhone's reset state
 * with a free port.
 */
package com.evnotix.remotesmsfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RemoteSMSTest {

    // the activity's menu item ids: Menu.FIRST + 4, 5, 6
    private static final int MENU_SETTINGS = 5;
    private static final int MENU_CACHE = 6;
    private static final int MENU_ABOUT = 7;

    private SharedPreferences prefs;
    private ServiceController<MyService> service;

    @Before
    public void setUp() throws Exception {
        prefs = TestPhone.setUp();
        // false marks the first-launch wipe as already done, so launching keeps DATAPATH.
        // firstLaunchWipesTheDataFolderOnce clears all preferences to trigger the wipe.
        prefs.edit().putBoolean("needWipe34", false).commit();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private RemoteSMS launch() {
        RemoteSMS activity = Robolectric.buildActivity(RemoteSMS.class).setup().get();
        // setup() runs create through resume. Idling the main looper afterwards runs anything
        // those steps posted, before the test reads views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String status(RemoteSMS activity) {
        return ((TextView) activity.findViewById(R.id.txt_ip)).getText().toString();
    }

    private Intent startedService() throws Exception {
        final Intent[] started = new Intent[1];
        // A one-element array carries the result out of the lambda, because a lambda cannot assign
        // a local variable. Each getNextStartedService call takes the intent it returns off the
        // queue.
        TestPhone.await(() -> (started[0] = shadowOf(TestPhone.app).getNextStartedService()) != null);
        return started[0];
    }

    private void clickConnect(RemoteSMS activity) {
        activity.findViewById(R.id.buttonConnect).performClick();
    }

    private void wifiOff() {
        ((WifiManager) TestPhone.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
    }

    @Test
    public void connectWithWifiStartsTheService() throws Exception {
        RemoteSMS activity = launch();
        assertEquals(activity.getString(R.string.status_not_running), status(activity));

        clickConnect(activity);
        Intent started = startedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Two refusals. With no transport enabled, the start_error toast appears. With Wi-Fi enabled
     * in the settings but the radio off, a dialog shows status_no_wifi.
     */
    @Test
    public void connectRefusedWithoutTransportOrAddress() throws Exception {
        prefs.edit().putBoolean("sms_wifi", false).commit();
        RemoteSMS activity = launch();
        clickConnect(activity);
        assertTrue(TestPhone.await(() -> activity.getString(R.string.start_error).equals(ShadowToast.getTextOfLatestToast())));

        prefs.edit().putBoolean("sms_wifi", true).commit();
        wifiOff();
        clickConnect(activity);
        String noWifi = activity.getString(R.string.status_no_wifi);
        assertTrue(TestPhone.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noWifi.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Null shows that neither click queued a service start.
        assertNull(shadowOf(TestPhone.app).getNextStartedService());
    }

    /**
     * The status ends with the running server's address, and the scheme follows sms_ssl. Each
     * launch builds a new activity, so it reads the settings as just changed.
     */
    @Test
    public void statusShowsTheAddressOfTheRunningService() throws Exception {
        service = Robolectric.buildService(MyService.class).create();
        assertTrue(status(launch()).endsWith("\n\nhttp://127.0.0.1:" + MyService.port));

        prefs.edit().putBoolean("sms_ssl", true).commit();
        assertTrue(status(launch()).endsWith("\n\nhttps://127.0.0.1:" + MyService.port));

        // With Wi-Fi off and sms_adb on, the whole status is the adb text with {port} replaced by
        // the port number.
        wifiOff();
        prefs.edit().putBoolean("sms_adb", true).commit();
        RemoteSMS activity = launch();
        assertEquals(activity.getString(R.string.status_running_adb).replace("{port}", String.valueOf(MyService.port)),
                status(activity));
    }

    @Test
    public void autostartStartsTheService() throws Exception {
        prefs.edit().putBoolean("sms_autostart", true).commit();
        launch();
        assertEquals(MyService.class.getName(), startedService().getComponent().getClassName());
    }

    /**
     * clear() also removes needWipe34, so the first launch deletes all of DATAPATH. The second
     * launch finds the wipe already recorded and leaves the recreated folder alone.
     */
    @Test
    public void firstLaunchWipesTheDataFolderOnce() throws Exception {
        prefs.edit().clear().commit();
        File data = new File(RemoteSMS.DATAPATH, "cache");
        data.mkdirs();
        launch();
        assertFalse(RemoteSMS.DATAPATH.exists());

        data.mkdirs();
        launch();
        assertTrue(data.exists());
    }

    /**
     * The ids come from the constants above. The settings intent is also built into a real Prefs
     * screen, to show that sms_port is loaded from the XML. The about screen shows the version
     * name of the test build.
     */
    @Test
    public void menuOpensSettingsAndAbout() throws Exception {
        RemoteSMS activity = launch();
        assertTrue(shadowOf(activity).clickMenuItem(MENU_SETTINGS));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Prefs.class.getName(), settings.getComponent().getClassName());
        PreferenceActivity prefsScreen = Robolectric.buildActivity(Prefs.class, settings).setup().get();
        assertEquals("sms_port", prefsScreen.findPreference("sms_port").getKey());

        assertTrue(shadowOf(activity).clickMenuItem(MENU_ABOUT));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        About aboutScreen = Robolectric.buildActivity(About.class, about).setup().get();
        assertEquals("1.0", ((TextView) aboutScreen.findViewById(R.id.version)).getText().toString());
    }

    /**
     * The folder exists before launch, and the check after the menu click shows that opening the
     * dialog deletes nothing. Only the positive button may remove it.
     */
    @Test
    public void clearCacheDeletesTheDataFolderAfterYes() throws Exception {
        new File(RemoteSMS.DATAPATH, "cache").mkdirs();
        RemoteSMS activity = launch();
        assertTrue(shadowOf(activity).clickMenuItem(MENU_CACHE));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(RemoteSMS.DATAPATH.exists());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted to the main looper before the folder is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RemoteSMS.DATAPATH.exists());
    }
}
