package com.evnotix.remotesmsfull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;

/**
 * Main Class
 */
public class RemoteSMS extends Activity {
    
    public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";

    public static boolean valid = true;
    public static boolean running = false; // is the service running
    public static volatile Handler loopHandler = null;
    public static boolean HAS_STARTED = false;

    private final static int MENU_SETTINGS = Menu.FIRST + 4;
    private final static int MENU_CACHE = Menu.FIRST + 5;
    private final static int MENU_ABOUT = Menu.FIRST + 6;
    private final static int MENU_EXIT = Menu.FIRST + 7;
    
    static File DATAPATH = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.evnotix.remotesmsfull/");

    Context context;

    ImageView btnConnect;

    private Looper threadLooper = null;

    public SharedPreferences mySettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Every Flurry session started here is ended in onStop.
        FlurryAgent.onStartSession(this, FLURRY_ID);
        
        context = getApplicationContext();

        // Seeds the local flag from the service; updateScreen shows "on" only when both agree.
        running = MyService.isRunning();

        mySettings = PreferenceManager.getDefaultSharedPreferences(this);

        FlurryAgent.setLogEnabled(mySettings.getBoolean("sms_log", true));
        setContentView(R.layout.main);

        btnConnect = (ImageView) findViewById(R.id.buttonConnect);

        updateScreen();

