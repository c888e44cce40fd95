/*
 * Stand-in for the provider's server, which can't be had here: a small HTTP server on this
 * machine that answers the app's four GET requests (registration, top-up, balance, update
 * notice) from the cards and accounts it keeps. It sets the JVM's http.proxyHost and
 * http.proxyPort so that the app's requests to its own host names come here.
 * It sells and redeems prepaid cards, so it is a billing stand-in: it knows no sold card and
 * refuses every card until a test's own call to sell() marks one; a card is redeemed once.
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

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
	public String version = "1.0"; // the app's current versionName

	private final Map<String, Integer> cards = new HashMap<>(); // sold, not redeemed yet
	private final Map<String, Account> accounts = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;
	private int lastAccount = 88600000;

	public ProviderServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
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
					+ ";http://refill-host.example/web/SipGoGuide.tcl?Pin=" + pin + ";" + a.custType;
		case "/web/SipGoVer.tcl":
			if (version.equals(q.get("version")))
				return "0;;您使用的是最新版本 " + version;
			return "1;http://update.example/download/SipGo-" + version + ".apk;新版本 " + version
					+ " 可供下載";
		default:
			return null;
		}
	}
}
