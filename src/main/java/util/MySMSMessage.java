package util;

import android.content.Context;

import java.util.Vector;

/**
 * abstract class for sms message. Subclasses adapt the approach used to extract
 * the numbers of messages from received pdus.
 */
public abstract class MySMSMessage {
    protected Vector<String> addresses  = null;
    protected Context context;

    public MySMSMessage( Context context ) {
        this.context = context;
        // Created empty here rather than left null, so subclasses can append numbers in
        // getNumbersFromPDU without checking for null first.
        addresses = new Vector<String>();
    }

    /**
     * extract the numbers of all the sms messages from the received pdus.
     *
     * @param pdus, the pdus array to contain all received pdus
     * @return a vector which contains all phone numbers of the sms messages
     */
    public abstract Vector<String> getNumbersFromPDU( Object[] pdus );
}
