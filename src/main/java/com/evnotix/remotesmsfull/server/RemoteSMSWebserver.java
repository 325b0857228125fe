/*
 * Answers a browser's requests through NanoHTTPD. Image, script, style, Flash and audio requests,
 * picked by extension, are streamed from ServerFiles. Every other request becomes page or XML text
 * that ServerFiles builds from the URI, the query or form parameters, the client's address and the
 * session list kept here. The three-argument constructor can bind the port, over TLS when sms_ssl
 * is set. With listen false it only prepares the object, so that answer() can run HTTP sessions
 * over streams the Bluetooth server hands in. Any exception while serving is logged and turned
 * into a 500 reply.
 */
package com.evnotix.remotesmsfull.server;

import com.evnotix.remotesmsfull.ExceptionHandler;
import com.evnotix.remotesmsfull.MyService;
import com.evnotix.remotesmsfull.R;
import com.evnotix.remotesmsfull.ServerFiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoHTTPD;

/**
 * The web server: answers every request of a browser through ServerFiles, over HTTP or, with
 * sms_ssl, over HTTPS with the key store in raw/keystore.
 */
public class RemoteSMSWebserver extends NanoHTTPD {

	static final String KEYSTORE_PASSWORD = "remotesms";

	private final MyService service;
	private final ServerFiles files;
	// IPs of the clients that gave the right password
	private final Vector<String> session = new Vector<String>();

	/**
	 * Starts listening on the port; a port in use throws.
	 */
	public RemoteSMSWebserver(int port, MyService service) throws IOException {
		this(port, service, true);
	}

	/**
	 * With listen false the port is never bound, so 0 is a valid argument; such an object only
	 * serves what answer() feeds it.
	 */
	RemoteSMSWebserver(int port, MyService service, boolean listen) throws IOException {
		super(port);
		this.service = service;
		this.files = new ServerFiles(service);
		if (listen) {
			// makeSecure has to come before start, because start creates the listening socket from
			// the factory it installs. sms_ssl is read only here, so changing it takes effect only
			// with a new server.
			if (service.mySettings.getBoolean("sms_ssl", false)) {
				makeSecure(sslServerSocketFactory(), null);
			}
			// start binds the port, so a port already in use makes the constructor throw
			// IOException. The true argument runs the listening thread as a daemon.
			start(SOCKET_READ_TIMEOUT, true);
		}
	}

	/**
	 * Loads the PKCS12 store from the raw resource and builds a TLS server socket factory from its
	 * keys. The one password unlocks both the store and its keys. Security exceptions are wrapped
	 * in IOException, so the constructor has a single failure type.
	 */
	private SSLServerSocketFactory sslServerSocketFactory() throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream in = service.context.getResources().openRawResource(R.raw.keystore);
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
			in.close();
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
			return makeSSLSocketFactory(keyStore, factory);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Answers the requests read from a stream (a Bluetooth connection) as if they came over TCP,
	 * until the other side closes it.
	 */
	void answer(InputStream in, OutputStream out) {
		// One session object over the given streams serves request after request from the same
		// client. Temporary files for uploads come from this server's own factory.
		HTTPSession connection = new HTTPSession(getTempFileManagerFactory().create(), in, out);
		try {
			// Each execute reads and answers one request. The loop ends only when execute throws
			// an IOException, which is what happens when the stream ends.
			while (true) {
				connection.execute();
			}
		} catch (IOException e) {
			// the connection was closed
		}
	}

	@Override
	public Response serve(IHTTPSession request) {
		try {
			String uri = request.getUri();
			String lower = uri.toLowerCase();
			// Matching uses the lower-cased URI, so "/S_HAPPY.PNG" also counts as an image, while
			// ServerFiles still receives uri in its original case.
			if (lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpg") || lower.endsWith(".ico")) {
				// Contact photos are always labelled image/png, whichever of the four image
				// extensions was asked for.
				if (lower.startsWith("/contact_")) {
					return fileResponse(files.getContactPhoto(uri), "image/png");
				}
				// Each accepted image extension is four characters including the dot, so for
				// "/s_happy.png" the last four characters give ".png" as the map key.
				return fileResponse(files.getImage(uri), MIME_TYPES_BY_EXTENSION.get(lower.substring(lower.length() - 4)));
			} else if (lower.endsWith(".js")) {
				return fileResponse(files.getJS(uri), "text/javascript");
			} else if (lower.endsWith(".css")) {
				return fileResponse(files.getCSS(uri), "text/css");
			} else if (lower.endsWith(".swf")) {
				return fileResponse(files.getSWF(uri), "application/x-shockwave-flash");
			} else if (lower.endsWith(".mp3")) {
				return fileResponse(files.getMP3(uri), "audio/mpeg");
			}

			// A POST body has to be parsed before getParms can include its form fields. The map
			// passed in collects any non-form content, and this code does not use it.
			if (Method.POST.equals(request.getMethod())) {
				request.parseBody(new HashMap<String, String>());
			}
			Properties parms = new Properties();
			for (Map.Entry<String, String> parm : request.getParms().entrySet()) {
				parms.setProperty(parm.getKey(), parm.getValue());
			}
			// The address checked against the session list; with listen true it comes from the TCP
			// connection.
			String clientIP = request.getRemoteIpAddress();
			// Every Bluetooth connection gets the same key, so all Bluetooth clients share one
			// entry in the session list.
			if (clientIP == null) {
				// a Bluetooth client has no IP
				clientIP = "bluetooth";
			}
			String answer = files.getResponse(uri, parms, clientIP, session);
			// ServerFiles returns both HTML pages and XML documents, such as the RSS feed. The XML
			// declaration at the start selects text/xml, and either kind is declared as UTF-8.
			String mime = answer.startsWith("<?xml") ? "text/xml" : MIME_HTML;
			return newFixedLengthResponse(Response.Status.OK, mime + "; charset=UTF-8", answer);
		} catch (Exception e) {
			ExceptionHandler.writeError(service.context, e);
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error");
		}
	}

	/**
	 * A null stream means ServerFiles has no such file, and the request gets a 404. Otherwise the
	 * stream is sent chunked, so its length never has to be known.
	 */
	private Response fileResponse(InputStream in, String mime) {
		if (in == null) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
		}
		return newChunkedResponse(Response.Status.OK, mime, in);
	}

	/**
	 * Keys include the leading dot to match the four-character suffix taken in serve. Only these
	 * four extensions ever reach that lookup.
	 */
	private static final Map<String, String> MIME_TYPES_BY_EXTENSION = new HashMap<String, String>();
	static {
		MIME_TYPES_BY_EXTENSION.put(".png", "image/png");
		MIME_TYPES_BY_EXTENSION.put(".gif", "image/gif");
		MIME_TYPES_BY_EXTENSION.put(".jpg", "image/jpeg");
		MIME_TYPES_BY_EXTENSION.put(".ico", "image/x-icon");
	}
}
