/*
 * Registers a listener for signal strength updates when constructed, and reduces each update to
 * one integer in the service's shared signal field. On GSM that integer is the asu value.
 * Otherwise it is the weaker of the CDMA and EVDO dBm readings, mapped onto an asu-like scale.
 */
package util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.evnotix.remotesmsfull.ExceptionHandler;
import com.evnotix.remotesmsfull.MyService;

public class SignalAPISdk7 {

    public SignalAPISdk7(final MyService service){

        PhoneStateListener signalReceiver = new PhoneStateListener(){
            public void onSignalStrengthsChanged(SignalStrength signalStrength){
                try {
                    int strength = 0;

                    if (signalStrength.isGsm()) {
                        int asu = signalStrength.getGsmSignalStrength();
                        // 99 means the strength is unknown
                        if (asu == 99)
                            strength = -1;
                        else
                            strength = asu;
                    } else {
                        // The lower dBm reading is the weaker one. A result of -1 is left as -1,
                        // so it matches the GSM unknown value. Otherwise, for example, -90 dBm
                        // becomes round((-90 + 113) / 2) = round(11.5) = 12.
                        strength = (signalStrength.getCdmaDbm() < signalStrength.getEvdoDbm()) ?
                                signalStrength.getCdmaDbm() : signalStrength.getEvdoDbm();
                        // convert dBm to an asu-like value
                        if (strength != -1)
                            strength = Math.round((strength + 113f) / 2);
                    }
                    // If any step above throws, the previous signal value stays and the error is
                    // logged.
                    service.signal = strength;
                }catch (Exception e){
                    ExceptionHandler.writeError(service.context, e);
                }
            }
        };

        TelephonyManager TM = (TelephonyManager)(service.context.getSystemService(Context.TELEPHONY_SERVICE));
        TM.listen(signalReceiver, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
}
