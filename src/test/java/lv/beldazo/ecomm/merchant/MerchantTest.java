/*
 * Tests the Merchant command line and constructor for usage text, unreadable settings files,
 * missing mandatory properties and the system and encoding properties the constructor sets. The
 * static helpers run, capture, settings and write are shared with TransactionTest through a static
 * import. run sends arguments to Merchant.main through capture, which returns the printed standard
 * output and standard error.
 */
package lv.beldazo.ecomm.merchant;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MerchantTest {
	/**
	 * These are exactly the four keys that settings fills, and mandatoryPropertyAbsent removes
	 * each of them in turn.
	 */
	static final String[] MANDATORY = {"bank.server.url", "keystore.file", "keystore.type", "keystore.password"};

	@TempDir
	Path dir;

	/** Runs main and returns what it printed: [0] standard output, [1] standard error. */
	static String[] run(String... args) {
		return capture(() -> Merchant.main(args));
	}

	/**
	 * Both streams are swapped for in-memory buffers with autoflush and restored in finally even
	 * if call throws; an exception thrown by call propagates, so no array is returned in that
	 * case.
	 */
	static String[] capture(Runnable call) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			call.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// The buffers are decoded with the platform default charset.
		return new String[] {o.toString(), e.toString()};
	}

	static Properties settings(String url) {
		Properties p = new Properties();
		p.setProperty("bank.server.url", url);
		p.setProperty("keystore.file", "stubs/bank/keystore.p12");
		p.setProperty("keystore.type", "PKCS12");
		p.setProperty("keystore.password", "changeit");
		return p;
	}

	/**
	 * Every call writes to the same merchant.properties in dir, so each loop pass in
	 * mandatoryPropertyAbsent overwrites the previous file.
	 */
	static String write(Path dir, Properties p) throws Exception {
		String file = dir.resolve("merchant.properties").toString();
		try (FileOutputStream f = new FileOutputStream(file)) {
			p.store(f, null);
		}
		return file;
	}

	@Test
	void usageTextForMissingOrWrongArguments() throws Exception {
		String file = write(dir, settings("https://localhost:1/"));
		// Each argument list is expected to print only the help text: no arguments, only a file, a
		// flag without a dash, -h, an unknown flag, -v missing the IP, -t with one argument after
		// the language, -c missing the IP and -r missing the amount.
		String[][] calls = {{}, {file}, {file, "b"}, {file, "-h"}, {file, "-x"},
			{file, "-v", "100", "428"}, {file, "-t", "id", "100", "428", "1.2.3.4", "d", "en", "x"},
			{file, "-c", "id"}, {file, "-r", "id"}};
		for (String[] args : calls) {
			String[] printed = run(args);
			// The joined arguments serve as the failure message, so a failing case can be
			// identified.
			assertEquals(Merchant.helpMe().trim(), printed[0].trim(), String.join(" ", args));
			assertEquals("", printed[1]);
		}
	}

	@Test
	void unreadableSettingsFile() {
		String missing = dir.resolve("missing.properties").toString();
		ConfigurationException e = assertThrows(ConfigurationException.class, () -> new Merchant(missing));
		assertTrue(e.getMessage().startsWith("exception reading property file (" + missing + ")"));
		// Through main, the same failure is expected as "error: " plus the message on standard
		// error, with nothing on standard output.
		String[] printed = run(missing, "-b");
		assertEquals("", printed[0]);
		assertTrue(printed[1].startsWith("error: exception reading property file (" + missing + ")"), printed[1]);
	}

	@Test
	void mandatoryPropertyAbsent() throws Exception {
		for (String key : MANDATORY) {
			Properties p = settings("https://localhost:1/");
			p.remove(key);
			String message = "mandatory property '" + key + "' absent in property file";
			ConfigurationException e = assertThrows(ConfigurationException.class, () -> new Merchant(p));
			assertEquals(message, e.getMessage());
			// Each pass checks both paths: the Properties constructor above, and main reading the
			// written file.
			String[] printed = run(write(dir, p), "-b");
			assertEquals("", printed[0]);
			assertEquals("error: " + message, printed[1].trim());
		}
	}

	@Test
	void connectionSettingsOnAShortJavaVersion() {
		String version = System.getProperty("java.version");
		// Clearing the keystore property first makes the assertion below see only the value the
		// constructor sets.
		System.clearProperty("javax.net.ssl.keyStore");
		// A version string without dots is used to check that the constructor handles a short
		// version string without throwing.
		System.setProperty("java.version", "17");
		try {
			String[] printed = capture(() -> assertDoesNotThrow(() -> new Merchant(settings("https://localhost:1/"))));
			assertEquals("", printed[1]);
			assertEquals("stubs/bank/keystore.p12", System.getProperty("javax.net.ssl.keyStore"));
		} finally {
			System.setProperty("java.version", version);
		}
	}

	@Test
	void encodingsDefaultInCallersProperties() throws Exception {
		Properties p = settings("https://localhost:1/");
		p.setProperty("encoding.native", "UTF-8");
		new Merchant(p);
		assertEquals("default", p.getProperty("encoding.source"));
		assertEquals("UTF-8", p.getProperty("encoding.native"));
	}
}
