/*
 * Stand-in for the provider's server, which can't be had here: a small HTTPS server on this
 * machine that answers the app's four GET requests (registration, top-up, balance, update
 * notice) from the cards and accounts it keeps. Its certificate is a new self-signed one for the
 * provider's host names, which the JVM's HTTPS connections are set to trust. It sets the JVM's
 * https.proxyHost and https.proxyPort (and http.*, to refuse requests in clear) to a small proxy
 * of its own that tunnels the app's connections to its host names here.
 * It sells and redeems prepaid cards, so it is a billing stand-in: it knows no sold card and
 * refuses every card until a test's own call to sell() marks one; a card is redeemed once.
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ProviderServer {

	public static class Account {
		int balance;
		public int custType = 1; // 0: not prepaid
		public String bankCode = "812"; // 0: no bank account for ATM top-ups

		Account(int balance) {
			this.balance = balance;
		}
	}

	static final String REFUSED = "1";
	static final String[] HOSTS = { "refill-host.example", "refill.example", "update.example" };
	private static SSLContext tls;
	public String version = "1.0"; // the app's current versionName

	private final Map<String, Integer> cards = new HashMap<>(); // sold, not redeemed yet
	private final Map<String, Account> accounts = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final HttpsServer server;
	private final ServerSocket proxy;
	private int lastAccount = 88600000;

	public ProviderServer() throws Exception {
		InetAddress local = InetAddress.getLoopbackAddress();
		server = HttpsServer.create(new InetSocketAddress(local, 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", this::handle);
		server.start();
		proxy = new ServerSocket(0, 0, local);
		daemon(this::accept);
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", local.getHostAddress());
			System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getLocalPort()));
		}
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	/**
	 * A TLS context with a new self-signed certificate for HOSTS, trusting that certificate;
	 * made once, when the JVM's HTTPS connections are set to use it.
	 */
	private static synchronized SSLContext tls() throws Exception {
		if (tls != null)
			return tls;
		File store = File.createTempFile("provider", ".p12");
		store.delete();
		store.deleteOnExit();
		char[] pass = "provider".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keystore", store.getPath(), "-storepass", new String(pass),
				"-alias", "provider", "-keyalg", "EC", "-dname", "CN=" + HOSTS[0],
				"-ext", "SAN=dns:" + String.join(",dns:", HOSTS))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, pass);
		}
		KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		km.init(keys, pass);
		TrustManagerFactory tm =
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tm.init(keys);
		tls = SSLContext.getInstance("TLS");
		tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		return tls;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		try {
			while (true) {
				Socket client = proxy.accept();
				daemon(() -> tunnel(client));
			}
		} catch (IOException stopped) {
		}
	}

	/** Tunnels a CONNECT to the HTTPS server; a request in clear is refused. */
	private void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1;)
				head.append((char) c);
			OutputStream out = client.getOutputStream();
			if (!head.toString().startsWith("CONNECT ")) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
				client.close();
				return;
			}
			Socket https = new Socket(server.getAddress().getAddress(), server.getAddress().getPort());
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> pipe(client, https));
			pipe(https, client);
		} catch (IOException e) {
		}
	}

	private static void pipe(Socket from, Socket to) {
		try (from; to) {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException closed) {
		}
	}

	/** Marks a card (system code, serial and check digit) as sold, worth value. */
	public synchronized void sell(String card, int value) {
		cards.put(card, value);
	}

	public synchronized Account account(String username) {
		return accounts.get(username);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		String r = answer(ex.getRequestURI().getPath(), q);
		byte[] body = r == null ? new byte[0] : r.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(r == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String answer(String path, Map<String, String> q) {
		String pin = q.get("Pin");
		Account a = accounts.get(pin);
		switch (path) {
		case "/web/SipGoPin4.tcl": {
			Integer value = cards.remove(pin);
			if (value == null)
				return REFUSED;
			String username = String.valueOf(++lastAccount);
			accounts.put(username, new Account(value));
			return "0;" + username + ";" + String.format("%08d", random.nextInt(100000000)) + ";"
					+ value + ";sip.refill.example";
		}
		case "/web/SipGoRef4.tcl": {
			Integer value = a == null ? null : cards.remove(q.get("RefPin"));
			if (value == null)
				return REFUSED;
			a.balance += value;
			return "0;" + a.balance + ";" + a.custType;
		}
		case "/web/SipGoAmt4.tcl":
			if (a == null)
				return REFUSED;
			return "9;" + a.balance + ";SIPGO客服中心;02-2345-6789;" + a.bankCode + ";9988" + pin
					+ ";https://refill-host.example/web/SipGoGuide.tcl?Pin=" + pin + ";" + a.custType;
		case "/web/SipGoVer.tcl":
			if (version.equals(q.get("version")))
				return "0;;您使用的是最新版本 " + version;
			return "1;https://update.example/download/SipGo-" + version + ".apk;新版本 " + version
					+ " 可供下載";
		default:
			return null;
		}
	}
}
