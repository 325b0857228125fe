package com.evnotix.remotesmsfull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.flurry.android.FlurryAgent;

/**
 * Entry gate for RemoteSMS: either a device allow-list or a Market license check must pass before
 * RemoteSMS is opened and this activity finishes.
 */
public class Splash extends Activity {
    
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    public static boolean THIRD_PARTY_MARKET = false;
    
    // replace with your own random bytes
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    // devices authorized to run this application - by IMEI number
    public static String[] IMEI = {
    };

    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    private AESObfuscator mObsfuscator;

    private String android_id;
    
    @Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        FlurryAgent.onStartSession(this, RemoteSMS.FLURRY_ID);
        
        FlurryAgent.setLogEnabled(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("sms_log", true));
        
        setContentView(R.layout.splash);
        
        // A non-empty list replaces the license check entirely; the device ID must equal one entry
        // exactly.
        if (IMEI.length > 0){
            boolean valid = false;

            TelephonyManager mTelephonyMgr = (TelephonyManager) 
                    getSystemService(TELEPHONY_SERVICE); 
            String myIMEI = mTelephonyMgr.getDeviceId();
            
            for (int i = 0; i < IMEI.length; i++){
                if (myIMEI.equals(IMEI[i])){
                    valid = true;
                    break;
                }
            }
            
            if (!valid){
                // Dialog 0 is the only dialog; onCreateDialog ignores the id.
                showDialog(0);
                return;
            }
            
            Intent i = new Intent(Splash.this, RemoteSMS.class);
            startActivity(i);
            Splash.this.finish();
            return;
        }
        
        
        android_id = Settings.Secure.getString(getContentResolver(), 
                Settings.Secure.ANDROID_ID);
        mObsfuscator = new AESObfuscator(SALT, getPackageName(), android_id);
        ServerManagedPolicy serverPolicy = new ServerManagedPolicy(this, mObsfuscator);
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mChecker = new LicenseChecker(this, serverPolicy, BASE64_PUBLIC_KEY);
        // The result arrives later through the callback, not from this call.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setTitle("Application Not Licensed")
                .setCancelable(false)
                .setMessage("This application is not licensed. Please purchase it from Android Market")
                .setPositiveButton("Buy App", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this package's Market listing; the activity finishes either
                            // way.
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(marketIntent);
                            finish();
                        }
                    })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
    }

    public void toast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow() {
            // The check completes asynchronously and may arrive after the user has left.
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            
            Intent i = new Intent(Splash.this, RemoteSMS.class);
            startActivity(i);
            Splash.this.finish();
        }

        public void dontAllow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            
            // Logs the failure as a Flurry event before blocking with the dialog.
            FlurryAgent.onEvent("LICENSE FAILED!");
            
            showDialog(0);
        }

        public void applicationError(ApplicationErrorCode errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // This is a polite way of saying the developer made a mistake
            // while setting up or calling the license checker library.
            // Please examine the error code and fix the error.
            String result = "Error: " + errorCode.name();
            // Only a toast is shown, so the user stays on this screen with no way forward.
            toast(result);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // mChecker is null when the allow-list path returned before creating it.
        if (mChecker != null) {
            mChecker.onDestroy();
        }
        
        FlurryAgent.onEndSession(this);
    }
}
