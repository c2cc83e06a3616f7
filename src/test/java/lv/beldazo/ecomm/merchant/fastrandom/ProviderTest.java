/*
 * Checks the fastrandom Provider. Inserted at position 1, it serves every SecureRandom request for
 * SHA1PRNG with getFastRandom. The tests also check that equal seeds give equal bytes and that
 * successive calls advance the state. generateSeed is expected to return the requested length with
 * varied content.
 */
package lv.beldazo.ecomm.merchant.fastrandom;

import static org.junit.jupiter.api.Assertions.*;

import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProviderTest {
	static SecureRandom fast() throws Exception {
		return SecureRandom.getInstance("SHA1PRNG", new Provider());
	}

	static byte[] bytes(SecureRandom random) {
		byte[] b = new byte[50];
		random.nextBytes(b);
		return b;
	}

	@Test
	void installedFirstItServesEverySha1prng() throws Exception {
		// Position 1 puts the provider ahead of the JDK providers. It is removed by name in
		// finally so that other tests get the usual SHA1PRNG.
		Security.insertProviderAt(new Provider(), 1);
		try {
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			assertEquals("FastRandomProvider", random.getProvider().getName());
			assertEquals(getFastRandom.class.getName(), random.getProvider().getService("SecureRandom", "SHA1PRNG").getClassName());
			assertFalse(Arrays.equals(new byte[50], bytes(random)));
		} finally {
			Security.removeProvider("FastRandomProvider");
		}
	}

	@Test
	void seedsDecideTheBytes() throws Exception {
		SecureRandom a = fast(), b = fast(), c = fast();
		// The seeds are set before any bytes are drawn, so the output depends only on the seed
		// bytes.
		a.setSeed(new byte[] {1, 2, 3});
		b.setSeed(new byte[] {1, 2, 3});
		c.setSeed(new byte[] {1, 2, 4});
		byte[] first = bytes(a);
		assertArrayEquals(first, bytes(b));
		assertFalse(Arrays.equals(first, bytes(c)));
		// A second draw from a must differ from its first, because each draw advances the state.
		assertFalse(Arrays.equals(first, bytes(a)));
	}

	@Test
	void generatedSeedVaries() throws Exception {
		byte[] seed = fast().generateSeed(32);
		assertEquals(32, seed.length);
		boolean varied = false;
		// The seed counts as varied if any byte differs from the first, so 32 equal bytes would
		// fail the test.
		for (byte b : seed)
			varied |= b != seed[0];
		assertTrue(varied);
	}
}
