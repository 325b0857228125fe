/*
 * Turns each received PDU into an SmsMessage and adds its sender to the addresses vector inherited
 * from MySMSMessage, then returns that same vector. A PDU that parses to null, or that has no
 * originating address, is skipped.
 */
package util;

import android.content.Context;
import android.telephony.SmsMessage;

import java.util.Vector;

/**
 * Reads the senders of received pdus with android.telephony.SmsMessage, from API level 4.
 */
public class SMSMessageAPISdk4 extends MySMSMessage {

    public SMSMessageAPISdk4( Context context ) {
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
