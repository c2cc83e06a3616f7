/*
 * Runs each merchant job, through main and through the Java methods, against a new BankServer on a
 * free port for every test. Each captured standard output starts with the request body, which the
 * server echoes, and is followed by the reply lines the merchant prints. Tests that need a paid
 * transaction call markPaid between requests, because the server leaves every transaction it
 * starts as PENDING until then.
 */
package lv.beldazo.ecomm.merchant;

import static lv.beldazo.ecomm.merchant.MerchantTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bank.BankServer;

/** Each job against the stand-in bank server; the server prints each body it receives on System.out. */
class TransactionTest {
	static final String IP = "10.1.2.3";

	@TempDir
	Path dir;
	BankServer bank;
	Properties props;
	String file;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system choose a free port, and the settings URL and file are built from
		// the port actually bound.
		bank = new BankServer(0);
		props = settings("https://localhost:" + bank.port() + "/");
		file = write(dir, props);
	}

	@AfterEach
	void stop() {
		bank.stop();
	}

	static String id(String printed) {
		// The (?s) pattern takes the token after "TRANSACTION_ID: " up to the line break. If no
		// such line exists, replaceAll returns the whole text unchanged and the length check fails
		// with that text as the message.
		String id = printed.replaceAll("(?s).*TRANSACTION_ID: (\\S+)\n.*", "$1");
		// The server encodes 21 random bytes in Base64, which gives 21 / 3 * 4 = 28 characters
		// with no padding.
		assertEquals(28, id.length(), printed);
		return id;
	}

	@Test
	void smsTransaction() throws Exception {
		// Through main, the command is sent in the case given by the flag ("v"), while the Java
		// methods below send it in upper case ("V").
		String[] printed = run(file, "-v", "100", "428", IP);
		assertTrue(printed[0].startsWith("command=v&amount=100&currency=428&client_ip_addr=10.1.2.3&msg_type=SMS\nTRANSACTION_ID: "), printed[0]);
		assertEquals("", printed[1]);
		id(printed[0]);
		Merchant merchant = new Merchant(props);
		printed = capture(() -> System.out.print(merchant.startSMSTrans("5", "978", IP, "Order 1")));
		// The space in "Order 1" is expected to be form-encoded as "+".
		assertTrue(printed[0].startsWith("command=V&amount=5&currency=978&client_ip_addr=10.1.2.3&msg_type=SMS&description=Order+1\n"), printed[0]);
		id(printed[0]);
		printed = capture(() -> System.out.print(merchant.sendTransData("5", "978", IP, "d", "lv")));
		assertTrue(printed[0].startsWith("command=V&amount=5&currency=978&client_ip_addr=10.1.2.3&msg_type=SMS&description=d&language=lv\n"), printed[0]);
	}

	@Test
	void optionalFieldsFollowArgumentCount() {
		// The optional description and language are appended in argument order, but for -t the
		// trans_id goes between the description and the language.
		String base = "&amount=1&currency=428&client_ip_addr=10.1.2.3&msg_type=";
		String[][] cases = {
			{"command=v" + base + "SMS\n", "-v", "1", "428", IP},
			{"command=v" + base + "SMS&description=d\n", "-v", "1", "428", IP, "d"},
			{"command=v" + base + "SMS&description=d&language=en\n", "-v", "1", "428", IP, "d", "en"},
			{"command=a" + base + "DMS\n", "-a", "1", "428", IP},
			{"command=a" + base + "DMS&description=d\n", "-a", "1", "428", IP, "d"},
			{"command=a" + base + "DMS&description=d&language=en\n", "-a", "1", "428", IP, "d", "en"},
			{"command=t" + base + "DMS&trans_id=X\n", "-t", "X", "1", "428", IP},
			{"command=t" + base + "DMS&description=d&trans_id=X\n", "-t", "X", "1", "428", IP, "d"},
			{"command=t" + base + "DMS&description=d&trans_id=X&language=en\n", "-t", "X", "1", "428", IP, "d", "en"}};
		for (String[] c : cases) {
			String[] args = new String[c.length];
			args[0] = file;
			// The expected prefix in c[0] is replaced by the settings file path. For example,
			// {prefix, "-v", "1", "428", IP} becomes {file, "-v", "1", "428", IP}.
			System.arraycopy(c, 1, args, 1, c.length - 1);
			assertTrue(run(args)[0].startsWith(c[0]), c[0]);
		}
	}

	@Test
	void dmsAuthorizationAndTransaction() throws Exception {
		String auth = id(run(file, "-a", "2500", "428", IP)[0]);
		// The authorization is still PENDING, so T fails. split("\n", 2)[1] drops the echoed body
		// line.
		assertEquals("RESULT: FAILED\n", run(file, "-t", auth, "2500", "428", IP)[0].split("\n", 2)[1]);
		bank.markPaid(auth);
		String[] printed = run(file, "-t", auth, "2500", "428", IP, "Order 2");
		// A Base64 trans_id can contain + and /, and these are expected to be form-encoded as %2B
		// and %2F. There is no = padding because the id comes from 21 bytes.
		assertEquals("command=t&amount=2500&currency=428&client_ip_addr=10.1.2.3&msg_type=DMS&description=Order+2&trans_id=" + auth.replace("+", "%2B").replace("/", "%2F") + "\nRESULT: OK\n", printed[0]);
		// After one completion, the server answers every further T on the same id with FAILED.
		assertTrue(run(file, "-t", auth, "2500", "428", IP)[0].endsWith("RESULT: FAILED\n"));

		Merchant merchant = new Merchant(props);
		// A null description is expected to leave the description field out of the body.
		String[] javaAuth = capture(() -> System.out.print(merchant.startDMSAuth("7", "428", IP, null)));
		assertTrue(javaAuth[0].startsWith("command=A&amount=7&currency=428&client_ip_addr=10.1.2.3&msg_type=DMS\n"), javaAuth[0]);
		bank.markPaid(id(javaAuth[0]));
		printed = capture(() -> System.out.print(merchant.makeDMSTrans(id(javaAuth[0]), "7", "428", IP, null, "en")));
		assertTrue(printed[0].startsWith("command=T&amount=7&currency=428&client_ip_addr=10.1.2.3&msg_type=DMS&trans_id="), printed[0]);
		assertTrue(printed[0].endsWith("&language=en\nRESULT: OK\n"), printed[0]);
	}

	@Test
	void transactionResult() throws Exception {
		String trans = id(run(file, "-v", "100", "428", IP)[0]);
		// Until markPaid is called, the status check reports PENDING.
		String[] printed = run(file, "-c", trans, IP);
		assertTrue(printed[0].startsWith("command=C&trans_id="), printed[0]);
		assertTrue(printed[0].endsWith("&client_ip_addr=10.1.2.3\nRESULT: PENDING\n"), printed[0]);
		bank.markPaid(trans);
		assertEquals("RESULT: OK\n", new Merchant(props).getTransResult(trans, IP));
		// The server matches the client IP as well as the id, so a different IP gives "transaction
		// not found".
		printed = run(file, "-c", trans, "10.9.9.9");
		assertFalse(printed[0].contains("error"), printed[0]);
		// The error line is expected on standard error, followed by an extra blank line, while
		// standard output holds only the echoed body.
		assertEquals("error: transaction not found\n\n", printed[1]);
	}

	@Test
	void reversal() throws Exception {
		String trans = id(run(file, "-v", "100", "428", IP)[0]);
		// Reversal needs a paid transaction and an amount no larger than the original amount, so
		// the requests for 100 before markPaid and for 101 after it both fail.
		assertTrue(run(file, "-r", trans, "100")[0].endsWith("RESULT: FAILED\n"));
		bank.markPaid(trans);
		assertTrue(run(file, "-r", trans, "101")[0].endsWith("RESULT: FAILED\n"));
		// A partial reversal of 60 out of 100 succeeds and marks the transaction REVERSED, so the
		// later reversal of 40 fails.
		String[] printed = run(file, "-r", trans, "60");
		assertTrue(printed[0].startsWith("command=R&amount=60&trans_id="), printed[0]);
		assertTrue(printed[0].endsWith("\nRESULT: OK\n"), printed[0]);
		assertEquals("RESULT: REVERSED\n", new Merchant(props).getTransResult(trans, IP));
		assertEquals("RESULT: FAILED\n", new Merchant(props).reverse(trans, "40"));
	}

	@Test
	void closeBusinessDay() throws Exception {
		String trans = id(run(file, "-v", "100", "428", IP)[0]);
		run(file, "-a", "100", "428", IP);
		bank.markPaid(trans);
		run(file, "-r", trans, "100");
		// The day counts two started transactions (the V and the A) and one reversal. Closing
		// resets both counters, so the second close reports 0 and 0.
		assertEquals("command=B\nRESULT: OK\nTRANSACTIONS: 2\nREVERSALS: 1\n", run(file, "-b")[0]);
		assertEquals("RESULT: OK\nTRANSACTIONS: 0\nREVERSALS: 0\n", new Merchant(props).closeDay());
	}

	@Test
	void nothingListening() throws Exception {
		int port;
		// The socket is bound and then closed at once, which leaves a port that is most likely
		// unused, so the connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// closeDay is expected to return the connection failure as an "error:" string rather than
		// throw it.
		String result = new Merchant(settings("https://localhost:" + port + "/")).closeDay();
		assertTrue(result.startsWith("error: java.net.ConnectException"), result);
	}

	@Test
	void namedEncodingsConvertTheDescription() throws Exception {
		props.setProperty("encoding.source", "ISO-8859-1");
		props.setProperty("encoding.native", "ISO-8859-1");
		Merchant merchant = new Merchant(props);
		// With ISO-8859-1 as both source and native encoding, é is the single byte E9.
		String[] printed = capture(() -> merchant.startSMSTrans("1", "428", IP, "\u00e9"));
		assertTrue(printed[0].contains("&description=%E9\n"), printed[0] + printed[1]);
		// The change is made after the Merchant is built, so the test expects Merchant to read
		// encoding.source from the same Properties object on each call; é then gives the UTF-8
		// bytes C3 A9.
		props.setProperty("encoding.source", "UTF-8");
		printed = capture(() -> merchant.startSMSTrans("1", "428", IP, "\u00e9"));
		assertTrue(printed[0].contains("&description=%C3%A9\n"), printed[0] + printed[1]);
	}
}
