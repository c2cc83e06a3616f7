/*
 * Stand-in for the JSSE 1.0 provider that a JDK 1.3 needed as a separate add-on. No current JDK
 * ships it and no registry serves it. It exists only so that the JDK 1.3 branch of mtbcParams
 * compiles; that branch never runs on a current JDK, and this class provides no services.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
	public Provider() {
		super("SunJSSE", "1.0", "Stand-in for the JSSE 1.0 provider");
	}
}
