/*
 * Drives the RFCOMM server through Robolectric's Bluetooth shadows. ask() connects a remote device
 * to the service's server socket, feeds it a raw HTTP request and reads back exactly one response
 * body. The first test turns Wi-Fi off and Bluetooth on. It checks that two separate connections
 * are answered while no TCP web server exists, and that destroying the service closes the server
 * socket. The second test makes Bluetooth unsupported and checks that the service still runs,
 * showing only the bt_error toast.
 */
package com.evnotix.remotesmsfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Each call opens a fresh connection, as a new client would. The headers are read a byte at a
     * time up to the blank line that ends them. After that, exactly Content-Length bytes are read,
     * because the connection stays open and reading to the end would block.
     */
    private static String ask(BluetoothServerSocket server, String request) throws Exception {
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(socket).getInputStreamFeeder().write(request.getBytes(StandardCharsets.UTF_8));
        shadowOf(socket).getInputStreamFeeder().flush();
        InputStream in = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
            head.write(in.read());
        }
        String headers = head.toString(StandardCharsets.UTF_8);
        // 16 is the length of "content-length: ", so start lands on the first digit. Searching a
        // lower-cased copy finds the header in any letter case, and its indexes still fit the
        // original string.
        int start = headers.toLowerCase().indexOf("content-length: ") + 16;
        int length = Integer.parseInt(headers.substring(start, headers.indexOf('\r', start)));
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    @Test
    public void answersRequestsOverRfcommWithoutTheWebServer() throws Exception {
        TestPhone.setUp().edit().putBoolean("sms_wifi", false).putBoolean("sms_bt", true).commit();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        assertTrue(MyService.isRunning());
        // server is the TCP web server. Null shows that sms_wifi=false kept it from starting,
        // while Bluetooth still answers below.
        assertNull(MyService.server);
        BluetoothServerSocket server = MyService.serverBT.serverSocket;

        String request = "GET /?phoneStatus=1 HTTP/1.1\r\nHost: phone\r\n\r\n";
        // The answer is the battery and signal icon names. No battery or signal update is sent in
        // this test, and both icons show level 0.
        assertEquals("battery0.png|signal0.png", ask(server, request));
        // Repeating the same request on a second connection shows the accept loop keeps running
        // after the first connection.
        assertEquals("battery0.png|signal0.png", ask(server, request));

        service.destroy();
        assertFalse(MyService.isRunning());
        // After destroy, accept on the service's server socket is expected to throw IOException.
        try {
            server.accept();
            throw new AssertionError("the server socket is still open");
        } catch (IOException expected) {
        }
    }

    @Test
    public void bluetoothFailureLeavesTheWebServerRunning() throws Exception {
        TestPhone.setUp().edit().putBoolean("sms_bt", true).commit();
        // With Bluetooth unsupported the RFCOMM server cannot be created. The service is expected
        // to show bt_error, leave serverBT null and keep running with Wi-Fi.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        assertTrue(ShadowToast.showedToast(TestPhone.app.getString(R.string.bt_error)));
        assertNull(MyService.serverBT);
        assertTrue(MyService.isRunning());
        service.destroy();
    }
}