        init();
    }

    /**
     * Initialize the screen
     * 
     * attach the button click listener
     * auto-start if necessary
     * display if running or not
     * display ip address
     * wipe the data dir once
     */
    public void init() {
        btnConnect.setOnClickListener(connectListener);
        // The static flag is set before the thread starts, so auto-start runs at most once per
        // process even if the activity is recreated.
        if (mySettings.getBoolean("sms_autostart", false) && !HAS_STARTED) {
            HAS_STARTED = true;
            Thread t = new Thread() {
                public void run() {
                    startLooperThread();
                }
            };
            t.setName("LooperThread");
            t.setDaemon(true);
            t.start();
            // Waits for the new thread to prepare its Looper and publish loopHandler.
            try {
                while (loopHandler == null) Thread.sleep(10);
            } catch (Exception e) {}
        }
        // Message 0 shows the progress dialog and toggles the service through connect().
        if (loopHandler != null) {
            loopHandler.sendEmptyMessage(0);
        }
        updateScreen();
        // wipe the external data folder once
        String wipeRound = "needWipe34";
        if (mySettings.getBoolean(wipeRound, true)) {
            SharedPreferences.Editor editor = mySettings.edit();
            // The flag is committed before deleting, so a failed or partial delete is not retried
            // on the next launch.
            editor.putBoolean(wipeRound, false);
            editor.commit();
            deleteDirectory(DATAPATH);
        }
    }

    /**
     * Create the options menu when the user clicks the options button
     * 
     * @param menu
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item = menu.add(Menu.NONE, MENU_SETTINGS, 0,
                getString(R.string.menu_settings));
        item.setIcon(R.drawable.ic_menu_preferences);

        item = menu.add(Menu.NONE, MENU_CACHE, 1,
                getString(R.string.menu_cache));
        item.setIcon(R.drawable.ic_menu_delete);

        item = menu.add(Menu.NONE, MENU_ABOUT, 2, 
                getString(R.string.menu_about));
        item.setIcon(R.drawable.ic_menu_help);

        return true;
    }

    /**
     * Handles item selections
     * 
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // When valid is false every item falls through to return false.
        if (valid) {
            switch (item.getItemId()) {
            case MENU_SETTINGS:
                startActivity(new Intent(this, Prefs.class));
                return true;
            case MENU_CACHE:
                clearCache();
                return true;
            case MENU_ABOUT:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClassName(this, About.class.getName());
                startActivity(i);
                return true;
            case MENU_EXIT:
                finish();
                return true;
            }
        }

        return false;
    }

    /**
     * Asks for confirmation, stops the service if it is running and
     * deletes the data directory
     */
    public void clearCache() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.menu_cache_desc))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.menu_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                    // connect() toggles the service, so it is only called here to
                                    // stop a running one before its files are removed.
                                    if (MyService.isRunning()) {
                                        try {
                                            connect();
                                        } catch (Exception e) {}
                                    }
                                    deleteDirectory(DATAPATH);
                                }
                            })
                    .setNegativeButton(getString(R.string.menu_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            ExceptionHandler.writeError(context, e);
        }
    }

    /**
     * @param path - directory to be recursively deleted
     * @return
     */
    public boolean deleteDirectory(File path) {
        try {
            if (path.exists()) {
                File[] files = path.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
            return (path.delete());
        } catch (Exception e) {
            ExceptionHandler.writeError(context, e);
        }
        return false;
    }

    /**
     * Displays the connection info when connected
     * 
     * @return
     * @throws Exception
     */
    private String getConnectionText() throws Exception {
        String ip = findIP();
        // Port rule: a running service's port wins; otherwise the preference is used, and a value
        // outside 1025..65535 or non-numeric falls back to 8080. For example "80" gives 8080 and
        // "9000" gives 9000.
        int port = 8080;
        String txtRunning = "";

        if (MyService.isRunning()){
            port = MyService.port;
        }
        else {
            try{
                port = Integer.parseInt(mySettings.getString("sms_port", "8080"));
                if (port <= 1024 || port > 65535){
                    port = 8080;
                }
            }catch (Exception e){}
        }
        
        if (ip.length() > 0 && mySettings.getBoolean("sms_wifi", true)){
            txtRunning = getString(R.string.status_running_web) 
                    + "\n\nhttp" 
                    + (mySettings.getBoolean("sms_ssl", false) ? "s" : "")
                    + "://" + ip + ":" + port;
        }
        else if (mySettings.getBoolean("sms_adb", false)) {
            txtRunning = getString(R.string.status_running_adb).replace("{port}", String.valueOf(port));
        }
        else if (mySettings.getBoolean("sms_bt", false)) {
            txtRunning = getString(R.string.status_running_bt);
        }

        return txtRunning;
    }

    /**
     * updates the txt_ip TextView when running or not running
     */
    private void updateScreen() {
        try {
            if (running && MyService.isRunning()) {
                btnConnect.setBackgroundResource(R.drawable.button_on);
                ((TextView) findViewById(R.id.txt_ip))
                        .setText(getConnectionText());
            } else {
                btnConnect.setBackgroundResource(R.drawable.button_off);
                ((TextView) findViewById(R.id.txt_ip))
                        .setText(getString(R.string.status_not_running));
            }
        } catch (Exception e) {
            ExceptionHandler.writeError(context, e);
        }
    }
    
    /**
     * Runs on a background thread and blocks in Looper.loop until that looper is quit. Codes: 0
     * shows the progress dialog and calls connect(); -1 dismisses it and records the looper so the
     * next click can quit it; 2 replaces the dialog text with the "info" string from the message
     * data.
     */
    private void startLooperThread(){
        Looper.prepare();

        loopHandler = new Handler(){
            public void handleMessage(android.os.Message msg) {
                if (msg.what == 0){
                    dialog = ProgressDialog.show(RemoteSMS.this, "",
                            getString(R.string.popup_wait), false);
                    connect();
                }
                else if (msg.what == -1 && dialog != null){
                    dialog.dismiss();
                    threadLooper = Looper.myLooper();
                    loopHandler = null;
                }
                else if (msg.what == 2){
                    if (dialog != null)
                        dialog.setMessage(msg.getData().getString("info"));
                }
                // Every message ends with -3 to the UI handler, which refreshes the screen and,
                // while loopHandler is set, sends -1 back. Message -1 clears loopHandler first, so
                // the exchange stops after one round.
                handler.sendEmptyMessage(-3);
                super.handleMessage(msg);
            }
        };

        Looper.loop();
    }

    ProgressDialog dialog;

    /**
     * Connect or disconnect
     */
    private View.OnClickListener connectListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Quits the looper thread left idle by the previous click before a new one is started.
            if (threadLooper != null){
                try{
                    threadLooper.quit();
                } catch (Exception e) {
                    ExceptionHandler.writeError(context, e);
                }
            }

            Thread t = new Thread() {
                public void run() {
                    startLooperThread();
                }
            };
            t.setDaemon(true);
            t.setName("Looper Thread");
            t.start();
            // Waits, as init does, for the new thread to publish loopHandler.
            try{
                while (loopHandler == null) Thread.sleep(10);
            } catch (Exception e) {}
            if (loopHandler != null){
                loopHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Created on the UI thread. Codes: -1 shows the no-Wi-Fi alert, -2 shows the start error and
     * clears running, others only refresh. Any message first tells a live looper thread to finish.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (loopHandler != null){
                loopHandler.sendEmptyMessage(-1);
                loopHandler = null;
            }
            if (msg.what == -1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        RemoteSMS.this);
                builder.setMessage(getString(R.string.status_no_wifi))
                        .setCancelable(false)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (msg.what == -2) {
                Toast.makeText(context,
                        getString(R.string.start_error),
                        Toast.LENGTH_LONG).show();
                running = false;
            }
            updateScreen();
            super.handleMessage(msg);
        }
    };

    /**
     * Connect and disconnect
     * 
     * @return
     */
    private boolean connect() {

        // At least one transport must be enabled; otherwise the start error is reported and
        // nothing changes.
        if (!mySettings.getBoolean("sms_wifi", true) && 
                !mySettings.getBoolean("sms_adb", false) &&
                !mySettings.getBoolean("sms_bt", false)){
            handler.sendEmptyMessage(-2);
            return false;
        }
        
        try {
        	
            // The toggle direction follows the local running flag.
            if (running) {
                Intent svc = new Intent(this, MyService.class);
                stopService(svc);

                running = false;
                handler.sendEmptyMessage(0);
                return true;
            } else {
                String ip = findIP();
                // An empty result from findIP fails this test, and any dotted address has at least
                // 7 characters; ADB or Bluetooth alone still allows starting without Wi-Fi.
                if (ip.length() <= 5 && 
                        !mySettings.getBoolean("sms_adb", false) &&
                        !mySettings.getBoolean("sms_bt", false)) {
                    handler.sendEmptyMessage(-1);
                } else {
                    try {
                        // stop service if it is running (yes, again)
                        Intent svc = new Intent(this, MyService.class);
                        stopService(svc);

                        // start service
                        startService(svc);
                    } catch (Exception ioe) {
                        ExceptionHandler.writeError(context, ioe);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandler.writeError(context, e);
        }
        // Reached after a start attempt, the no-Wi-Fi case or a logged error; code 0 only
        // refreshes the screen.
        handler.sendEmptyMessage(0);
        return true;
    }

    /**
     * Determine the devices ip address
     * 
     * @return
     */
    private String findIP() {
        String ip = "";
        try {
            if (context == null) {
                return "";
            }

            if (isWifiEnabled()) {
                WifiManager wifiMgr = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                int ipAddr = wifiInfo.getIpAddress();
                // Zero means no address is assigned, and the result stays "".
                if (ipAddr != 0) {
                    StringBuffer ipStr = new StringBuffer();
                    // Each shift moves the next octet into the low byte; the mask keeps 0..255.
                    ipStr.append(ipAddr & 0xff).append('.').append(
                            (ipAddr >>>= 8) & 0xff).append('.').append(
                            (ipAddr >>>= 8) & 0xff).append('.').append(
                            (ipAddr >>>= 8) & 0xff);
                    ip = ipStr.toString();
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            ExceptionHandler.writeError(context, e);
        }
        return ip;
    }

    /**
     * Throws when context is null; findIP checks that first. Only the fully enabled state counts,
     * so enabling or disabling reads as off.
     */
    public boolean isWifiEnabled() {
        if (context == null) {
            throw new NullPointerException("Global context is null");
        }
        WifiManager wifiMgr = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        return wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service may have started or stopped while the activity was in the background.
        updateScreen();
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quits the looper thread left idle by the last click.
        if (threadLooper != null) threadLooper.quit();
    }
}
