package util;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.gsm.SmsManager;

import java.util.ArrayList;

/**
 * Wrapper over the older android.telephony.gsm SmsManager, for platform levels before API level 4,
 * where android.telephony.SmsManager does not exist.
 */
public class SMSManagerAPISdk1 extends SMSManager {
    /**
     * Fetched once in the constructor and reused, so every call goes through the same default
     * manager.
     */
    SmsManager myManager = null;

    /**
     * constructor of sms manager wrapper on sdk1
     *
     * @param context the android application context
     */
    public SMSManagerAPISdk1( Context context ) {
        super( context );
        myManager = SmsManager.getDefault();
    }

    /**
     * divide a sms to several one, as when the message's content(char) is too long
     *
     * @param text the content of the message
     */
    @Override
    public ArrayList<String> divideMessage ( String text ) {
        // Splitting is left to the platform so part sizes match what sendMultipartTextMessage
        // expects from the same manager.
        return myManager.divideMessage( text );
    }

    /**
     * send single to receiver
     *
     * @param destinationAddress the address of the receiver
     * @param scAddress the message service center address
     * @param text the content of the sms message
     * @param sentIntent, the intent to trigger when message has been sent
     * @param deliveryIntent, the intent to trigger when message has been delivered to the receiver
     */
    @Override
    public void sendTextMessage( String destinationAddress, String scAddress, String text,
                                 PendingIntent sentIntent, PendingIntent deliveryIntent ) {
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
        // Intent lists, when not null, should hold one entry per part, in the same order as the
        // parts.
        myManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
    }
}
