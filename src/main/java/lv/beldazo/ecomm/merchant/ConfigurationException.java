/*
 * Checked exception for configuration loading failures; the two-argument form appends the cause's
 * text after a newline instead of chaining it.
 */
package lv.beldazo.ecomm.merchant;

public class ConfigurationException extends Exception {
	private static final String REV = "$Header: /cvsroot/TRM/rtps/ecomm/EcommMerchant/lv/beldazo/ecomm/merchant/ConfigurationException.java,v 1.2 2005/11/16 10:35:00 jdoe Exp $";

	public ConfigurationException(String msg) {
		super(msg);
	}

	public ConfigurationException(String msg, Throwable cause) {
		super(msg + "\n" + cause.toString());
	}
}
