/*
 * Stand-in for the bank's e-commerce server, which can't be had here. It is not the bank's
 * service: it has no card holder's page, so a transaction it starts stays unpaid until a test
 * calls markPaid. It takes the merchant's form-encoded POSTs over HTTPS with a client
 * certificate, keeps transactions in memory and answers in "KEY: value" lines computed from
 * what it is sent.
 *
 * Start: java stubs/bank/BankServer.java [port]    (port 8443 when none is given, on 127.0.0.1)
 */
package bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class BankServer {
	static final String KEYSTORE = "stubs/bank/keystore.p12";
	static final char[] PASSWORD = "changeit".toCharArray();

	static class Transaction {
		String msgType, amount, currency, clientIp, state = "PENDING";
		boolean completed;
	}

	private final HttpsServer server;
	private final Map<String, Transaction> transactions = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int started, reversals;

	public BankServer(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = tls.getDefaultSSLParameters();
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** For the tests alone: marks a kept transaction paid, as a card holder would on the bank's page. */
	public synchronized void markPaid(String transId) {
		transactions.get(transId).state = "OK";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		body = body.replaceFirst("\r?\n$", "");
		System.out.println(body);
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		byte[] reply = answer(fields).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private static boolean validAmount(String amount) {
		return amount != null && amount.matches("\\d{1,12}");
	}

	synchronized String answer(Map<String, String> fields) {
		String command = fields.getOrDefault("command", "").toUpperCase();
		String amount = fields.get("amount");
		Transaction kept = transactions.get(fields.get("trans_id"));
		switch (command) {
		case "V":
		case "A":
			if (!validAmount(amount))
				return "error: wrong amount\n";
			if (fields.get("currency") == null || !fields.get("currency").matches("\\d{3}"))
				return "error: wrong currency\n";
			if (fields.get("client_ip_addr") == null || fields.get("client_ip_addr").isEmpty())
				return "error: wrong client_ip_addr\n";
			byte[] idBytes = new byte[21];
			random.nextBytes(idBytes);
			String id = Base64.getEncoder().encodeToString(idBytes);
			Transaction t = new Transaction();
			t.msgType = fields.get("msg_type");
			t.amount = amount;
			t.currency = fields.get("currency");
			t.clientIp = fields.get("client_ip_addr");
			transactions.put(id, t);
			started++;
			return "TRANSACTION_ID: " + id + "\n";
		case "T":
			if (kept == null || !"DMS".equals(kept.msgType) || !"OK".equals(kept.state) || kept.completed
					|| !validAmount(amount))
				return "RESULT: FAILED\n";
			kept.completed = true;
			return "RESULT: OK\n";
		case "C":
			if (kept == null || !kept.clientIp.equals(fields.get("client_ip_addr")))
				return "error: transaction not found\n";
			return "RESULT: " + kept.state + "\n";
		case "R":
			if (kept == null || !"OK".equals(kept.state) || !validAmount(amount)
					|| Long.parseLong(amount) > Long.parseLong(kept.amount))
				return "RESULT: FAILED\n";
			kept.state = "REVERSED";
			reversals++;
			return "RESULT: OK\n";
		case "B":
			String closed = "RESULT: OK\nTRANSACTIONS: " + started + "\nREVERSALS: " + reversals + "\n";
			started = 0;
			reversals = 0;
			return closed;
		default:
			return "error: unknown command\n";
		}
	}

	public static void main(String[] args) throws Exception {
		BankServer bank = new BankServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.err.println("bank stand-in listening on https://localhost:" + bank.port() + "/");
	}
}
