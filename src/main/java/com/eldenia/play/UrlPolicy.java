/*
 * Origin and request checks for the lobby WebView, built on java.net.URL, which takes the characters
 * that the WebView leaves unescaped in its URLs (such as '|' in a query). Two URLs share an origin
 * when scheme, host and port match, the default port of http or https counting as that port; a URL
 * that doesn't parse, or has no host, shares none. A request must be http or https with a host; the
 * server's own origin always passes, and other hosts pass unless they are local ones (localhost,
 * .local, IP literals), which only localHosts lets through.
 */
package com.eldenia.play;

import java.net.URL;
import java.util.Locale;

final class UrlPolicy {
	static boolean sameOrigin(String first, String second) {
		try {
			URL a = new URL(first);
			URL b = new URL(second);
			return !a.getHost().isEmpty() && a.getProtocol().equals(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost()) &&
					port(a) == port(b);
		} catch (Exception e) { return false; }
	}

	private static int port(URL url) { return url.getPort() == -1 ? url.getDefaultPort() : url.getPort(); }

	static boolean isAllowedRequest(String url, String server, boolean localHosts) {
		try {
			URL parsed = new URL(url);
			String host = parsed.getHost().toLowerCase(Locale.ROOT);
			if (!parsed.getProtocol().equals("https") && !parsed.getProtocol().equals("http") || host.isEmpty()) return false;
			if (localHosts || sameOrigin(url, server)) return true;
			return !host.equals("localhost") && !host.endsWith(".localhost") && !host.endsWith(".local") &&
					!host.matches("[0-9.]+|\\[.*\\]");
		} catch (Exception e) { return false; }
	}
}
