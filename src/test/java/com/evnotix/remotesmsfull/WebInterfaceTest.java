/*
 * Tests the web interface end to end. setUp fills Robolectric's contacts and SMS providers with
 * two contacts, one with a photo and one in a group, and three messages. Each test then starts
 * MyService and talks to its web server over real HTTP on localhost, or over HTTPS in the TLS
 * test. It checks the login, pages, sending, drafts, delivery reports, deletion, incoming SMS,
 * phone status, RSS, printing, file types and TLS. Rows are written and counted through the same
 * resolver the service uses, so assertions check what the server stored as well as what it
 * answered.
 */
package com.evnotix.remotesmsfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The web interface, through MyService and its web server, as a browser asks. */
@RunWith(RobolectricTestRunner.class)
public class WebInterfaceTest {

    /**
     * Every SMS row in these tests is written, queried and counted through this URI.
     */
    static final Uri SMS = Uri.parse("content://sms");
    /**
     * The messages use these numbers, while the contacts store them with spaces. Pages that show
     * the contacts' names for these messages prove that the two forms are matched.
     */
    static final String ANNA = "+491511111111";
    static final String BOB = "01722222222";
    /**
     * Message dates are this base plus whole seconds, which fixes their order.
     */
    static final long T0 = 1_300_000_000_000L;

    private SharedPreferences prefs;
    private ContentResolver resolver;
    private ServiceController<MyService> service;
    private int port;

    @Before
    public void setUp() throws Exception {
        prefs = TestPhone.setUp();
        port = Integer.parseInt(prefs.getString("sms_port", ""));
        resolver = TestPhone.app.getContentResolver();
        // Contact ids follow insertion order, and later tests rely on this first contact being id
        // 1, as in contact_1.png.
        long anna = contact("Anna Alpha", "Anna", "+49 151 1111111", photo());
        long bob = contact("Bob Beta", "Bob", "0172 2222222", null);
        ContentValues group = new ContentValues();
        group.put("title", "Friends");
        long friends = Long.parseLong(resolver.insert(Uri.parse("content://com.android.contacts/groups"), group)
                .getLastPathSegment());
        // Only the second contact joins the group, which the index's groupArray check depends on.
        data(bob, "vnd.android.cursor.item/group_membership", String.valueOf(friends), null);
        // type 1 is a received message and type 2 a sent one. The first message is read and the
        // other two are unread.
        message(ANNA, "Hi there", 1, T0, 1);
        message(ANNA, "Fine :) see www.example.com", 2, T0 + 1000, 0);
        message(BOB, "Call me", 1, T0 + 2000, 0);
    }

    @After
    public void tearDown() {
        // Every test must call start(), otherwise service is still null here.
        service.destroy();
    }

    /**
     * Builds a contact from a name row, a phone row and an optional photo row in the data table.
     * data2 "2" is the mobile phone type, which the index shows as [Mobile].
     */
    private long contact(String name, String given, String number, byte[] photo) {
        ContentValues row = new ContentValues();
        row.put("display_name", name);
        row.put("has_phone_number", 1);
        long id = Long.parseLong(resolver.insert(Uri.parse("content://com.android.contacts/contacts"), row)
                .getLastPathSegment());
        data(id, "vnd.android.cursor.item/name", name, given);
        data(id, "vnd.android.cursor.item/phone_v2", number, "2");
        if (photo != null) {
            ContentValues photoRow = new ContentValues();
            photoRow.put("contact_id", id);
            photoRow.put("mimetype", "vnd.android.cursor.item/photo");
            // data15 is the photo data column for photo rows.
            photoRow.put("data15", photo);
            resolver.insert(Uri.parse("content://com.android.contacts/data"), photoRow);
        }
        return id;
    }

