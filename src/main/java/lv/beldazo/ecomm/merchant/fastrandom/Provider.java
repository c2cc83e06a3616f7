package lv.beldazo.ecomm.merchant.fastrandom;

/**
 * Security provider registering a less secure yet faster SHA1PRNG
 * SecureRandom implementation.
 * Need not be a cryptographic strong PRNG, simply needs to generate values,
 * that will distribute in different threads.
 */

public final class Provider extends java.security.Provider {
	private static final String NAME = "FastRandomProvider";
	private static final String INFO = "Less secure yet much faster random generator";
    private static final double VERSION = 0.1;
	private static final String REV = "$Header: /cvsroot/TRM/rtps/ecomm/EcommMerchant/lv/beldazo/ecomm/merchant/fastrandom/Provider.java,v 1.2 2005/11/16 10:35:02 devuser Exp $";

	public Provider() {
		super(NAME, VERSION, INFO);
		put("SecureRandom.SHA1PRNG", "lv.beldazo.ecomm.merchant.fastrandom.getFastRandom");
	}
}
