/*
 * Checks the process-wide default hostname verifier that constructing HostVerifier installs. It
 * feeds that verifier proxy sessions that carry the certificate from the test keystore, then
 * checks the verdict and the warning captured from System.out. The original default verifier is
 * saved first and put back afterwards.
 */
package lv.beldazo.ecomm.merchant;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.Test;

class HostVerifierTest {
	/** A session as JSSE reports it: the peer host is the requested one, the certificate is the stand-in's (CN=localhost). */
	static SSLSession peer(String host) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/bank/keystore.p12")) {
			store.load(in, "changeit".toCharArray());
		}
		Certificate[] chain = {store.getCertificate("bank")};
		// The handler answers only getPeerHost and getPeerCertificates and returns null for every
		// other method, so a verifier that calls a method with a primitive return type would get a
		// NullPointerException from the proxy.
		return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[] {SSLSession.class},
			(proxy, method, args) -> method.getName().equals("getPeerHost") ? host : method.getName().equals("getPeerCertificates") ? chain : null);
	}

	@Test
	void defaultVerifierComparesCertificateName() throws Exception {
		// The constructor replaces a JVM-wide default, so the finally block restores it; otherwise
		// later tests would inherit this verifier.
		HostnameVerifier before = HttpsURLConnection.getDefaultHostnameVerifier();
		try {
			new HostVerifier();
			HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
			SSLSession other = peer("bank.example");
			String[] printed = MerchantTest.capture(() -> assertFalse(verifier.verify("bank.example", other)));
			// Appending one space after trim makes the check pass whether the warning is printed
			// ending in "! " or in "!" and a line break.
			assertEquals("warning: wrong server hostname <localhost>, should be <bank.example> as given in merchant.properties file! ", printed[0].trim() + " ");
			// "LocalHost" differs only in case from the certificate's localhost, and the test
			// expects it to pass without any warning.
			SSLSession local = peer("LocalHost");
			printed = MerchantTest.capture(() -> assertTrue(verifier.verify("LocalHost", local)));
			assertEquals("", printed[0]);
		} finally {
			HttpsURLConnection.setDefaultHostnameVerifier(before);
		}
	}
}
