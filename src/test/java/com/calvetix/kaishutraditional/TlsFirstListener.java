package com.calvetix.kaishutraditional;

import javax.net.ssl.SSLContext;

import org.junit.runner.notification.RunListener;

/**
 * Initialises the JDK's own TLS before Robolectric puts Conscrypt first, so the backend stand-in
 * can serve HTTPS for the whole run.
 */
public class TlsFirstListener extends RunListener {
	static {
		try {
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(null, null, null);
			context.createSSLEngine();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
