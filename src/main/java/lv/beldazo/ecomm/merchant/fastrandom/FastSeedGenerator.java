/*
 * Hands out single pseudo-random bytes through one instance built at class load, and a SHA digest
 * of the clock for seeding. The constructor only checks that a SHA digest exists, so without one
 * loading the class fails with InternalError.
 */
package lv.beldazo.ecomm.merchant.fastrandom;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class FastSeedGenerator implements Runnable {
    private static final String REV = "$Header: /cvsroot/TRM/rtps/ecomm/EcommMerchant/lv/beldazo/ecomm/merchant/fastrandom/FastSeedGenerator.java,v 1.2 2005/11/16 10:35:02 devuser Exp $";

    /*
     * Singleton!
     */
    private static FastSeedGenerator myself = new FastSeedGenerator();

    private FastSeedGenerator() {
        String algorithm = "SHA";
        try {
            MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError("internal error: SHA-1 not available.");
        }
    }

    public final void run() {}


    public static byte getByte() {
        return myself._getByte();
    }

    private byte _getByte() {
        // Math.random() lies in [0,1), so the product truncates to 0..255 and the cast folds
        // 128..255 to negatives, e.g. 200 becomes -56.
        return (byte) (Math.random() * 256);
    }



    /**
     * Get some entropy.
     * Return a digest of the current time.
     */
    static byte[] getSystemEntropy() {
        String algorithm = "SHA";
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError("internal error: SHA-1 not available.");
        }




        // The cast keeps only the clock's lowest eight bits, so the digest input is one byte.
        md.update((byte) System.currentTimeMillis());

        return md.digest();
    }

    private static byte[] longToByteArray(long l) {
        byte[] retVal = new byte[8];

        for (int i = 0; i < 8; i++) {
            // Low byte first: 0x0102 yields {2, 1, 0, ...}.
            retVal[i] = (byte) l;
            l >>= 8;
        }

        return retVal;
    }
}
