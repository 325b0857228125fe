package util;

import android.content.Context;
import android.telephony.gsm.SmsMessage;

import java.util.Vector;

/**
 * Reads the senders of received pdus with the older android.telephony.gsm.SmsMessage, for
 * platform levels before API level 4.
 */
public class SMSMessageAPISdk1 extends MySMSMessage {

    public SMSMessageAPISdk1( Context context ) {
        super( context );
    }

    @Override
    public Vector<String> getNumbersFromPDU( Object[] pdus ) {
        for ( Object pdu : pdus ) {
            SmsMessage message = SmsMessage.createFromPdu( (byte[]) pdu );
            if ( message != null && message.getOriginatingAddress() != null ) {
                addresses.add( message.getOriginatingAddress() );
            }
        }
        return addresses;
    }
}
