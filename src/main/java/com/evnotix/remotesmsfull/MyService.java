/*
 * Runs as an Android background service that exposes the phone's SMS store through a web server
 * and, optionally, a Bluetooth server, both constructed with this service. onCreate loads contacts
 * and groups, reading them from serialized cache files under RemoteSMS.DATAPATH when allowed. It
 * then starts the battery, signal and incoming-SMS listeners, opens the servers, takes Wi-Fi and
 * wake locks as the settings ask, and stops itself if no server started; onDestroy undoes these
 * steps. Reads query the SMS content provider and turn rows into Message objects whose bodies are
 * HTML-escaped, given smiley images and linked. Matched Contact objects also carry thread IDs,
 * which getThreads and getSMS write and checkForNewSMS reads.
 */
package com.evnotix.remotesmsfull;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evnotix.remotesmsfull.contacts.Contact;
import com.evnotix.remotesmsfull.contacts.ContactAPI;
import com.evnotix.remotesmsfull.server.RemoteSMSBTServer;
import com.evnotix.remotesmsfull.server.RemoteSMSWebserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.MySMSMessage;
import util.SMSManager;
import util.SMSManagerAPISdk1;
import util.SMSManagerAPISdk4;
import util.SMSMessageAPISdk1;
import util.SMSMessageAPISdk4;
import util.SignalAPISdk3;
import util.SignalAPISdk7;

public class MyService extends Service {

	// Static Objects
	static RemoteSMSWebserver server;
	/**
	 * Static, like server, so isRunning and onDestroy can see both servers; onCreate assigns it
	 * only when the Bluetooth setting is on and the Android release allows it.
	 */
	static RemoteSMSBTServer serverBT;
	/**
	 * Filled by createTrans with every "web_" string resource, each under its plain name and under
	 * "#"+name in a quote-escaped form.
	 */
	public static HashMap<String,String> trans;
	public Context context;

	/**
	 * Static so it outlives the instance; onCreate keeps it between 1025 and 65535 and falls back
	 * to 8080 otherwise.
	 */
	public static int port = 0;
	/**
	 * The SMS broadcast action that registerNewSMSReceiver listens for.
	 */
	private final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	
	
	/**
	 * Values written to the SMS "status" column by addMessageToUri and by the sent and delivery
	 * receivers in sendSMS: -1 with no delivery report, 64 while a report is awaited, then 0 or
	 * 128 once it arrives.
	 */
	public static final int STATUS_NONE = -1;
	public static final int STATUS_COMPLETE = 0;
	public static final int STATUS_PENDING = 64;
	public static final int STATUS_FAILED = 128;
	
	/**
	 * Values of the SMS "type" column; 2 marks rows this service inserts as sent, and 3 marks
	 * drafts, which the read queries leave out.
	 */
	private static final int MESSAGE_TYPE_REC = 1;
	private static final int MESSAGE_TYPE_SENT = 2;
	private static final int MESSAGE_TYPE_DRAFT = 3;
	
	
	public static final String DATE = "date";
	public static final String ADDRESS = "address";
	public static final String PERSON = "person";
	public static final String BODY = "body";
	public static final String READ= "read";
	public static final String STATUS="status";
	public static final String TYPE="type";
	public static final String SUBJECT = "subject";
	
	/**
	 * Names of intent extras and of a custom sent action; sendSMS itself registers its receivers
	 * for the plain "SMS_SENT" and "SMS_DELIVERED" actions.
	 */
	public static final String SMS_SENT_ACTION = "com.evnotix.remotesmsfull.SMS_SENT";
	public static final String SMS_DELIVERY_MSG_PARAM = "SMS_DELIVERY_MSG_PARAM";
	public static final String SMS_ADDRESS_PARAM = "SMS_ADDRESS_PARAM";
	
	
	/**
	 * Two strings returned by the contact API's group list, kept in the same order as index 0 and
	 * 1 of that list, and cached in groups.dat and groupsarray.dat.
	 */
	public String groups="";
	public String groupArray="";
	
	
	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy when non-null, so a
	 * failed registration is skipped there.
	 */
	private BroadcastReceiver newSMSBroadCast=null;
	private BroadcastReceiver batteryReceiver=null;
	public SharedPreferences mySettings;
	private NotificationManager manager;
	private Notification notification;
	/**
	 * Contacts loaded at start; getContact searches this list and returns its own Contact objects,
	 * so a threadID set on a result persists for later lookups.
	 */
	private Vector<Contact> myContacts;
	/**
	 * Thread ID to display name, filled by getSMS in non-thread mode and read by parseNumberToName
	 * before any contact lookup.
	 */
	private HashMap<String, String> threadCache;
	public final Uri CONTENT_URI = Uri.parse("content://sms");
	/**
	 * Held only when "sms_lock" is on; onDestroy releases it and restores the Wi-Fi sleep policy
	 * saved in wifiSleepPolicy.
	 */
	private WifiManager.WifiLock wifilock;
	PowerManager.WakeLock wl;
	/**
	 * -1 means no policy was saved, so onDestroy leaves the system setting unchanged.
	 */
	private int wifiSleepPolicy = -1;
	
	/**
	 * Charge as a percentage, written by the battery receiver and turned into an icon name by
	 * getBatteryAndSignalStrength.
	 */
	private double battery=0;
	private boolean batteryLoading = false;
	/**
	 * Read by getBatteryAndSignalStrength, where -1 means unknown and larger values pick stronger
	 * icons.
	 */
	public int signal = 0;
	
	/**
	 * Sender numbers of SMS received since the last successful checkForNewSMS call, without
	 * duplicates.
	 */
	protected Vector<String> newSMSNumbers=null;
	

