package util;

import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;

/**
* @brief: abstract class for sms manager. Subclasses wrap the platform sms manager
* for sending normal and multipart sms messages.
*/

public abstract class SMSManager {
    /**
     * Package-private, so only classes in util can read it; the two wrappers store it but
     * send through the platform manager.
     */
    Context context;

    /**
     * constructor of sms manager
     *
     * @param context the android application context
     */
    public SMSManager ( Context context ){
        // No other setup happens here, and nothing in this class reads the context, so a null
        // value is stored as given.
        this.context = context;
    }

    /**
     * divide one sms message into several message(for those too long contents)
     *
     * @param text the content of the message
     */
    public abstract ArrayList<String> divideMessage( String text );

    /**
     * send single text message
     *
     *
     * @param destinationAddress the phone number of the message
     * @param scAddress the message service center address
     * @param text the content of the message
     * @param sentIntent, the intent to trigger when message has been sent
     * @param deliveryIntent, the intent to trigger when message has been delivered to the receiver
     */
    public abstract void sendTextMessage ( String destinationAddress, String scAddress,
    String text, PendingIntent sentIntent, PendingIntent deliveryIntent );

    /**
     * send a multipart sms through regular sms approach
     *
     *
     * @param destinationAddress the phone number of the message
     * @param scAddress the message service center address
     * @param parts the content of the message
     * @param sentIntents, the intents to trigger when message has been sent
     * @param deliveryIntents, the intents to trigger when message has been delivered to the receiver
     */
    public abstract void sendMultipartTextMessage ( String destinationAddress, String scAddress,
                                                ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
                                                ArrayList<PendingIntent> deliveryIntents );

}
