/*
 * Checks the licence refusal path of the splash screen. In the test environment the check fails
 * and the "Application Not Licensed" dialog is showing, with an empty IMEI array. Its negative
 * button finishes the activity without starting any other.
 */
package com.evnotix.remotesmsfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void refusedLicenceShowsNotLicensedDialogAndExitFinishes() throws Exception {
        TestPhone.setUp();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application Not Licensed", shadowOf(dialog).getTitle());
        assertEquals(0, Splash.IMEI.length);

        // Idling after the click lets its handler run before isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
