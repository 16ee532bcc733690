package com.eldenia.play;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

final class ReferralPolicy {
	static String code(String value) {
		try {
			URI uri = URI.create(value);
			if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) return null;
			String scheme = uri.getScheme();
			String host = uri.getHost();
			String path = uri.getPath();
			boolean invite = "eldenia".equals(scheme) && "invite".equals(host) && uri.getPort() == -1 &&
					(path == null || path.isEmpty() || "/".equals(path));
			boolean shared = "https".equals(scheme) && "www.app-invite.example".equals(host) &&
					(uri.getPort() == -1 || uri.getPort() == 443) && "/download/".equals(path);
			if (!invite && !shared) return null;
			String code = "";
			int count = 0;
			if (uri.getRawQuery() != null) {
				for (String parameter : uri.getRawQuery().split("&")) {
					String[] pair = parameter.split("=", 2);
					if (!"ref".equals(URLDecoder.decode(pair[0], "UTF-8"))) continue;
					count++;
					// Later occurrences overwrite code, so duplicates are caught only by count.
					code = URLDecoder.decode(pair.length == 2 ? pair[1] : "", "UTF-8").toUpperCase(Locale.ROOT);
				}
			}
			// A repeated or malformed ref parameter rejects the link; no ref yields an empty code
			if (count > 1 || (count == 1 && !code.matches("TORO[A-F0-9]{12}"))) return null;
			return code;
		} catch (Exception ignored) { return null; }
	}
}
