/*
 * Pure URL checks built on java.net.URI decide which checkout, navigation, app-link and return
 * URLs the payment screen accepts; every parse failure yields false instead of throwing. The
 * server-based checks also depend on UrlPolicy.sameOrigin against the configured server.
 */
package com.eldenia.play;

import java.net.URI;
import java.util.Locale;

final class PaymentPolicy {
	static boolean provider(String value) {
		try {
			URI uri = URI.create(value);
			String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
			// Hosts are lower-cased before comparison, a missing host becomes empty and fails, and
			// port 443 counts the same as the default.
			return "https".equalsIgnoreCase(uri.getScheme()) &&
					(host.equals("natrajpay.com") || host.equals("www.natrajpay.com") || host.equals("superpays.in") || host.equals("www.superpays.in")) &&
					uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
		} catch (RuntimeException e) { return false; } }

	static boolean checkout(String value) {
		if (rolex(value)) return true;
		try {
			URI uri = URI.create(value);
			// The token pattern matches at the start of the query or after an ampersand, so
			// 'a=1&token=x' passes while 'mytoken=x' or an empty 'token=' fails.
			return provider(value) && ("/payment".equals(uri.getPath()) || "/payment/".equals(uri.getPath())) &&
					uri.getRawFragment() == null && uri.getRawQuery() != null &&
					uri.getRawQuery().matches("(?:.*&)?token=[^&]+(?:&.*)?");
		} catch (RuntimeException e) { return false; }
	}

	static boolean merchantCheckout(String value, String server) {
		try {
			URI uri = URI.create(value);
			// The final segment must be 80 to 2048 URL-safe base64 characters plus up to two '='
			// pads; a 79-character segment, an extra path level or any query fails.
			return UrlPolicy.sameOrigin(value, server) &&
					"https".equals(uri.getScheme()) &&
					uri.getRawUserInfo() == null &&
					uri.getRawQuery() == null &&
					uri.getRawFragment() == null &&
					uri.getRawPath().matches("/payments/checkout/[A-Za-z0-9_-]{80,2048}={0,2}");
		} catch (Exception e) {
			return false;
		}
	}

	static boolean checkout(String value, String server) {
		return merchantCheckout(value, server) || checkout(value);
	}

	static boolean publicHttps(String value) {
		try {
			URI uri = URI.create(value);
			String host = uri.getHost();
			return "https".equals(uri.getScheme()) && host != null &&
					host.matches("(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}") &&
					!host.endsWith(".local") && !host.endsWith(".localhost") &&
					!host.endsWith(".internal") && !host.endsWith(".lan") &&
					uri.getRawUserInfo() == null &&
					(uri.getPort() == -1 || uri.getPort() == 443);
		} catch (Exception e) {
			return false;
		}
	}

	static boolean navigation(String value, String checkout, String server) {
		// A merchant start allows another merchant checkout or any public HTTPS page; any other
		// start defers to the two-argument rule.
		if (merchantCheckout(checkout, server)) {
			return merchantCheckout(value, server) || publicHttps(value);
		}
		return navigation(value, checkout);
	}

	static boolean rolex(String value) {
		try {
			URI uri = URI.create(value);
			return "https".equals(uri.getScheme()) &&
					"api.rolexpay.online".equals(uri.getHost()) &&
					uri.getRawUserInfo() == null &&
					(uri.getPort() == -1 || uri.getPort() == 443) &&
					uri.getRawFragment() == null &&
					"/api/payjump".equals(uri.getPath()) &&
					uri.getRawQuery() != null &&
					uri.getRawQuery().matches("(?:.*&)?token=[^&]+(?:&.*)?");
		} catch (Exception e) {
			return false;
		}
	}

	static boolean navigation(String value, String checkout) {
		// Only a rolex start opens navigation to arbitrary dotted HTTPS hosts, excluding
		// localhost, .local and all-digit hosts; any other start stays on the provider hosts.
		if (!rolex(checkout)) return provider(value);
		try {
			URI uri = URI.create(value);
			String host = uri.getHost();
			return "https".equals(uri.getScheme()) && host != null && host.contains(".") &&
					!host.equals("localhost") && !host.endsWith(".local") && !host.matches("[0-9.]+") &&
					uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
		} catch (Exception e) {
			return false;
		}
	}

	static boolean upi(String value) {
		try {
			URI uri = URI.create(value);
			// Scheme and host compare case-insensitively here, while paytm compares exactly; both
			// need a non-empty pa parameter.
			return "upi".equalsIgnoreCase(uri.getScheme()) && "pay".equalsIgnoreCase(uri.getHost()) &&
					uri.getRawUserInfo() == null && uri.getPort() == -1 && uri.getRawFragment() == null &&
					uri.getRawQuery() != null && uri.getRawQuery().matches("(?:.*&)?pa=[^&]+(?:&.*)?");
		} catch (RuntimeException e) {
			return false;
		}
	}

	static boolean paytm(String value) {
		try {
			URI uri = URI.create(value);
			return "paytmmp".equals(uri.getScheme()) &&
					("cash_wallet".equals(uri.getRawAuthority()) || "pay".equals(uri.getRawAuthority())) &&
					uri.getRawFragment() == null &&
					uri.getRawUserInfo() == null && uri.getPort() == -1 &&
					uri.getRawQuery() != null && uri.getRawQuery().matches("(?:.*&)?pa=[^&]+(?:&.*)?");
		} catch (Exception e) {
			return false;
		}
	}

	static boolean upiPackage(String value) {
		// Null means no explicit target and leads openUpi to show a chooser; otherwise the name
		// must match one of these exactly.
		return value == null || value.equals("com.google.android.apps.nbu.paisa.user") ||
				value.equals("net.one97.paytm") || value.equals("com.phonepe.app") ||
				value.equals("in.org.npci.upiapp");
	}

	static boolean returned(String value, String server) {
		try {
			// Only the decoded path is compared, so any query after either return path still
			// counts as a return.
			return UrlPolicy.sameOrigin(value, server) &&
					("/payments/natrajpay/return".equals(URI.create(value).getPath()) ||
					"/payments/superpay/return".equals(URI.create(value).getPath()));
		} catch (RuntimeException e) { return false; }
	}
}
