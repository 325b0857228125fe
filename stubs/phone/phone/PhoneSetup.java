/*
 * Stand-in for the phone's own set-up, which Robolectric does not have: the SMS and contacts
 * providers, Wi-Fi turned on with an address of this machine (127.0.0.1), the sd card's folders
 * above the app's data folder, and the SMS service that SmsManager asks to split a text.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;
import com.evnotix.remotesmsfull.RemoteSMS;

import dalvik.system.CloseGuard;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;

public final class PhoneSetup {

    private PhoneSetup() {
    }

    public static void setUp(Context context) throws Exception {
        // a phone's providers keep their databases open for good; no leak report for them
        CloseGuard.setEnabled(false);
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);

        Field dataPath = RemoteSMS.class.getDeclaredField("DATAPATH");
        dataPath.setAccessible(true);
        ((File) dataPath.get(null)).getParentFile().mkdirs();

        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }

            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }
        });
    }
}
