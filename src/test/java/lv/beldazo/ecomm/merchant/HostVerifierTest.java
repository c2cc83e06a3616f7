package lv.beldazo.ecomm.merchant;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.Test;

class HostVerifierTest {
	static SSLSession peer(String host) {
		return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[] {SSLSession.class},
			(proxy, method, args) -> method.getName().equals("getPeerHost") ? host : null);
	}

	@Test
	void defaultVerifierComparesPeerHost() {
		HostnameVerifier before = HttpsURLConnection.getDefaultHostnameVerifier();
		try {
			new HostVerifier();
			HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
			String[] printed = MerchantTest.capture(() -> assertFalse(verifier.verify("bank.example", peer("other.example"))));
			assertEquals("warning: wrong server hostname <other.example>, should be <bank.example> as given in merchant.properties file! ", printed[0].trim() + " ");
			printed = MerchantTest.capture(() -> assertTrue(verifier.verify("Bank.Example", peer("bank.example"))));
			assertEquals("", printed[0]);
		} finally {
			HttpsURLConnection.setDefaultHostnameVerifier(before);
		}
	}
}