	/**
	 * The generated string resource class, loaded by name so createTrans can list its fields; if
	 * loading fails the field stays null and createTrans only logs the resulting error.
	 */
	static Class<?> stringClass;
	static {
		try {
			stringClass = Class.forName("com.evnotix.remotesmsfull.R$string");
		} catch (Exception ex) {
			ExceptionHandler.writeError(null, ex);
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Not a Bindable Service
		return null;
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
		// The FlurryAgent session opened here is closed in onDestroy.
		FlurryAgent.onStartSession(this, RemoteSMS.FLURRY_ID);
		threadCache=new HashMap<String, String>();
		
		// Collect the Garbage.
		System.gc();
		
		// Grab a reference to the application context.
		context = getApplicationContext();
		
		// Grab a reference to the shared preferences.
		mySettings = PreferenceManager.getDefaultSharedPreferences(this);
		
		newSMSNumbers = new Vector<String>();
		
		// Start watching the battery, the signal and incoming SMS
		try{
			// Each listener is started in one try block, so a failure in updateBattery or
			// updateSignal skips the later registrations in that block.
			updateBattery();
			updateSignal();
			registerNewSMSReceiver();
		}
		catch(Exception x){
			ExceptionHandler.writeError(context, x);
		}
		
		FlurryAgent.setLogEnabled(mySettings.getBoolean("sms_log",true));
		
		// Load the contacts
		try{
			initContacts();
			initGroups();
		}
		catch(Exception x){
			ExceptionHandler.writeError(context, x);
		}
		
		
		try{
			// Example: "80" parses but is at most 1024 and becomes 8080; a non-numeric entry
			// throws and also gives 8080.
			port = Integer.parseInt(mySettings.getString("sms_port", "8080"));
			if (port <= 1024 || port > 65535) {
				port = 8080;
			}
		}
		catch(Exception x){
			port = 8080;
		}
		
		// Reset first so that only a server created below can mark the service as running.
		RemoteSMS.running = false;
		if (mySettings.getBoolean("sms_wifi",true) || mySettings.getBoolean("sms_adb",false)){
			
			try{
				if (mySettings.getBoolean("sms_wifi",true)){
					FlurryAgent.onEvent("Launching WiFi Server");					
				}
				if (mySettings.getBoolean("sms_adb",true)){
					FlurryAgent.onEvent("Launching USB Server");
				}
				// One web server covers both the Wi-Fi and the USB setting; if its constructor
				// throws, the partial server is stopped and nulled so isRunning reports false.
				server = new RemoteSMSWebserver(port, this);
				RemoteSMS.running = true;
			}
			catch (Exception ex){
				if (server != null){
					try{server.stop();}
					catch(Exception x){}
				}
				server = null;
				RemoteSMS.running = false;
				Toast.makeText(context, getString(R.string.port_error), Toast.LENGTH_LONG).show();
			}
		}
		
		
		
		if (mySettings.getBoolean("sms_bt", false)) {
			try {
				// Takes the major number of the release string, e.g. "2.3.3" gives 2; a
				// non-numeric release throws and lands in the catch below.
				int ver = Integer.valueOf(android.os.Build.VERSION.RELEASE.split("\\.")[0]);
				if (ver>=2) {
					FlurryAgent.onEvent("Launching BT Server");
					serverBT = new RemoteSMSBTServer(this);
					RemoteSMS.running = true;
				} else {
					Toast.makeText(context, "Android 2.0 and greater is required for Bluetooth support", Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				if (serverBT != null) {
					try {
						serverBT.stop();
					} catch (Exception x) {
						// No Error Handling
					}
				}
				serverBT = null;
				Toast.makeText(context, getString(R.string.bt_error),Toast.LENGTH_LONG).show();
			}
		}
		
		
		if (mySettings.getBoolean("sms_lock", false)) {
			try {
				WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifilock = wm.createWifiLock("RemoteSMS");
				wifilock.acquire();
				// The previous sleep policy is read after the lock is taken and before it is
				// overwritten, so onDestroy can put the old value back.
				wifiSleepPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
				Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,Settings.System.WIFI_SLEEP_POLICY_NEVER);
			} catch (Exception ex) {
				ExceptionHandler.writeError(context, ex);
			}
		}
		if (mySettings.getBoolean("sms_wake", true)) {
			try {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running while the screen is off, so the
				// servers keep answering.
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"RemoteSMS");
				wl.acquire();
			} catch (Exception ex) {
				ExceptionHandler.writeError(context, ex);
			}
		}
		
		// Load the Translation
		createTrans();		
		// Tells the home-screen widget whether any server started.
		Intent updateIntent = new Intent(context, Widget.class);
		if (RemoteSMS.running) {
			updateIntent.setAction(Widget.UPDATE_ON);
			// The ongoing notification is shown only when a server is running.
			showNotification();
		} else {
			updateIntent.setAction(Widget.UPDATE_OFF);
		}
		context.sendBroadcast(updateIntent);
		if (!RemoteSMS.running) {

			// With neither server up there is nothing to serve, so the service ends at once and
			// onDestroy does the cleanup.
			stopSelf();
		}
		
	}

	
	
	// Load the current charging status and level
	private void updateBattery() throws Exception {
	    // ACTION_BATTERY_CHANGED is sticky, so registering the receiver delivers the current state
	    // at once and then every change.
	    batteryReceiver = new BroadcastReceiver()
	    {
	        public void onReceive( Context ctx, Intent intent)
	        {
	        	try{
	        		double level = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
	        		double scale = intent.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
	        		int loading = intent.getIntExtra( BatteryManager.EXTRA_PLUGGED, -1 );
	        		if (level>0 && scale>0){
	        			// Example: level 45 with scale 50 gives 90.0; a missing or zero level or
	        			// scale leaves the previous value.
	        			battery = (level / scale) * 100;
	        		}
	        		batteryLoading = (loading != 0);
	        	}
	        	catch(Exception x){
	    			ExceptionHandler.writeError(ctx, x);
	    		}
	        }
	    };
	    IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver( batteryReceiver, batteryFilter );
	}
	
	
	// Start the signal strength listener that fits the SDK version.
	private void updateSignal() throws Exception{
		
			// Build.VERSION.SDK is the API level as a string; levels from 7 up get the newer
			// signal listener class.
			if(Integer.parseInt(Build.VERSION.SDK) >= 7){
				new SignalAPISdk7(this);
			}
			else{
				new SignalAPISdk3(this);
			}
		
	}
	
	
	// Show the Startup Notification on the Toolbar
	private void showNotification() {
		try {
			if (mySettings.getBoolean("sms_notify", true)) {
				manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notification = new Notification(R.drawable.remotesms_bw, "RemoteSMS", System.currentTimeMillis());
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, RemoteSMS.class), 0);
				notification.setLatestEventInfo(this, getString(R.string.notify_title),getString(R.string.notify_desc), contentIntent);
				// The ongoing and no-clear flags keep the user from swiping the notification away
				// while the service runs.
				notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				// The string resource ID doubles as the notification ID, so stopNotification
				// cancels it with the same value.
				manager.notify(R.string.app_name, notification);
			}
		} catch (Exception ex) {
			ExceptionHandler.writeError(context, ex);
		}
	}

	// Stop the Notification from the Toolbar List
	private void stopNotification() {
		try {
			// manager is set only when showNotification posted a notification, so nothing is
			// cancelled otherwise.
			if (manager != null)
				manager.cancel(R.string.app_name);
		} catch (Exception ex) {
			ExceptionHandler.writeError(context, ex);
		}
	}
	
	
		/*
		 * Collects every "web_" string resource, once as is and once
		 * escaped for scripts under the same name prefixed with '#'.
		 */
		private void createTrans(){
			trans = new HashMap<String, String>();
			try{
				Field[] fields = stringClass.getDeclaredFields();
				for(Field f : fields){
					String s = f.getName();
					if (s.contains("web_")){
						// The field name is looked up again as a resource name; an ID of 0 means
						// no such resource, and that field is skipped.
						int resID = context.getResources().getIdentifier(s, "string", "com.evnotix.remotesmsfull");
						if (resID>0){
							trans.put(f.getName(),(String) context.getText(resID));
							// Example: the text It's "ok" is stored under "#web_x" as It\'s
							// \"ok\", ready to sit inside a quoted script string.
							trans.put("#"+f.getName(),((String) context.getText(resID)).replace("'", "\\'").replace("\"", "\\\""));
						}
					}
				}
			}
			catch(Exception x){
				ExceptionHandler.writeError(context, x);
			}			
		}
	
	
	// Read in the list of contacts
	private void initContacts() throws Exception{

		myContacts = new Vector<Contact>();
		long time = System.currentTimeMillis();
		// The empty Vector assigned above is replaced by whatever loadContacts returns; the
		// elapsed time covers only that call.
		myContacts = loadContacts();
		time = System.currentTimeMillis()-time;
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("NumOfContacts", String.valueOf(myContacts.size()));
		parameters.put("ProcessTime", String.valueOf(time)+"ms");
		FlurryAgent.onEvent("InitContacts", parameters);
	}
	
	
	// Make sure that the default folders have been created
	public boolean checkDefaultFolders(String subFolder){
		// Returns true only when external storage exists and is writable; results of mkdir and
		// createNewFile are not checked, and any exception yields false.
		boolean ret = false;
		try{
			// SDCARD
			File sdcard = Environment.getExternalStorageDirectory();
			if(sdcard.exists()==true && sdcard.canWrite()==true){
				
				// DATAPATH
				File datapath = RemoteSMS.DATAPATH;
				if (datapath.exists()==false){
					// The .nomedia file is created together with the data folder, so it is only
					// added when that folder is new.
					datapath.mkdir();
					File f = new File(RemoteSMS.DATAPATH.getAbsolutePath()+"/.nomedia");
					f.createNewFile();
				}
				
				// SUBFOLDER
				if (subFolder.equals("")==false){
					// An empty subFolder creates only the data folder itself.
					File s = new File(RemoteSMS.DATAPATH.getAbsolutePath()+"/"+subFolder);
					if (s.exists()==false){
						s.mkdir();
					}
				}
				ret=true;
			}
		}catch(Exception x){}
		return ret;
	}
	
	
	
	/*
	 * Loads the contacts from the cache file if allowed, otherwise from the
	 * contact API, caching the result.
	 */
	public Vector<Contact> loadContacts() throws Exception {
		
		Vector<Contact> vc = new Vector<Contact>();
		File f = new File(RemoteSMS.DATAPATH.getAbsolutePath() + "/cache/contacts.dat");
		boolean folderCheck = checkDefaultFolders("cache");
		
		// The cache is read only when the folders check out, caching is on and the file exists; a
		// failed read is logged and the contact API is used instead.
		if (folderCheck && mySettings.getBoolean("sms_cache", true) && f.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(f);
				// openCacheStream limits the classes the file may name; closing ois also closes
				// fin, and the finally block closes fin once more.
				ObjectInputStream ois = openCacheStream(fin);
				vc = (Vector<Contact>) ois.readObject();
				ois.close();
				return vc;
			} catch (Exception ex) {
				ExceptionHandler.writeError(context, ex);
			} finally {
				if (fin != null) fin.close();
			}
		}
		
		// Grab the Current Android Version String, and select the best API to use.
		try{
			// ContactAPI.getAPI chooses the implementation from the context and settings, and
			// newContactList fills vc in place.
			ContactAPI contactapi = ContactAPI.getAPI(context, mySettings);
		    contactapi.setCr(context.getContentResolver());
		    contactapi.newContactList(vc);
		    // Cache the result so that we don't need to do this on each message
				
			if (mySettings.getBoolean("sms_cache", true) && folderCheck) {
	   			try{
					// Overwrites any existing contacts.dat with the freshly loaded list.
					FileOutputStream fout = new FileOutputStream(f);
					ObjectOutputStream oos = new ObjectOutputStream(fout);
					oos.writeObject(vc);
					oos.flush();
					oos.close();
					}
				catch (Exception ex) {
					ExceptionHandler.writeError(context, ex);
				}
			}

	 }
	 catch(Exception x){
		 ExceptionHandler.writeError(context, x);
	 }
	 
	 return vc;
	 
	}
	
	
	// Opens a cache file, resolving only the classes the caches are written with.
	private ObjectInputStream openCacheStream(FileInputStream fin) throws IOException {
		return new ObjectInputStream(fin) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String n = desc.getName();
				// Array descriptors start with one '[' per dimension, so these are removed first;
				// example "[Ljava.lang.String;" becomes "Ljava.lang.String;".
				while (n.startsWith("[")) {
					n = n.substring(1);
				}
				if (n.startsWith("L") && n.endsWith(";")) {
					// Object element types are written as "L<name>;", so the wrapper is cut off,
					// leaving "java.lang.String".
					n = n.substring(1, n.length() - 1);
				}
				// A one-character name is a primitive element type such as "I" from "[I".
				// java.lang and java.util classes pass only when no further '.' follows the
				// 10-character prefix, so "java.util.Vector" is accepted and
				// "java.util.concurrent.X" is not.
				boolean allowed = n.length() == 1
						|| n.startsWith("com.evnotix.remotesmsfull.")
						|| (n.startsWith("java.lang.") && n.indexOf('.', 10) < 0)
						|| (n.startsWith("java.util.") && n.indexOf('.', 10) < 0);
				if (!allowed) {
					throw new InvalidClassException(desc.getName());
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// Proxy classes are never accepted from a cache file.
				throw new InvalidClassException("proxy");
			}
		};
	}
	
	
	/**
	 * Fills groups and groupArray from two cache files, or from the contact API when caching is
	 * off, either file is missing or reading fails; with "sms_group" off both stay empty.
	 */
	void initGroups() throws Exception{
		
		groups = "";
		groupArray="";
		if (mySettings.getBoolean("sms_group",true)){ 
			
			File f1 = new File(
					RemoteSMS.DATAPATH.getAbsolutePath() + "/cache/groups.dat");
			File f2 = new File(RemoteSMS.DATAPATH.getAbsolutePath()
					+ "/cache/groupsarray.dat");
			boolean folderCheck = checkDefaultFolders("cache");

			if (folderCheck && mySettings.getBoolean("sms_cache", true)
					&& f1.exists() && f2.exists()) {
				FileInputStream fin = null;
				try {
					ObjectInputStream ois = null;

					// Each file holds one serialized String; both must read successfully before
					// the method returns, otherwise the API load below runs.
					fin = new FileInputStream(f1);
					ois = openCacheStream(fin);
					groups = (String) ois.readObject();
					ois.close();

					fin = new FileInputStream(f2);
					ois = openCacheStream(fin);
					groupArray = (String) ois.readObject();
					ois.close();

					return;
				} catch (Exception ex) {
					ExceptionHandler.writeError(context, ex);
				} finally {
					if (fin != null) fin.close();
				}
			}
			try {
				Vector<String> answer = new Vector<String>();
				ContactAPI contactapi = ContactAPI.getAPI(context, mySettings);
				contactapi.setCr(context.getContentResolver()); 
				long time = System.currentTimeMillis();
				// The returned Vector is expected to hold the groups string at index 0 and the
				// group array string at index 1.
				answer = contactapi.newGroupList();
				
				time = System.currentTimeMillis()-time;
				
				groups = answer.get(0);
				groupArray = answer.get(1);
				
				HashMap<String, String> parameters = new HashMap<String, String>();
				// The reported count is the character length of the groups string, not a number of
				// groups.
				parameters.put("NumOfGroups", String.valueOf(groups.length()));
				parameters.put("ProcessTime", String.valueOf(time)+"ms");
				FlurryAgent.onEvent("InitGroups", parameters);
				
				answer.clear();
				
				
				// Cache the result so that we don't need to do this on each
				// message
				if (mySettings.getBoolean("sms_cache", true) && folderCheck) {
					// The cache is written only when neither file exists yet, so an existing pair
					// is never overwritten here.
					if (f1.exists() == false) {
						if (f2.exists() == false) {
							try {
								FileOutputStream fout = null;
								ObjectOutputStream oos = null;

								fout = new FileOutputStream(f1);
								oos = new ObjectOutputStream(fout);
								oos.writeObject(groups);
								oos.close();

								fout = new FileOutputStream(f2);
								oos = new ObjectOutputStream(fout);
								oos.writeObject(groupArray);
								oos.close();

							} catch (Exception ex) {
								ExceptionHandler.writeError(context, ex);
							}
						}
					}
				}
			} 
			catch (Exception ex) {
				ExceptionHandler.writeError(context, ex);
			}
	
		}
	}
	

	public void onDestroy() {
		super.onDestroy();
		FlurryAgent.onEndSession(this);
		
		// Tells the widget that the service is off before the cleanup steps below run.
		Intent updateIntent = new Intent(context, Widget.class);
		updateIntent.setAction(Widget.UPDATE_OFF);
		context.sendBroadcast(updateIntent);
		
		stopNotification();
		
		if (newSMSBroadCast!=null){
			this.unregisterReceiver(newSMSBroadCast);
		}
		if (batteryReceiver!=null){
			this.unregisterReceiver(batteryReceiver);
		}
		
		// Each server is stopped inside its own try block, so a failing stop does not keep the
		// other server or the locks from being released.
		RemoteSMS.HAS_STARTED = false;
		// Stop the WiFi server
		if (server != null) {
			try {
				server.stop();
			} catch (Exception x) {
				// No Error Handling
			}
		}
		server = null;
		// Stop the BlueTooth server
		if (serverBT != null) {
			try {
				serverBT.stop();
			} catch (Exception x) {
				// No Error Handling
			}
		}
		serverBT = null;
		if (wifilock !=null){
			// The saved sleep policy is restored only if the Wi-Fi lock was still held, inside the
			// same try as the release.
			if (wifilock.isHeld()) {
				try {
					wifilock.release();
					if (wifiSleepPolicy > -1) {
						Settings.System.putInt(getContentResolver(),Settings.System.WIFI_SLEEP_POLICY,wifiSleepPolicy);
					}
				} catch (Exception ex) {
					ExceptionHandler.writeError(context, ex);
				}
			}
		}
		if (wl != null && wl.isHeld()) {
			try {
				wl.release();
			} catch (Exception ex) {
				ExceptionHandler.writeError(context, ex);
			}
		}
		// Clearing myContacts empties the shared list that getContact searches.
		if (threadCache!=null){
			threadCache.clear();
		}
		if (myContacts!= null){
			myContacts.clear();
		}
		System.gc();
	}
	

	// Simple function to determine if the server is running.
	public static boolean isRunning(){
		// Reflects whether the server fields are set, which onCreate does only on successful start
		// and onDestroy undoes.
		if (server !=null || serverBT != null)
			return true;
		else
			return false;		
	}
	
	
	public Vector<Contact> getContacts() throws Exception {
		// Goes through loadContacts each time, so with caching on it reads contacts.dat again
		// rather than returning myContacts.
		return loadContacts();
	}
	

	/**
	 * checkForNewSMS()
	 * Looks up the thread IDs of the numbers that sent an SMS since the last
	 * call. The IDs are appended to "0", separated by '|'.
	 */
	public String checkForNewSMS(){
		// The result always starts with "0" and every found ID gets a '|' before it, so two
		// senders in threads 12 and 15 give "0|12|15".
		String ret = "0";
		try{
			for (int i=0; i<newSMSNumbers.size(); i++){
				String tmp = newSMSNumbers.get(i);
				// A threadID set on the contact by getThreads or getSMS is used first; otherwise
				// the SMS store is queried for the newest thread of that exact address.
				Contact c = getContactInfoByNumber(tmp);
				if (c!=null && !c.threadID.equals("")){
					if (!ret.equals("")){ret = ret+"|";}
					ret = ret+c.threadID;
				}
				else{
					String tID = parseNumberToThreadID(tmp);
					if (!tID.equals("")){
						if (!ret.equals("")){ret = ret+"|";}
						ret = ret+tID;
					}
				}
			}
			// The pending numbers are dropped only when at least one thread ID was found, so
			// unresolved senders stay for the next call.
			if (!ret.equals("0")){newSMSNumbers.clear();}
		}
		catch(Exception x){ExceptionHandler.writeError(context, x);}
		return ret;
	}
	
	
	protected String parseNumberToThreadID(String number){
		String answer = "";
		Cursor cursor=null;
		// Matches the address exactly as given; the newest row (date DESC) decides the thread, and
		// "" means no match or a failed query.
		String selection = " thread_id <> 0 AND address = ?";
		String [] selectionArgs = new String []{ number };
		String [] columns= new String []{ "thread_id"};
		try{
			cursor = context.getContentResolver().query(Uri.parse("content://sms/"),columns, selection, selectionArgs, "date DESC ");
			int indexThread=cursor.getColumnIndex( "thread_id" );
			if (cursor.moveToNext()){
				answer = cursor.getString(indexThread);
			}
		}
		catch(Exception x){ExceptionHandler.writeError(context, x);}
		finally{
			if (cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}		
		return answer;
	}

	
	
	/*
	 * getThreads()
	 * Similar to getSMS(), however this will return collections of messages by the
	 * thread_id instead of by independent messages.
	 */
	private Vector<Message> getThreads(){
		long time = System.currentTimeMillis();
		Vector<Message> msgs = new Vector<Message>();
		Cursor cursor=null;
		// Drafts (type 3) and rows without a thread are left out.
		String selection = " thread_id <> 0 AND type <> 3";
		try{
			// We need this database connection to trap the pertinent data about this SMS
			ContentResolver cr = context.getContentResolver();
			String [] columns= new String []{ "_id", DATE, BODY,ADDRESS,"thread_id",STATUS,PERSON,READ};
			cursor = cr.query(Uri.parse("content://sms/"),columns, selection, null, "date DESC ");
				int indexId=cursor.getColumnIndex( "_id" );
				int indexDate=cursor.getColumnIndex( DATE );
				int indexBody=cursor.getColumnIndex( BODY );
				int indexAddress=cursor.getColumnIndex( ADDRESS );
				int indexThread=cursor.getColumnIndex( "thread_id" );
				int indexStatus=cursor.getColumnIndex( STATUS);
				int indexPerson=cursor.getColumnIndex(PERSON);
				int indexRead=cursor.getColumnIndex(READ);
				int count = 0;
				// The limit comes from "sms_max" (default 20); values above 300, or "sms_all"
				// being on, set it to 300, and here it counts threads, not rows.
				int max = 20;
				try{
					max = Integer.parseInt(mySettings.getString("sms_max", "20"));
				}catch(Exception x){ExceptionHandler.writeError(context, x);}
				boolean all = mySettings.getBoolean("sms_all", false);
				if (all || max>300){max=300;}
				
				Vector<String> found = new Vector<String>();
				// Rows arrive newest first, so the first row seen for each thread is its newest
				// message and later rows of that thread are skipped.
				while(cursor.moveToNext() && count<max){					
					if (!found.contains(cursor.getString(indexThread))){
						found.add(cursor.getString(indexThread));
						Message sms=new Message();
						sms.id=cursor.getString(indexId);
						// Rows with a person column are treated as received and shifted by the
						// "sms_offset" hours; other rows keep their stored date.
						if (cursor.getString(indexPerson)!=null){sms.date=fixReceivedTimeStamp(cursor.getLong( indexDate ));}
						else{sms.date=cursor.getLong( indexDate );}
						sms.body=linkify(parseSmilies(cursor.getString( indexBody )));
						sms.rawBody = cursor.getString( indexBody );
						sms.address=cursor.getString( indexAddress );
						sms.protocol="0";
						sms.read=cursor.getInt(indexRead);
						sms.threadID=cursor.getString( indexThread );
						sms.status=cursor.getString( indexStatus );
						Contact c = getContactInfoByNumber(sms.address);
						if (c!=null){
							// Writing the thread ID into the shared contact lets checkForNewSMS
							// map a sender number to its thread without a query.
							c.threadID=sms.threadID;
							sms.personID=c.id;
						}
						else{sms.personID=0;}
						
						sms.isThread=true;
						msgs.add(sms);
						count++;
					}
				}
		} catch (Exception e) {
			ExceptionHandler.writeError(context, e);
		}
	    finally{
	    	if (cursor != null && !cursor.isClosed()){
	    		cursor.close();
	    	}
	    }
	    Collections.sort(msgs);
	    
	    
		time = System.currentTimeMillis()-time;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("NumOfThreads", String.valueOf(msgs.size()));
		parameters.put("ProcessTime", String.valueOf(time)+"ms");
		FlurryAgent.onEvent("getThreads", parameters);
		
	    return msgs;
	}
	
	
	/**
	 * Shifts a timestamp by "sms_offset" whole hours; example offset 2 adds 7,200,000 ms, and an
	 * unparsable setting counts as 0.
	 */
	private long fixReceivedTimeStamp(long date){
		int off=0;
		try{
			off = Integer.valueOf(mySettings.getString("sms_offset", "0"));
		}
		catch(Exception x){}
		return date+(off*(60*60*1000));
	}
	

	protected void markThreadAsRead(int threadID){
		try{
			if (mySettings.getBoolean("sms_read",false)){
				ContentValues values = new ContentValues();
				values.put(READ,1);
				// Only unread received messages (read=0, type=1) of the thread are marked, and
				// only when "sms_read" is on.
				context.getContentResolver().update(Uri.parse("content://sms"), values, READ+"=0 AND "+TYPE+"=1 AND thread_id="+threadID, null);
			}
		}
		catch(Exception x){ExceptionHandler.writeError(context, x);}
	}
	
	/*
	 * getSMS()
	 * Loads the newest SMS messages (drafts excluded), up to the configured
	 * limit, or the list of threads when threads are enabled.
	 */
	public Vector<Message> getSMS() throws Exception {
		
		long time = System.currentTimeMillis();
		Vector<Message> msg = new Vector<Message>();
		// Loaded only to pass to parseNumberToName when filling threadCache below.
		Vector<Contact> cv = this.getContacts();
		Cursor cursor=null;
		try{
			String selection = String.format("%s <> ?",TYPE);
			String [] selectionArgs=new String [] {String.valueOf(MESSAGE_TYPE_DRAFT)};
			String [] columns= new String []{ "_id", DATE, BODY,ADDRESS,"protocol","thread_id",STATUS,PERSON,READ};
			cursor = context.getContentResolver().query(CONTENT_URI,columns, selection, selectionArgs, "date DESC");
				int indexId=cursor.getColumnIndex( "_id" );
				int indexDate=cursor.getColumnIndex( DATE );
				int indexBody=cursor.getColumnIndex( BODY );
				int indexAddress=cursor.getColumnIndex( ADDRESS );
				int indexProtocol=cursor.getColumnIndex( "protocol");
				int indexThread=cursor.getColumnIndex( "thread_id" );
				int indexStatus=cursor.getColumnIndex( STATUS);
				int indexRead=cursor.getColumnIndex(READ);
				int max = 20;
				try{
					max = Integer.parseInt(mySettings.getString("sms_max", "20"));
				}catch(Exception x){ExceptionHandler.writeError(context, x);}
				boolean all = mySettings.getBoolean("sms_all", false);
				if (all || max>300){max=300;}
				// With "sms_threads" on (the default) the cursor opened above is not read; the
				// finally block closes it and getThreads runs its own query.
				if (mySettings.getBoolean("sms_threads", true)){
					return this.getThreads();
				}
				else{	
					int count = 0;
					while(cursor.moveToNext() && count<max){			
						Message sms=new Message();
						sms.id=cursor.getString(indexId);
						sms.body=linkify(parseSmilies(cursor.getString( indexBody )));
						sms.rawBody = cursor.getString( indexBody );
						sms.address=cursor.getString( indexAddress );
						sms.protocol=cursor.getString( indexProtocol );
						sms.read=cursor.getInt(indexRead);
						// Here a non-null protocol column marks a received message, whose date is
						// then shifted by the configured offset.
						if (sms.protocol == null){
							sms.date=cursor.getLong( indexDate );
						}
						else{
							sms.date=fixReceivedTimeStamp(cursor.getLong( indexDate ));
						}
						sms.threadID=cursor.getString( indexThread );
						sms.status=cursor.getString( indexStatus );
						Contact c = this.getContactInfoByNumber(sms.address);
						if (c!=null){
							c.threadID=sms.threadID;
							sms.personID=c.id;
						}
						else{sms.personID=0;}
						msg.add(sms);
						count++;
						// Only positive thread IDs are cached, and only the first message seen for
						// each thread sets its display name.
						if (Long.valueOf(sms.threadID)>0 && !threadCache.containsKey(sms.threadID)){
							threadCache.put(sms.threadID, parseNumberToName(cv, sms));
						}
					}
				}
		}catch (Exception e) {ExceptionHandler.writeError(context, e);}
	    finally{
	    	if (cursor != null && !cursor.isClosed()){
	    		cursor.close();
	    	}
	    }
	    
		Collections.sort(msg);
	    
		time = System.currentTimeMillis()-time;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("NumOfMessages", String.valueOf(msg.size()));
		parameters.put("ProcessTime", String.valueOf(time)+"ms");
		FlurryAgent.onEvent("GetSMS", parameters);
	    
	    return msg;
	}

	
	private String linkify(String s){
		try{
			Pattern p = Pattern.compile("(?<![=\"\\/>])(http://)?(https://)?(www\\.)+([a-zA-Z0-9\\~\\!\\@\\#\\$\\%\\^\\&amp;\\*\\(\\)_\\-\\=\\+\\\\\\/\\?\\.\\:\\;\\'\\,]*)?",
					Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			Matcher m = p.matcher(s);
			s = m.replaceAll("<a href=\"$0\" target=\"blank\" title=\"$0\">$0</a>");
			s = s.replace("href=\"www.","href=\"http://www.");
		}
		catch(Exception x){ExceptionHandler.writeError(context, x);}
		return s;
	}
	
	private Contact getContact(String address){
		try{
			int i = 0;
			String numberStripped = address;
			// A leading '+' is removed together with the two characters after it; example
			// "+491701234567" becomes "1701234567".
			if (numberStripped.startsWith("+")){
				numberStripped = numberStripped.substring(3);
			}
			numberStripped = numberStripped.replace(" ", "").replace("+", "").replace("-", "");
			// A single leading zero is dropped too, so "01701234567" also becomes "1701234567".
			if (numberStripped.startsWith("0")){
				numberStripped = numberStripped.substring(1);
			}
			for (i = 0; i< myContacts.size();i++){
				String cNumber = myContacts.get(i).number.replace(" ", "").replace("+", "").replace("-", "");
				
				double perc = 0;
				double cL = cNumber.length();
				double nL = numberStripped.length();
				if (cL>nL){
					perc = nL/cL;
				}
				else{
					perc = cL/nL;
				}
				// A contact matches when the shorter number is at least 70% as long as the longer
				// and the contact number contains the stripped one. Example: stored "0170 1234567"
				// gives "01701234567" (11 digits) against "1701234567" (10 digits), ratio 10/11 ≈
				// 0.91, so it matches.
				if (perc>=0.7){
					if (cNumber.contains(numberStripped)){
						return myContacts.get(i);
					}
				}
			}
			// For numbers longer than 9 digits a second pass drops the first four digits and
			// retries, e.g. "1701234567" becomes "234567". A null address or list throws, is
			// logged, and gives null.
			if (numberStripped.length()>9){
				numberStripped = numberStripped.substring(4);
				for (i = 0; i< myContacts.size();i++){
					String cNumber = myContacts.get(i).number.replace(" ", "").replace("+", "").replace("-", "");
					
					double perc = 0;
					double cL = cNumber.length();
					double nL = numberStripped.length();
					if (cL>nL){
						perc = nL/cL;
					}
					else{
						perc = cL/nL;
					}
					if (perc>=0.7){
						if (cNumber.contains(numberStripped)){
							return myContacts.get(i);
						}
					}
				}				
			}
		}
		catch(Exception x){ExceptionHandler.writeError(context, x);}
		return null;
	}
	
	/**
	 * Returns 0 when no contact matches, the same value Message.personID gets elsewhere for
	 * unknown senders.
	 */
	private long parseAddressToContactID(String address){
		Contact c = getContact(address);
		if (c!=null) return c.id;
		return 0;
	}
	
	
	
	public Contact getContactInfoByNumber(String number) throws Exception{
		return getContact(number);
	}
	
	
	public String parseNumberToName(Vector<Contact> cv, Message m) throws Exception{
		String ret = "";
		// A non-numeric threadID makes Long.valueOf throw out of this method; a cached thread name
		// wins over a contact lookup.
		if (Long.valueOf(m.threadID)>0l && threadCache.containsKey(m.threadID)){
			ret = threadCache.get(m.threadID);
		}
		else{
			Contact c= getContact(m.address);
			if (c!=null && !c.name.equals("")){ret = c.name;}
			else{ret=PhoneNumberUtils.formatNumber(m.address);}
		}
		return ret;
	}
	
	
	String parseSmilies(String in) {
		// Angle brackets are escaped first, so the image tags inserted below are the only markup
		// taken from the message body.
		String out = in.replace("<", "&lt;").replace(">", "&gt;");
		if (mySettings.getBoolean("sms_smilies", true)) {
			// The pattern "8)" is replaced anywhere, including inside other text such as "(8)".
			out = out.replace(";)", " <img src=\"s_winking.png\" title=\";)\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(";-)", " <img src=\"s_winking.png\" title=\";-)\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":D", " <img src=\"s_laughing.png\" title=\":D\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":-D", " <img src=\"s_laughing.png\" title=\":-D\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":)", " <img src=\"s_happy.png\" title=\":)\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":-)", " <img src=\"s_happy.png\" title=\":-)\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":(", " <img src=\"s_sad.png\" title=\":(\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":-(", " <img src=\"s_sad.png\" title=\":-(\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":p", " <img src=\"s_tongue.png\" title=\":p\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":-p", " <img src=\"s_tongue.png\" title=\":-p\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":-\\", " <img src=\"s_undecided.png\" title=\":-/\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":*", " <img src=\"s_kissing.png\" title=\":*\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace(":-*", " <img src=\"s_kissing.png\" title=\":-*\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace("8)", " <img src=\"s_cool.png\" title=\"8)\" alt=\"Smilie\" border=\"0\"/> ");
			out = out.replace("8-)", " <img src=\"s_cool.png\" title=\"8-)\" alt=\"Smilie\" border=\"0\"/> ");
		}
		return out;
	}
	

	/* 
	 * getConversationCount()
	 * This method is used to determine how many messages are in the thread
	 * for printing to the "top" area.
	 */
	public int getConversationCount(String id){
		int ret = 0;
		Cursor cursor=null;
		try{
			String selection = " thread_id = ? AND type <> 3";
			String [] selectionArgs = new String []{ id };
			String [] columns= new String []{ "_id"};
			// Counts non-draft messages of one thread; a null cursor or a failed query gives 0.
			cursor = context.getContentResolver().query(CONTENT_URI,columns, selection, selectionArgs, null);
			if (cursor==null) return 0;
			cursor.moveToLast();
			ret = cursor.getCount();
		}catch (Exception e) {ExceptionHandler.writeError(context, e);}
		finally{
	    	if (cursor != null && !cursor.isClosed()){
	    		cursor.close();
	    	}
	    }
		return ret;		
	}

	
	
	/*
	 * getMessage()
	 * Similar to getConversation, but returns only one message.
	 */
	public Vector<Message> getMessage(String id){
		Vector<Message> msgs = new Vector<Message>();
		Cursor cursor=null;
		try{
			// Looks up a single row by _id with no row limit, and the thread is not marked as
			// read.
			String selection = "_id = ?";
			String [] selectionArgs = new String []{ id };
			String [] columns= new String []{ "_id", DATE, BODY,ADDRESS,"protocol","thread_id",STATUS,PERSON,READ};
			cursor = context.getContentResolver().query(CONTENT_URI,columns, selection, selectionArgs, "date DESC");
				int indexId=cursor.getColumnIndex( "_id" );
				int indexDate=cursor.getColumnIndex( DATE );
				int indexBody=cursor.getColumnIndex( BODY );
				int indexAddress=cursor.getColumnIndex( ADDRESS );
				int indexProtocol=cursor.getColumnIndex( "protocol" );
				int indexThread=cursor.getColumnIndex( "thread_id" );
				int indexStatus=cursor.getColumnIndex( STATUS);
				int indexRead=cursor.getColumnIndex(READ);
				while(cursor.moveToNext()){
					Message sms=new Message();
					sms.id=cursor.getString(indexId);
					sms.body=linkify(parseSmilies(cursor.getString( indexBody )));
					sms.rawBody = cursor.getString( indexBody );
					sms.address=cursor.getString( indexAddress );
					sms.protocol=cursor.getString( indexProtocol );
					sms.read=cursor.getInt(indexRead);
					if (sms.protocol == null){
						sms.date=cursor.getLong( indexDate );
					}
					else{
						sms.date=fixReceivedTimeStamp(cursor.getLong( indexDate ));
					}
					sms.threadID=cursor.getString( indexThread );
					sms.status=cursor.getString( indexStatus );
					sms.personID=parseAddressToContactID(sms.address);

					msgs.add(sms);
				}
			
		}catch (Exception e) {ExceptionHandler.writeError(context, e);}
	    finally{
	    	if (cursor != null && !cursor.isClosed()){
	    		cursor.close();
	    	}
	    }
		return msgs;
	}
	


	public Vector<Message> getConversation(String id){
		long time = System.currentTimeMillis();
		Vector<Message> msgs = new Vector<Message>();
		Cursor cursor=null;
		try{
			// Reads up to the same "sms_max" limit as getSMS, newest rows first, then marks the
			// thread read if "sms_read" is on.
			String selection = " thread_id = ? AND type <> 3";
			String [] selectionArgs = new String []{ id };
			String [] columns= new String []{ "_id", DATE, BODY,ADDRESS,"protocol","thread_id",STATUS,PERSON,READ};
			cursor = context.getContentResolver().query(CONTENT_URI,columns, selection, selectionArgs, "date DESC");
				int indexId=cursor.getColumnIndex( "_id" );
				int indexDate=cursor.getColumnIndex( DATE );
				int indexBody=cursor.getColumnIndex( BODY );
				int indexAddress=cursor.getColumnIndex( ADDRESS );
				int indexProtocol=cursor.getColumnIndex( "protocol" );
				int indexThread=cursor.getColumnIndex( "thread_id" );
				int indexStatus=cursor.getColumnIndex( STATUS);
				int indexRead=cursor.getColumnIndex(READ);
				int count = 0;
				int max = 20;
				try{
					max = Integer.parseInt(mySettings.getString("sms_max", "20"));
				}catch(Exception x){ExceptionHandler.writeError(context, x);}
				boolean all = mySettings.getBoolean("sms_all", false);
				if (all || max>300){max=300;}
				
				while(cursor.moveToNext() && count<max){
					Message sms=new Message();
					sms.id=cursor.getString(indexId);
					sms.body=linkify(parseSmilies(cursor.getString( indexBody )));
					sms.rawBody = cursor.getString( indexBody );
					sms.address=cursor.getString( indexAddress );
					sms.protocol=cursor.getString( indexProtocol );
					sms.read=cursor.getInt(indexRead);
					if (sms.protocol == null){
						sms.date=cursor.getLong( indexDate );
					}
					else{
						sms.date=fixReceivedTimeStamp(cursor.getLong( indexDate ));
					}
					sms.threadID=cursor.getString( indexThread );
					sms.status=cursor.getString( indexStatus );
					sms.personID=parseAddressToContactID(sms.address);

					msgs.add(sms);
					count++;
				}
			
		}catch (Exception e) {ExceptionHandler.writeError(context, e);}
	    finally{
	    	if (cursor != null && !cursor.isClosed()){
	    		cursor.close();
	    	}
	    }
		
	    // Runs after the cursor is closed; a non-numeric id makes Integer.parseInt throw out of
	    // the method here.
	    markThreadAsRead(Integer.parseInt(id));
	    
		Collections.sort(msgs);
		// The list is sorted by Message's own ordering and then reversed.
		Collections.reverse(msgs);
		
		time = System.currentTimeMillis()-time;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("NumOfMessages", String.valueOf(msgs.size()));
		parameters.put("ProcessTime", String.valueOf(time)+"ms");
		FlurryAgent.onEvent("getConversation", parameters);
		
		return msgs;
	}
	

	/*
	 * sendSMS2()
	 * Only runs the character filter; nothing is sent.
	 */
	public boolean sendSMS2(ArrayList<String> toAddressList, String message, boolean sendDraft){
		
		String tmpMsg = message;
		if (mySettings.getBoolean("sms_charset", true)) {
			tmpMsg = this.replaceUnsupportedCharacters(tmpMsg);
		}
		
		return true;
	}
	
	

	/*
	 * sendSMS()
	 * Uses the target addresses and the message to send a SMS
	 * via the Android system, or saves it as a draft.
	 */
	public boolean sendSMS(ArrayList<String> toAddressList, String message, boolean sendDraft) {
		
		// The caller encodes '+', '&' and '%' as bracketed tokens, which are turned back here for
		// the body and below for each address.
		message = message.replace("[plus]", "+");
		message = message.replace("[and]", "&");
		message = message.replace("[perc]", "%");
		
		String DELIVERED = "SMS_DELIVERED";
		String SENT = "SMS_SENT";
		
		// Taken once, so every saved row of this call gets the same date.
		long timestamp = System.currentTimeMillis();
		
		try {
			for (String toAddress : toAddressList) {
				String tmpMessage = message;
				// Placeholders are filled from the matched contact; with no match they are
				// replaced by empty strings.
				if (tmpMessage.contains("%firstname%") || tmpMessage.contains("%lastname%") || tmpMessage.contains("%number%") || tmpMessage.contains("%title%")){
					Contact c = this.getContactInfoByNumber(toAddress.replace("[plus]", "+").replace("[and]", "&").replace("[perc]", "%"));
					String firstName = "";
					String lastName = "";
					String number = "";
					String title = "";
					if (c!=null){
						firstName = c.firstname;
						lastName = c.lastname;
						number = c.number;
						title = c.title;
					}
					tmpMessage = tmpMessage.replace("%firstname%", firstName);
					tmpMessage = tmpMessage.replace("%lastname%", lastName);
					tmpMessage = tmpMessage.replace("%number%", number);
					tmpMessage = tmpMessage.replace("%title%", title);
				}
				
				// Spaces, dashes and parentheses are removed, e.g. "(0170) 123-45" becomes
				// "017012345".
				toAddress = toAddress.replace("-", "");
				toAddress = toAddress.replace(" ", "");
				toAddress = toAddress.replace(")", "");
				toAddress = toAddress.replace("(", "");
				toAddress = toAddress.replace("[plus]", "+");
				toAddress = toAddress.replace("[and]", "&");
				toAddress = toAddress.replace("[perc]", "%");
				
				
				SMSManager sms;
				// API levels from 4 up use the newer SMS manager wrapper.
				if(Integer.parseInt(android.os.Build.VERSION.SDK) >= 4){
					sms = new SMSManagerAPISdk4(context);
					
				}
				else{
					sms = new SMSManagerAPISdk1(context);
				}
				
				if (mySettings.getBoolean("sms_charset", true)) {
					tmpMessage = this.replaceUnsupportedCharacters(tmpMessage);
				}
				
				ArrayList<String> messages = new ArrayList<String>();
				// With "sms_multi" each part is a separate SMS with a "(01/03)" style prefix;
				// otherwise the manager's divideMessage splits the text for one multipart send.
				if (mySettings.getBoolean("sms_multi", false)) {
					messages = splitMultiText(tmpMessage);
				}
				else{
				  messages=sms.divideMessage(tmpMessage);
				    
				}    
				// A draft is only inserted into the draft store with type 3 and thread 0, and no
				// receivers are registered for it.
				if (sendDraft) {
					ContentValues values = new ContentValues();
					values.put(ADDRESS, toAddress);
					values.put(BODY, tmpMessage);
					values.put(DATE, String.valueOf(System.currentTimeMillis()));
					values.put(TYPE, "3");
					values.put("thread_id", "0");
					context.getContentResolver().insert(Uri.parse("content://sms/draft"), values);
				} 
				else {
					
				ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();   
				ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();	 
				
				if (mySettings.getBoolean("sms_multi", false)){
					 
					 int id;
					 for(int i=0;i<messages.size();i++){
						// In multi mode each part gets its own row, and that row's _id is both the
						// PendingIntent request code and the "remotesmsfull.id" extra; with saving
						// disabled the id is 0.
						id= getSaveToDB() ? addMessage(context.getContentResolver(), toAddress, messages.get(i), null, timestamp, mySettings.getBoolean("sms_delivery",false)) : 0;
						Intent sIntent = new Intent(SENT);
						sIntent.putExtra("remotesmsfull.id", String.valueOf(id));
						PendingIntent sentPI = PendingIntent.getBroadcast(this, id, sIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						sentIntents.add(sentPI); 
						Intent dIntent = new Intent(DELIVERED);
						dIntent.putExtra("remotesmsfull.id", String.valueOf(id));
						PendingIntent deliveredPI = PendingIntent.getBroadcast(this, id,dIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						deliveryIntents.add(deliveredPI); 
						
					 }					 
				}
				if (!mySettings.getBoolean("sms_multi", false)){
					
					// In single mode one row holds the whole text, so the intents for every part
					// carry the same id, and FLAG_UPDATE_CURRENT makes them resolve to the same
					// PendingIntent.
					int id= getSaveToDB() ? addMessage(context.getContentResolver(), toAddress, tmpMessage, null, timestamp, mySettings.getBoolean("sms_delivery",false)) : 0;
					
					
					for(int i=0;i<messages.size();i++){	 					 
						
						Intent sIntent = new Intent(SENT);            
						sIntent.putExtra("remotesmsfull.id", String.valueOf(id));
						PendingIntent sentPI = PendingIntent.getBroadcast(this, id,sIntent, PendingIntent.FLAG_UPDATE_CURRENT);           
						sentIntents.add(sentPI);
						Intent dIntent = new Intent(DELIVERED);
						dIntent.putExtra("remotesmsfull.id", String.valueOf(id));
						PendingIntent deliveredPI = PendingIntent.getBroadcast(this, id,dIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						deliveryIntents.add(deliveredPI);
					}
				}
				
				
				//---when the SMS has been sent---
				BroadcastReceiver sentReceiver = new BroadcastReceiver(){
				        @Override
				        public void onReceive(Context ctx, Intent intent) {
				        		// The receiver unregisters itself on the first broadcast it gets,
				        		// so each registration handles one sent result.
				        		try { context.unregisterReceiver(this);}
				        		catch (Exception x){ExceptionHandler.writeError(context, x);}
				        		
					        	try{
							    	int id = Integer.parseInt(intent.getStringExtra("remotesmsfull.id"));
							    	Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
							        switch (getResultCode())
							        {
							            case Activity.RESULT_OK:
										   // A successful send moves the row to pending (64) only
										   // when delivery reports are on; the error codes listed
										   // below change nothing.
										   if(mySettings.getBoolean("sms_delivery",false)){
										    ContentValues values = new ContentValues(1);
											values.put(STATUS, STATUS_PENDING);
											ContentResolver extContentResolver = context.getContentResolver();
									    	extContentResolver.update(uri,values, null, null);
										   }	 	
							            break;
							            
							            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							            case SmsManager.RESULT_ERROR_RADIO_OFF:
							            case SmsManager.RESULT_ERROR_NULL_PDU:
							            	
							            break;
							        }
					        	}
					        	catch(Exception x){
					        		ExceptionHandler.writeError(context, x);
					        	}
				        	}
				    }; 
	
				    context.registerReceiver(sentReceiver, new IntentFilter(SENT));

				    //---when the SMS has been delivered---
				    BroadcastReceiver deliveryReceiver = new BroadcastReceiver(){
				        @Override
				        public void onReceive(Context ctx, Intent intent) {
				        		try{context.unregisterReceiver(this);}
				        		catch(Exception x){ExceptionHandler.writeError(context, x);}
				        		
				        		try{
							    	int id = Integer.parseInt(intent.getStringExtra("remotesmsfull.id"));
							    	Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
							        switch (getResultCode())
							        {
							            // A delivery report sets the row to complete (0) on
							            // success or failed (128) on cancel, both only when
							            // delivery reports are on.
							            case Activity.RESULT_OK:
					    				   if(mySettings.getBoolean("sms_delivery",false)){
							    			ContentValues values = new ContentValues(1);
							    			values.put(STATUS, STATUS_COMPLETE);
							    			ContentResolver extContentResolver = context.getContentResolver();
							    	    	extContentResolver.update(uri,values, null, null);
							    	    	   }
							    		   break;
							    	       case Activity.RESULT_CANCELED:
							    	       if(mySettings.getBoolean("sms_delivery",false)){
							   			    ContentValues values = new ContentValues(1);
							   				values.put(STATUS, STATUS_FAILED);
							   				ContentResolver extContentResolver = context.getContentResolver();
							   		    	extContentResolver.update(uri,values, null, null);
							   		      }
							    		   break;    
							        }
						        }
						        catch(Exception x){
							        ExceptionHandler.writeError(context, x);
						        }
				        	}
				    };
	
				    // The delivery receiver is registered only when delivery intents are actually
				    // passed to the manager below.
				    if (mySettings.getBoolean("sms_delivery",false)) {
				    	context.registerReceiver(deliveryReceiver, new IntentFilter(DELIVERED));
				    }
				    
				    if(mySettings.getBoolean("sms_multi", false)){
				    	for(int i=0;i<messages.size();i++){
				    		// Each part is sent on its own with its own sent intent, and its
				    		// delivery intent only when reports are on.
				    		sms.sendTextMessage(toAddress, null, messages.get(i), sentIntents.get(i), (mySettings.getBoolean("sms_delivery",false)? deliveryIntents.get(i) : null));
				    	}
				    }
				    else{
				    	
					    sms.sendMultipartTextMessage(toAddress, null, messages, sentIntents, mySettings.getBoolean("sms_delivery",false)? deliveryIntents : null);
			    
				    }
			    }					   
			}
			// Returns true once every address was handled; any exception stops the loop, is
			// logged, and gives false.
			return true;
		} catch (Exception e) {
			ExceptionHandler.writeError(context, e);
			return false;
		}
	}
	
	

	protected String replaceUnsupportedCharacters(String tmpMsg) {
		try {
			// a[i] is replaced by b[i], so both arrays must keep the same length and order.
			String[] a = { "ç", "`", "°", "¨", "µ", "Ù", "À", "È", "²", "…",
					"ô", "ê", "ã", "ÿ", "á", "í", "ó", "ú" };
			String[] b = { "c", "'", "o", "\"", "u", "U", "A", "E", "2", ".",
					"o", "e", "a", "y", "a", "i", "o", "u" };

			for (int i = 0; i < a.length; i++) {
				tmpMsg = tmpMsg.replace(a[i], b[i]);
			}
		} catch (Exception ex) {
			ExceptionHandler.writeError(context, ex);
		}
		return tmpMsg;
	}
	
	public int addMessage(ContentResolver cr, String sourceNumber, String body,String subject, Long date, boolean deliveryReport){
		return addMessageToUri(cr, CONTENT_URI, sourceNumber, body,subject, date, true, deliveryReport);
	}
	
	
	
	/**
	 * Inserts a row marked as sent (type 2) with status 64 when a delivery report is wanted and -1
	 * otherwise, then queries the returned URI for its _id; 0 means the row could not be read
	 * back.
	 */
	public int addMessageToUri(ContentResolver resolver,Uri uri, String address, String body, String subject,Long date, boolean read, boolean deliveryReport) {
	    ContentValues values = new ContentValues(6);

	    values.put("address",address);
	    values.put("date",date);
	    values.put("read",read ? 1 : 0);    // Only including the above fields, any field not put will be null in the DB
	    values.put("subject",subject);
	    values.put("body",body);
	    values.put("type", MESSAGE_TYPE_SENT);
	    if (deliveryReport){
	    	values.put(STATUS, STATUS_PENDING);
	    }else{
	    	values.put(STATUS, STATUS_NONE);
	    }
	    Uri inserted = resolver.insert(uri, values);

	    // The id is read back from the row just inserted
    	String[] columns= new String []{"_id"};
    	Cursor cursor = null;
    	int id = 0;
    	try{
    		cursor = context.getContentResolver().query(inserted,columns, null, null, null);
    		int indexId=cursor.getColumnIndex( "_id" );
    		if(cursor.moveToNext()){
    			id=cursor.getInt(indexId);
    		}
    	}
    	finally{
    		if (cursor != null && !cursor.isClosed()){
    			cursor.close();
    		}
    	}
    	return id;
	}
	
	
	
	private ArrayList<String> splitMultiText(String message) {
		ArrayList<String> messages = new ArrayList<String>();
		// Texts under 160 characters stay one part without a prefix; longer ones are cut into
		// 153-character parts so the 7-character prefix keeps each at 160.
		if (message.length() < 160)
			messages.add(message);
		else {
			int i = 0;
			while (message.length() > 0) {
				i = 153;
				if (message.length() <= 153)
					i = message.length();
				messages.add(message.substring(0, i));
				message = message.substring(i);
			}
			// Example: 400 characters give parts of 153, 153 and 94 characters, numbered
			// "(01/03)", "(02/03)" and "(03/03)"; two integer digits are the minimum, and digit
			// shapes follow the default locale.
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumIntegerDigits(2);
			for (i = 0; i < messages.size(); i++) {
				messages.set(i, "(" + nf.format(i + 1) + "/"
						+ nf.format(messages.size()) + ")" + messages.get(i));
			}
		}
		return messages;
	}

 
	/*
	 * getPass()
	 * Returns the password stored in the settings.
	 */
	public String getPass(){
		return mySettings.getString("sms_pass", "");
	}
	
	
	public boolean getSaveToDB(){
		// The "sms_handcent" setting turns off saving sent messages to the SMS store, which also
		// leaves the row id at 0 in sendSMS.
		return !mySettings.getBoolean("sms_handcent", false);
	}
	
	
	/*
	 * deleteMessage()
	 * Allows the user to delete a message by using the unique message ID in
	 * the SMS database.
	 */
	public boolean deleteMessage(int messageID) {
		Uri deleteUri = Uri.parse("content://sms");
		// Deletes by _id and reports true whether or not a row was removed.
		context.getContentResolver().delete(deleteUri, "_id=?", new String[] { String.valueOf(messageID) });
		return true;
	}
	
	
	/*
	 * deleteThread()
	 * Allows the user to delete an entire conversation by using the unique Thread ID in 
	 * the SMS database.
	 */
	public boolean deleteThread(int intThreadID){
		// Thread IDs of 0 or less are ignored, and the result is true in either case.
		if (intThreadID>0){
			Uri deleteUri = Uri.parse("content://sms/conversations/"+intThreadID);
			context.getContentResolver().delete( deleteUri, null, null );
		}
		return true;
	}
	

	public static String getIPAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		String ip = "unknown";
		try {
			dos.writeInt(wifiInfo.getIpAddress());
			dos.flush();
			byte[] intByte = bos.toByteArray();
			// The address comes in reversed byte order
			byte[] addressBytes = new byte[intByte.length];
			for (int i = 0; i < intByte.length; i++)
				addressBytes[i] = intByte[intByte.length - 1 - i];
			InetAddress myaddr = InetAddress.getByAddress(addressBytes);
			ip = myaddr.getHostAddress();
		} catch (IOException e) {
		}
		return ip;
	}
	
	
	// Checks the local photo cache first, then the contact API.
	public boolean hasContactPhoto(String id) throws Exception{
		boolean ret = false;
		// A null or "0" id means no contact and gives false without any lookup.
		if (id!=null && !"0".equals(id)){
			File f = new File(RemoteSMS.DATAPATH.getAbsolutePath()+"/contacts/contact_"+id+".png");
			if (f.exists()){ret=true;}
			else{
				ContactAPI contactapi = ContactAPI.getAPI(context, mySettings);
				ret = contactapi.hasContactPhoto(id);
			}

		}
		return ret;
	}
	
	
	public Bitmap getContactPhoto(String id) throws Exception{
		Bitmap ret = null;
		if (id!=null && !"0".equals(id)){
			
			// Do we have the photo on local storage?
			File f = new File(RemoteSMS.DATAPATH.getAbsolutePath()+"/contacts/contact_"+id+".png");
			if (f.exists()){
				try{
				 FileInputStream fis = new FileInputStream(f);
				 // A readable cached file is returned even when decoding yields null; only an
				 // exception falls through to the contact API below.
				 try { return BitmapFactory.decodeStream(fis); }
				 finally { fis.close(); }
				}catch(Exception x){
					ExceptionHandler.writeError(context, x);
				}
			}
			
			// Try to load via API
			ContactAPI contactapi = ContactAPI.getAPI(context, mySettings);
			ret = contactapi.getContactPhoto(id);
			
		}
		return ret;
	}
	
	
	public String getBatteryAndSignalStrength() {
		String ret="";
		try{
			if (battery>=0){
				// Example: 87% gives ceil(8.7) = 9, and 9 / 2 = 4 in integer division, so
				// "battery4.png"; 100% gives "battery5.png".
				int mod = (int)Math.ceil(battery/10.0) / 2;
				ret="battery"+mod;
				if (batteryLoading){
					ret=ret+"_charge";
				}
				ret=ret+".png";
				ret=ret+"|";
			}
			else{
				ret="battery_unknown.png|";
			}
			// Signal values above 12, 9, 6 and 3 pick icons 4 down to 1; anything else other than
			// -1 gives signal0, and -1 gives the unknown icon.
			if(signal==-1){
				ret=ret+"signal_unknown.png";
			}
			else if(signal> 12){
				ret=ret+"signal4.png";
			}
			else if(signal> 9){
				ret=ret+"signal3.png";
			}
			else if(signal> 6){
				ret=ret+"signal2.png";
			}
			else if(signal> 3){
				ret=ret+"signal1.png";
			}
			else{
				ret=ret+"signal0.png";
			}
		}catch(Exception x){
			ExceptionHandler.writeError(context, x);
			// On any exception the whole result is replaced by the unknown battery and lowest
			// signal icons.
			ret="battery_unknown.png|signal0.png";
		}
		return ret;
	}
	
	
	// Used for quick reference to deal with unread SMS messages.
	protected void registerNewSMSReceiver()  throws Exception{

        /*
         * Collects the sender numbers of every incoming SMS, read from the
         * PDUs of the SMS_RECEIVED broadcast.
         */
        newSMSBroadCast = new BroadcastReceiver() {
	           @Override
	           public void onReceive(Context context, Intent intent) {
	        	 Bundle bundle = intent.getExtras();
	        	 if (bundle != null){
					// The "pdus" extra holds the raw PDUs of the message; the SDK-specific wrapper
					// below reads the sender numbers from them.
					Object[] pdus = (Object[]) bundle.get("pdus");
					MySMSMessage message;
					if(Integer.parseInt(android.os.Build.VERSION.SDK) >= 4){
						message = new SMSMessageAPISdk4(context);
					}
					else{
						message = new SMSMessageAPISdk1(context);
					}
					Vector<String> ret = message.getNumbersFromPDU(pdus);
					for (int i=0; i<ret.size();i++){
						// Duplicates are skipped, so a sender appears once until checkForNewSMS
						// clears the list.
						if (!newSMSNumbers.contains(ret.get(i))){
							newSMSNumbers.add(ret.get(i));
						}
					}
					
				}
	           }
	        };
	        IntentFilter SMSfilter = new IntentFilter(SMS_RECEIVED);
	        this.registerReceiver(newSMSBroadCast,SMSfilter);
	
	}
	
}
