/*
 * Origin and request checks for the lobby WebView, built on java.net.URI like PaymentPolicy. Two
 * URLs share an origin when scheme, host and port match, 80 and 443 standing for the default ports
 * of http and https; a URL that doesn't parse, or has no scheme or host, shares none. A request must
 * be http or https with a host; the server's own origin always passes, and other hosts pass unless
 * they are local ones (localhost, .local, IP literals), which only localHosts lets through.
 */
package com.eldenia.play;

import java.net.URI;
import java.util.Locale;

final class UrlPolicy {
	static boolean sameOrigin(String first, String second) {
		try {
			URI a = URI.create(first);
			URI b = URI.create(second);
			return a.getScheme() != null && a.getHost() != null && a.getScheme().equalsIgnoreCase(b.getScheme()) &&
					a.getHost().equalsIgnoreCase(b.getHost()) && port(a) == port(b);
		} catch (RuntimeException e) { return false; }
	}

	private static int port(URI uri) {
		if (uri.getPort() != -1) return uri.getPort();
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
	}

	static boolean isAllowedRequest(String url, String server, boolean localHosts) {
		try {
			URI uri = URI.create(url);
			String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
			String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
			if (!scheme.equals("https") && !scheme.equals("http") || host.isEmpty()) return false;
			if (localHosts || sameOrigin(url, server)) return true;
			return !host.equals("localhost") && !host.endsWith(".localhost") && !host.endsWith(".local") &&
					!host.matches("[0-9.]+|\\[.*\\]");
		} catch (RuntimeException e) { return false; }
	}
}
