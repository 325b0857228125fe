package com.evnotix.remotesmsfull;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class Widget extends AppWidgetProvider {

	private Context context;

	public static final String SWITCH_STATUS = "switch_status";
	public static final String CLICK_ACTION = "click_action";
	public static final String START = "start";
	public static final String UPDATE_ON = "update_on";
	public static final String UPDATE_OFF = "update_off";

	/**
	 * Attaches the click handler to the widget image of all given widgets.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.context = context;

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		Intent intent = new Intent(context, Widget.class);
		intent.setAction(CLICK_ACTION);
		final PendingIntent clickPendingIntent = PendingIntent.getBroadcast(
				context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.WidgetImageView, clickPendingIntent);

		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * This is called when the App Widget receives an intent broadcast. Handles
	 * widget deletion and the custom actions for starting, stopping and
	 * updating the widget.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		this.context = context;
		try {
			String action = intent.getAction();
			// If the user has deleted the widget
			if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
				// Getting ID of the widget from the extra data
				int appWidgetId = intent.getExtras().getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					onDeleted(context, new int[] { appWidgetId });
				}
			}
			// Start or stop service
			else if (action.equals(CLICK_ACTION)
					|| action.equals("com.evnotix.remotesmsfull.custom.intent.action.SWITCH")) {
				if (MyService.isRunning()) {
					Intent intentService = new Intent(context,
							MyService.class);
					context.stopService(intentService);
				} else {
					// Check if there's any connection method activated
					SharedPreferences mySettings = PreferenceManager
							.getDefaultSharedPreferences(context);
					if (!(mySettings.getBoolean("sms_wifi", true)
							|| mySettings.getBoolean("sms_adb", false) || mySettings
							.getBoolean("sms_bt", false))) {
						Toast.makeText(context,
								context.getString(R.string.start_error),
								Toast.LENGTH_LONG).show();
					}
					// Check for IP address
					else {
						String strIpAddress = findIP();
						// If no IP address and not BT or USB tethering
						if ((strIpAddress.length() <= 5)
								&& !mySettings.getBoolean("sms_adb", false)
								&& !mySettings.getBoolean("sms_bt", false)) {
							Toast.makeText(context, R.string.status_no_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Update image to pending icon
							updateWidget(R.drawable.widget_pending, context);
							// Start service
							Thread t = new Thread() {
								public void run() {
									startService();
								}
							};
							t.start();
						}
					}
				}
			} else if (action.equals(START)) {
				Intent intentService = new Intent(context, MyService.class);
				context.stopService(intentService);
				context.startService(intentService);
			} else if (action.equals(UPDATE_ON)) {
				if (RemoteSMS.running) {
					updateWidget(R.drawable.widget_on, context);
					Toast.makeText(context, getConnectionText(),
							Toast.LENGTH_LONG).show();
				}
			} else if (action.equals(UPDATE_OFF)) {
				updateWidget(R.drawable.widget_off, context);
			}
		} catch (Exception e) {
			ExceptionHandler.writeError(context, e);
		}
	}

	public void startService() {
		// Start the service through a broadcast that is handled by this
		// widget
		Intent intentStart = new Intent(context, Widget.class);
		intentStart.setAction(Widget.START);
		context.sendBroadcast(intentStart);
	}

	private void updateWidget(int imgID, Context context) {
		RemoteViews rmv = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		if (rmv != null) {
			rmv.setImageViewResource(R.id.WidgetImageView, imgID);
			ComponentName cn = new ComponentName(context, Widget.class);
			AppWidgetManager.getInstance(context).updateAppWidget(cn, rmv);
		}
	}

	/**
	 * Find the IP address of the device. Supports Wifi networks
	 * 
	 * @return The IP address in dotted notation or "" when failed
	 */
	private String findIP() {
		String strIpAddress = "";

		try {
			if (context == null) {
				return "";
			}

			if (isWifiEnabled()) {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
				if (ipAddress != 0) {
					// Lowest byte first
					StringBuffer sb = new StringBuffer();
					sb.append(ipAddress & 0xff).append('.');
					sb.append((ipAddress >>>= 8) & 0xff).append('.');
					sb.append((ipAddress >>>= 8) & 0xff).append('.');
					sb.append((ipAddress >>>= 8) & 0xff);
					strIpAddress = sb.toString();
				}
			}
		} catch (Exception e) {
			ExceptionHandler.writeError(context, e);
		}

		return strIpAddress;
	}

	/**
	 * 
	 * @return True if Wifi interface is active
	 */
	public boolean isWifiEnabled() {
		if (context == null) {
			throw new NullPointerException("Global context is null");
		}

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}

	/**
	 * Get connection text to show to user
	 * 
	 * @return Connection text
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private String getConnectionText() throws Exception {
		String text = "";
		String strIpAddress = "";
		// Get IP address
		strIpAddress = findIP();
		SharedPreferences mySettings = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Find port
		int port = 8080;
		if (MyService.isRunning()) {
			port = MyService.port;
		} else {
			try {
				port = Integer.parseInt(mySettings.getString("sms_port",
						"8080"));
				if ((port <= 1024) || (port > 65535)) {
					port = 8080;
				}
			} catch (Exception e) {
			}
		}

		// Set text
		if ((strIpAddress.length() > 0)
				&& mySettings.getBoolean("sms_wifi", true)) {
			// Web interface
			text = context.getString(R.string.status_running_web)
					+ "\n\nhttp"
					+ (mySettings.getBoolean("sms_ssl", false) ? "s" : "")
					+ "://" + strIpAddress + ":" + port;
		} else if (mySettings.getBoolean("sms_adb", false)) {
			// ADB
			text = context.getString(R.string.status_running_adb).replace(
					"{port}", String.valueOf(port));
		} else if (mySettings.getBoolean("sms_bt", false)) {
			// Bluetooth
			text = context.getString(R.string.status_running_bt);
		}

		return text;
	}
}
