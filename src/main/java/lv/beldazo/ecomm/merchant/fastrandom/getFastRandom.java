package lv.beldazo.ecomm.merchant.fastrandom;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandomSpi;

/**
 * The SHA1PRNG that Provider registers: successive SHA-1 digests of a state that seeds mix into.
 * Faster than the JDK's, and not a cryptographically strong generator.
 */
public final class getFastRandom extends SecureRandomSpi {
	private static final String REV = "$Header$";

	private final MessageDigest digest;
	private byte[] state = new byte[0];

	public getFastRandom() {
		try {
			digest = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e) {
			throw new InternalError("internal error: SHA-1 not available.");
		}
	}

	protected synchronized void engineSetSeed(byte[] seed) {
		digest.update(state);
		digest.update(seed);
		state = digest.digest();
	}

	protected synchronized void engineNextBytes(byte[] bytes) {
		if (state.length == 0)
			engineSetSeed(FastSeedGenerator.getSystemEntropy());
		for (int i = 0; i < bytes.length; i += state.length) {
			state = digest.digest(state);
			System.arraycopy(state, 0, bytes, i, Math.min(state.length, bytes.length - i));
		}
	}

	protected byte[] engineGenerateSeed(int numBytes) {
		byte[] seed = new byte[numBytes];
		for (int i = 0; i < numBytes; i++)
			seed[i] = FastSeedGenerator.getByte();
		return seed;
	}
}
