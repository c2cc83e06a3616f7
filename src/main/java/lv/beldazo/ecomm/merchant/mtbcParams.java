/*
 * Copies connection settings from a Merchant's properties and publishes the keystore, trust store,
 * protocol handler, cipher suites and proxy as JVM system properties. These therefore affect every
 * SSL connection in the process, not just this one. On Java 1.3 it registers security providers,
 * and on 1.4 or 1.5 it installs HostVerifier. openConnection then builds a fresh HttpURLConnection
 * to bank.server.url in Conn for each request.
 */
package lv.beldazo.ecomm.merchant;

import com.sun.net.ssl.internal.ssl.Provider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;

public class mtbcParams {
	private static final String REV = "$Header: /cvsroot/TRM/rtps/ecomm/EcommMerchant/lv/beldazo/ecomm/merchant/mtbcParams.java,v 1.7 2006/08/16 09:49:06 rroe Exp $";
    String bankServerURL=null;
    String proxyHost=null;
    String proxyPort=null;
    String httpsHandler=null;
    String httpsCipher=null;
    String keystoreFile=null;
    String keystoreType=null;
    String keystorePass=null;
	String connectionTimeout=null;
    HttpURLConnection Conn;
	public mtbcParams(Merchant merch) {
		//Register SSL provider or host verifier depending on the JDK version
		try {
			// Only the characters at positions 0 and 2 are compared; for example "1.4.2" gives '1'
			// and '4'. A shorter version such as "17" has no position 2.
			String javaVersion=System.getProperty("java.version");
			char javaMajor=javaVersion.charAt(0);
			char javaMinor=javaVersion.length()>2 ? javaVersion.charAt(2) : ' ';
			if(javaMajor=='1' && javaMinor=='3') {
                //Sun JDK 1.3.x
				Security.addProvider(new Provider());
				// Added after all others, so it serves only callers that ask for it by name.
				Security.addProvider(new lv.beldazo.ecomm.merchant.fastrandom.Provider());
			}
			if(javaMajor=='1' && (javaMinor=='4'||javaMinor=='5')) {
				// Loaded by name and then discarded; only the constructor's change to the default
				// hostname verifier matters.
				Class hostVerifier=Class.forName("lv.beldazo.ecomm.merchant.HostVerifier");
				hostVerifier.newInstance();
			}
		    	// An exception anywhere in this block is only printed by the catch below, leaving
		    	// later fields null while the constructor returns normally.
		    	bankServerURL=merch.props.getProperty("bank.server.url");
			proxyHost=merch.props.getProperty("https.proxy.host");
			proxyPort=merch.props.getProperty("https.proxy.port");
			httpsHandler=merch.props.getProperty("https.handler");
			httpsCipher=merch.props.getProperty("https.cipher");
			keystoreFile=merch.props.getProperty("keystore.file");
			keystoreType=merch.props.getProperty("keystore.type");
			keystorePass=merch.props.getProperty("keystore.password");
			connectionTimeout=merch.props.getProperty("connection.timeout");
			// One keystore file serves as both key store and trust store; these values are
			// non-null here because loadProperties requires all three keys.
			System.setProperty("javax.net.ssl.keyStore",keystoreFile);
			System.setProperty("javax.net.ssl.keyStoreType",keystoreType);
			System.setProperty("javax.net.ssl.keyStorePassword",keystorePass);
			System.setProperty("javax.net.ssl.trustStore",keystoreFile);
			System.setProperty("javax.net.ssl.trustStoreType",keystoreType);
			System.setProperty("javax.net.ssl.trustStorePassword",keystorePass);
			// Values of one character or less are ignored.
			if(httpsHandler!=null && httpsHandler.length()>1)
				System.setProperty("java.protocol.handler.pkgs", httpsHandler);
			if(httpsCipher!=null && httpsCipher.length()>1)
				System.setProperty("https.cipherSuites",httpsCipher);
			// The port is applied only when a host is set.
			if(proxyHost!=null && proxyHost.length()>1) {
				System.getProperties().setProperty("https.proxyHost",proxyHost);
				if(proxyPort!=null && proxyPort.length()>1) {
					System.getProperties().setProperty("https.proxyPort",proxyPort);
				}
			}
		} catch(Exception e) {
                        System.err.println("error: configuration problems"+" ("+e.getMessage()+")");
    		}
	}

	public void openConnection(){
            try {
	  	   // Each call replaces Conn; if this fails, Conn keeps its previous value, which is null
	  	   // on the first request.
	  	   Conn=(HttpURLConnection)(new URL(bankServerURL)).openConnection();
                   if(connectionTimeout!=null) {
                       // connection.timeout is in seconds, so "30" becomes 30000 ms; without the
                       // key the JVM's default connect timeout applies.
                       Conn.setConnectTimeout(Integer.parseInt(connectionTimeout)*1000);
		   }
        	   // Required before mtbConnection.write asks for the output stream.
        	   Conn.setDoOutput(true);
	        } catch(Exception e) {
                   System.err.println("error: SSL connection problems"+" ("+e.getMessage()+")");
        	}

	}
}