    private void data(long contact, String mimetype, String data1, String data2) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contact);
        row.put("mimetype", mimetype);
        row.put("data1", data1);
        row.put("data2", data2);
        resolver.insert(Uri.parse("content://com.android.contacts/data"), row);
    }

    /**
     * A solid 120x80 image encoded as PNG. The served copy is checked only by the PNG signature's
     * second byte.
     */
    private static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private void message(String address, String body, int type, long date, int read) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("type", type);
        row.put("date", date);
        row.put("read", read);
        // Received rows get protocol 0; every other type gets status 0.
        if (type == 1) {
            row.put("protocol", 0);
        } else {
            row.put("status", 0);
        }
        resolver.insert(SMS, row);
    }

    private void start() {
        service = Robolectric.buildService(MyService.class).create();
    }

    private String get(String query) throws Exception {
        return new String(fetch("/?" + query, null).body, StandardCharsets.UTF_8);
    }

    private String post(String form) throws Exception {
        return new String(fetch("/", form).body, StandardCharsets.UTF_8);
    }

    static final class Answer {
        int status;
        String type;
        byte[] body;
    }

    private Answer fetch(String path, String form) throws Exception {
        return read((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(), form);
    }

    /**
     * Writing a form turns the request into a POST, and getResponseCode sends it. For status 400
     * and above the body is read from getErrorStream, because getInputStream throws in that case.
     */
    static Answer read(HttpURLConnection connection, String form) throws Exception {
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer answer = new Answer();
        answer.status = connection.getResponseCode();
        answer.type = connection.getContentType();
        try (InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            answer.body = in.readAllBytes();
        }
        return answer;
    }

    private String thread(String address) {
        try (Cursor c = resolver.query(SMS, new String[] {"thread_id"}, "address = ?", new String[] {address}, null)) {
            // Reads the thread id of the first row for the address. Every row for that address is
            // expected to share it.
            c.moveToNext();
            return c.getString(0);
        }
    }

    /**
     * A null where clause counts every SMS row.
     */
    private int count(String where, String... args) {
        try (Cursor c = resolver.query(SMS, null, where, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Until a right password is given, pages come back as the login form, and a wrong one shows
     * web_pass_wrong. The session is held per client address, so once a POST succeeds the index
     * comes through.
     */
    @Test
    public void passwordGuardsThePagesUntilGiven() throws Exception {
        prefs.edit().putString("sms_pass", "secret").commit();
        start();
        assertTrue(get("").contains("sms_pass="));
        assertTrue(post("sms_pass=wrong").contains(TestPhone.app.getString(R.string.web_pass_wrong)));
        assertTrue(get("showSMS=1").contains("sms_pass="));

        // Besides the plain password, a hex string is also accepted and answers "1". After the
        // password changes to one with a non-ASCII letter, a different hex string is accepted.
        assertEquals("1", post("sms_pass=5ebe2294ecd0e0f08eab7690d2a6ee69"));
        assertTrue(get("").contains("Anna Alpha"));
        assertEquals("1", post("sms_pass=secret"));

        prefs.edit().putString("sms_pass", "t\u00fclpe42").commit();
        assertEquals("1", post("sms_pass=2f50e7162078baf9d697f7e4219bd69c"));
    }

    /**
     * The contacts appear both as options and inside a script array. The group's members fill
     * groupArray, and no {name} or {#name} placeholder may remain.
     */
    @Test
    public void indexFillsContactsGroupsAndEveryPlaceholder() throws Exception {
        start();
        String index = get("");
        assertTrue(index.contains("<option value=\"+49 151 1111111\">Anna Alpha (+49 151 1111111) [Mobile]</option>"));
        // Inside the script string the closing tag is written as <\/span>, so it cannot end the
        // script element early.
        assertTrue(index.contains("'+491511111111<span class=\"informal\"> (Anna Alpha) [Mobile]<\\/span>'"));
        assertTrue(index.contains("<option value=\"1\">Friends</option>"));
        assertTrue(index.contains("var groupArray = ['0172 2222222'];"));
        assertTrue(index.contains(TestPhone.app.getString(R.string.web_history_header)));
        // find() reports the first leftover placeholder in the failure message, and find(0)
        // restarts the search for the assertion itself.
        Matcher left = Pattern.compile("\\{#?[A-Za-z_]+\\}").matcher(index);
        assertFalse(left.find() ? left.group() : "", left.find(0));
    }

    /**
     * Threads are listed newest first, so the second contact's thread, with its latest message at
     * T0+2000, comes before the first contact's two-message thread. In the first thread the ":)"
     * turns into an image and the web address into a link.
     */
    @Test
    public void historyListsThreadsOrSingleMessages() throws Exception {
        start();
        String threads = get("showSMS=1");
        assertTrue(threads.indexOf("Bob Beta") < threads.indexOf("Anna Alpha"));
        assertTrue(threads.contains("2 " + TestPhone.app.getString(R.string.web_messages)));
        assertTrue(threads.contains("contact_1.png"));
        assertTrue(threads.contains("<img src=\"s_happy.png\""));
        assertTrue(threads.contains("<a href=\"http://www.example.com\""));

        // With threads off and sms_max 2, only the two newest messages are listed, so "Hi there"
        // drops out. The sent message's status 0 shows the complete icon.
        prefs.edit().putBoolean("sms_threads", false).putString("sms_max", "2").commit();
        String messages = get("showSMS=1");
        assertTrue(messages.contains("Call me"));
        assertTrue(messages.contains("<img src=\"sms_complete.png\" title=\"Sent\"/>"));
        assertFalse(messages.contains("Hi there"));
    }

    /**
     * With sms_read on, opening a conversation marks its messages read. A message added after
     * start still shows, oldest first. reloadConversation returns the message part only, without
     * the surrounding page.
     */
    @Test
    public void conversationShowsTheThreadAndMarksItRead() throws Exception {
        prefs.edit().putBoolean("sms_read", true).commit();
        start();
        String tid = thread(BOB);
        message(BOB, "Still there?", 1, T0 + 3000, 0);
        String page = get("showConversation=" + tid);
        assertTrue(page.contains("Bob Beta"));
        assertTrue(page.indexOf("Call me") < page.indexOf("Still there?"));
        assertEquals(0, count("thread_id = ? AND read = 0", tid));

        message(BOB, "Hello?", 1, T0 + 4000, 0);
        String reloaded = get("reloadConversation=" + tid);
        assertTrue(reloaded.contains("Hello?"));
        assertFalse(reloaded.contains("<html"));
    }

    /**
     * [plus] and [and] stand in the form for "+" and "&". %firstname% becomes each recipient's
     * given name, so each number gets its own text and a sent row in its own thread. The shadow
     * keeps only the last send, which is to BOB, the second number. No SMS_DELIVERED receiver is
     * registered while delivery reports are off.
     */
    @Test
    public void sendStoresAndSendsToEachNumber() throws Exception {
        start();
        String answer = post("numbers=" + "[plus]491511111111|01722222222" + "&text=Hi%20%25firstname%25%20[and]%20bye");
        assertEquals("1", answer);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals(BOB, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Hi Bob & bye", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        assertEquals(1, count("address = ? AND type = 2 AND body = ? AND thread_id = ?", ANNA, "Hi Anna & bye", thread(ANNA)));
        assertEquals(1, count("address = ? AND type = 2 AND body = ? AND thread_id = ?", BOB, "Hi Bob & bye", thread(BOB)));
        assertFalse(shadowOf(TestPhone.app).hasReceiverForIntent(new Intent("SMS_DELIVERED")));

        // With sms_handcent on, the text is still sent but no row is stored.
        prefs.edit().putBoolean("sms_handcent", true).commit();
        assertEquals("1", post("numbers=" + BOB + "&text=Unsaved"));
        assertEquals("Unsaved", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        assertEquals(0, count("body = 'Unsaved'"));
    }

    /**
     * With sms_multi on, 200 characters become two numbered texts. The "(01/02)" prefix is 7
     * characters, so the first text carries 153 and reaches 160. The second carries the remaining
     * 47. The first part is stored as a row, and the second is the last text sent.
     */
    @Test
    public void multiSplitsLongTextsIntoNumberedParts() throws Exception {
        prefs.edit().putBoolean("sms_multi", true).commit();
        start();
        String text = "x".repeat(200);
        assertEquals("1", post("numbers=" + BOB + "&text=" + text));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("(02/02)" + "x".repeat(47), sms.getLastSentTextMessageParams().getText());
        assertEquals(1, count("body = ?", "(01/02)" + "x".repeat(153)));
    }

    /**
     * draft=1 stores a type 3 (draft) row in the contact's thread, sends nothing, and the history
     * does not list it.
     */
    @Test
    public void draftIsStoredAndNotSent() throws Exception {
        start();
        assertEquals("1", post("numbers=" + BOB + "&text=Later&draft=1"));
        assertEquals(1, count("type = 3 AND body = 'Later' AND thread_id = ?", thread(BOB)));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertFalse(get("showSMS=1").contains("Later"));
    }

    /**
     * With sms_delivery on, each stored row starts at status 64, pending. The delivery intents
     * kept here belong to the last send of "Report", which is BOB's. A later send happens before
     * the report arrives, so the report has to update its own row and not simply the newest one.
     */
    @Test
    public void deliveryReportSetsTheStatus() throws Exception {
        prefs.edit().putBoolean("sms_delivery", true).commit();
        start();
        assertEquals("1", post("numbers=[plus]491511111111|" + BOB + "&text=Report"));
        assertEquals(2, count("body = 'Report' AND status = 64"));

        List<PendingIntent> delivered = shadowOf(SmsManager.getDefault())
                .getLastSentMultipartTextMessageParams().getDeliveryIntents();
        // Bob's report arrives after another message has been sent
        assertEquals("1", post("numbers=" + BOB + "&text=Next"));
        Intent report = shadowOf(delivered.get(0)).getSavedIntent();
        // The report is sent as an ordered broadcast with RESULT_OK as its initial result. await
        // allows for the receiver's update finishing later.
        TestPhone.app.sendOrderedBroadcast(report, null, null, null, Activity.RESULT_OK, null, null);
        assertTrue(TestPhone.await(() -> count("body = 'Report' AND status = 0 AND address = ?", BOB) == 1));
        assertEquals(1, count("body = 'Report' AND status = 64 AND address = ?", ANNA));
        assertEquals(1, count("body = 'Next' AND status = 64"));
    }

    /**
     * With sms_delete off, neither request changes anything, leaving three rows. With it on,
     * delete=1 removes the row with _id 1, and deleteThread removes BOB's only message, leaving
     * one row.
     */
    @Test
    public void deleteOnlyWhenAllowed() throws Exception {
        start();
        get("delete=1");
        get("deleteThread=" + thread(BOB));
        assertEquals(3, count(null));

        prefs.edit().putBoolean("sms_delete", true).commit();
        assertEquals("1", get("delete=1"));
        assertEquals(0, count("_id = 1"));
        assertEquals("1", get("deleteThread=" + thread(BOB)));
        assertEquals(1, count(null));
    }

    @Test
    public void receivedSmsIsReportedOnce() throws Exception {
        start();
        // checkHistory gives "0" when nothing new has arrived, "0|" plus the thread id right after
        // an SMS arrives, and "0" again once that has been reported.
        assertEquals("0", get("checkHistory=1"));
        // SMS-DELIVER from +491511111111, text "Hi"
        byte[] pdu = hex("00040C91945111111111000021301121436500" + "02C834");
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        received.putExtra("pdus", new Object[] {pdu});
        // The format extra tells the SMS parser which PDU encoding the bytes use.
        received.putExtra("format", "3gpp");
        TestPhone.app.sendBroadcast(received);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0|" + thread(ANNA), get("checkHistory=1"));
        assertEquals("0", get("checkHistory=1"));
    }

    /**
     * Lists the targets of this process's open file descriptors from /proc/self/fd, which exists
     * only on Linux. A descriptor that closes during the walk is skipped.
     */
    private static List<Path> openFiles() throws Exception {
        List<Path> open = new ArrayList<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    open.add(Files.readSymbolicLink(fd));
                } catch (Exception closedMeanwhile) {
                }
            }
        }
        return open;
    }

    /**
     * Two hex digits make one byte, for example "0C" gives 12; an odd last digit is dropped.
     */
    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Battery at 45 of 100 while plugged in, with a GSM RSSI of -83, must give battery2_charge and
     * signal4. Idling lets the service handle both updates first.
     */
    @Test
    public void phoneStatusGivesBatteryAndSignalIcons() throws Exception {
        start();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 1);
        TestPhone.app.sendBroadcast(battery);
        TelephonyManager telephony = (TelephonyManager) TestPhone.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).build())).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("battery2_charge.png|signal4.png", get("phoneStatus=1"));
    }

    /**
     * The extra message holds an "&", which the XML parser rejects unless it is escaped, and it
     * comes back unescaped in the description. Being the newest message, it is the first item.
     */
    @Test
    public void rssAndPrintCarryTheMessages() throws Exception {
        message(BOB, "chess at 7 & bring snacks", 1, T0 + 3000, 0);
        start();
        Document rss = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(fetch("/?rss=1", null).body));
        NodeList items = rss.getElementsByTagName("item");
        Element first = (Element) items.item(0);
        assertEquals(TestPhone.app.getString(R.string.rss_from) + " Bob Beta (01722222222)",
                first.getElementsByTagName("title").item(0).getTextContent());
        assertEquals("chess at 7 & bring snacks", first.getElementsByTagName("description").item(0).getTextContent());

        // printThread lists a thread oldest first. printMessage=3 prints the message with id 3,
        // the third one inserted.
        String print = get("printThread=" + thread(ANNA));
        assertTrue(print.indexOf("Hi there") < print.indexOf("Fine "));
        assertTrue(get("printMessage=3").contains("Call me"));

        // the owner's own template, longer than one 4 KB read, with a letter split across two reads
        Path own = new File(RemoteSMS.DATAPATH, "print_outline.htm").toPath();
        // "<p>" plus 4090 x's plus "Gr" fill bytes 0 to 4094. The two UTF-8 bytes of ü then sit at
        // 4095 and 4096, across the first 4096-byte read. The last check shows the template file
        // is no longer open.
        Files.writeString(own, "<p>" + "x".repeat(4090) + "Gr\u00fc\u00dfe</p>{print}");
        assertTrue(get("printMessage=3").contains("xGr\u00fc\u00dfe</p>"));
        assertFalse(openFiles().contains(own.toRealPath()));
    }

    /**
     * Static files come with the type their extension selects. 0x89 is the first byte of any PNG,
     * and an image name with no file behind it gives 404. contact_1.png is the first contact's
     * photo; the second contact has none, so it gives 404.
     */
    @Test
    public void filesAreServedWithTheirTypes() throws Exception {
        start();
        Answer js = fetch("/controls.js", null);
        assertEquals("text/javascript", js.type);
        assertTrue(new String(js.body, StandardCharsets.UTF_8).contains("function sendSMS"));
        assertEquals("text/css", fetch("/style.css", null).type);
        Answer smiley = fetch("/s_happy.png", null);
        assertEquals("image/png", smiley.type);
        assertEquals((byte) 0x89, smiley.body[0]);
        assertEquals(404, fetch("/nothing.png", null).status);

        Answer photo = fetch("/contact_1.png", null);
        assertEquals("image/png", photo.type);
        assertEquals('P', photo.body[1]);
        assertEquals(404, fetch("/contact_2.png", null).status);
    }

    /**
     * The client trusts the certificates in the app's own key store and accepts any host name, so
     * the test turns on the trust chain alone while the index comes over TLS.
     */
    @Test
    public void sslServesOverTls() throws Exception {
        prefs.edit().putBoolean("sms_ssl", true).commit();
        start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestPhone.app.getResources().openRawResource(R.raw.keystore)) {
            keys.load(in, "remotesms".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        assertTrue(new String(read(connection, null).body, StandardCharsets.UTF_8).contains("Anna Alpha"));
    }
}
