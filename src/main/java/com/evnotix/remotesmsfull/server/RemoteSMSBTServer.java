package com.evnotix.remotesmsfull.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.evnotix.remotesmsfull.ExceptionHandler;
import com.evnotix.remotesmsfull.MyService;

import java.io.IOException;
import java.util.UUID;

/**
 * The Bluetooth server: listens on RFCOMM and answers the HTTP requests read from each
 * connection as the web server answers them over TCP, also when the web server is off.
 */
public class RemoteSMSBTServer {

	public static final UUID SERVICE_UUID = UUID.fromString("6f1c2a4e-8d3b-4f7a-9c51-2e0b7d9a3f16");

	public final BluetoothServerSocket serverSocket;
	private final RemoteSMSWebserver webserver;
	private final MyService service;
	private final Thread acceptThread;

	public RemoteSMSBTServer(MyService service) throws IOException {
		this.service = service;
		// answers the requests; it does not listen on a port itself
		webserver = new RemoteSMSWebserver(0, service, false);
		serverSocket = BluetoothAdapter.getDefaultAdapter()
				.listenUsingRfcommWithServiceRecord("RemoteSMS", SERVICE_UUID);
		acceptThread = new Thread("RemoteSMS Bluetooth") {
			public void run() {
				acceptConnections();
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	private void acceptConnections() {
		while (true) {
			final BluetoothSocket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				// the server socket was closed, or the thread interrupted by stop()
				return;
			}
			Thread t = new Thread("RemoteSMS Bluetooth connection") {
				public void run() {
					try {
						webserver.answer(socket.getInputStream(), socket.getOutputStream());
						socket.close();
					} catch (IOException e) {
						ExceptionHandler.writeError(service.context, e);
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	public void stop() throws IOException {
		serverSocket.close();
		acceptThread.interrupt();
	}
}
