/*
 * Accepts only content URIs of an image or PDF type of at most 20 MiB (20,971,520 bytes), and lets
 * the picker keep up to five files, or one.
 */
package com.eldenia.play;

final class ReceiptPolicy {
	static boolean allowed(String scheme, String mime, long bytes) {
		return "content".equalsIgnoreCase(scheme) && mime != null && (mime.startsWith("image/") || mime.equals("application/pdf"))
				&& bytes <= 20_971_520L;
	}

	static int limit(boolean multiple) { return multiple ? 5 : 1; }
}
