package lv.beldazo.ecomm.merchant;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import java.security.cert.X509Certificate;

/**
 * Constructing this replaces the JVM-wide default hostname verifier for every HttpsURLConnection.
 * It rejects a connection when the requested host differs, ignoring case, from the common name in
 * the server certificate's subject.
 */
public class HostVerifier {
	private static final String REV = "$Header: /cvsroot/TRM/rtps/ecomm/EcommMerchant/lv/beldazo/ecomm/merchant/HostVerifier.java,v 1.2 2005/11/16 10:35:00 jdoe Exp $";
	public HostVerifier() {
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				String reportedHost = null;
				try {
					X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
					for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
						if (rdn.getType().equalsIgnoreCase("CN")) reportedHost = rdn.getValue().toString();
				} catch (Exception e) {
					// No certificate or no readable subject: reportedHost stays null and the check fails.
				}
				if(!hostname.equalsIgnoreCase(reportedHost)) {
					System.out.println("warning: wrong server hostname <" + reportedHost + ">, should be <" + hostname + "> as given in merchant.properties file! ");
					return false;
				}
				return true;
			}
		});
	}
}
