/*
 * Registers a phone state listener when constructed, and the listener copies each reported signal
 * strength value unchanged into the service's shared signal field.
 */
package util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evnotix.remotesmsfull.ExceptionHandler;
import com.evnotix.remotesmsfull.MyService;

public class SignalAPISdk3 {
    public SignalAPISdk3(final MyService service){

        PhoneStateListener signalReceiver = new PhoneStateListener(){
            public void onSignalStrengthChanged(int asu){
                try {
                    // If storing the value throws, the exception goes to the service's error
                    // writer and does not leave the callback.
                    service.signal = asu;
                }catch (Exception e){
                    ExceptionHandler.writeError(service.context, e);
                }
            }
        };

        TelephonyManager TM = (TelephonyManager)(service.context.getSystemService(Context.TELEPHONY_SERVICE));
        TM.listen(signalReceiver, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
    }
}
