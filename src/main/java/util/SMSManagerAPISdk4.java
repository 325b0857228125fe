package util;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Wrapper over android.telephony.SmsManager from API level 4; it mirrors SMSManagerAPISdk1 call
 * for call, so callers pick one by platform level.
 */
public class SMSManagerAPISdk4 extends SMSManager {
        SmsManager myManager = null;

    /**
     * constructor of sms manager wrapper on sdk4
     *
     * @param context the android application context
     */
    public SMSManagerAPISdk4( Context context ) {
        super( context );
        // Fetched once and reused; every method below passes its arguments to it unchanged.
        myManager = SmsManager.getDefault();
    }

    /**
     * divide a sms to several one, as when the message's content(char) is too long
     *
     * @param text the content of the message
     */
    @Override
    public ArrayList<String> divideMessage ( String text ) {
        return myManager.divideMessage( text );
    }

    /**
     * send single to receiver
     *
     * @param destinationAddress the address of the receiver
     * @param scAddress  the message service center address
     * @param text the content of the sms message
     * @param sentIntent, the intent to trigger when message has been sent
     * @param deliveryIntent, the intent to trigger when message has been delivered to the receiver
     */
    @Override
    public void sendTextMessage ( String destinationAddress, String scAddress,
                                  String text, PendingIntent sentIntent,
                                  PendingIntent deliveryIntent ) {
        // Text longer than one message belongs in divideMessage and sendMultipartTextMessage
        // instead of this call.
        myManager.sendTextMessage( destinationAddress, scAddress, text, sentIntent, deliveryIntent );
    }

    /**
     * send several messages at one time.
     *
     * @param destinationAddress the address of the receiver
     * @param scAddress the message service center address
     * @param parts the content of sms messages
     * @param sentIntents, the intents to trigger when message has been sent
     * @param deliveryIntents, the intents to trigger when message has been delivered to the receiver
     */
    @Override
    public void sendMultipartTextMessage (String destinationAddress,  String scAddress, ArrayList<String> parts,
                                          ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        // Parts should come from divideMessage; each intent list, when not null, needs one entry
        // per part.
        myManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
    }
}
