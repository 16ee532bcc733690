/*
 * Bridges web file inputs on checkout pages to the system document picker and hands the chosen
 * receipts back. allowCheckout records each WebView's starting checkout. open checks the page's
 * current URL, stores one pending callback with its WebView and mode, and launches the picker.
 * result takes the picker's activity result, checks again and delivers the files. cancel and
 * cancelFor answer a pending callback with null, so the page is never left waiting.
 */
package com.eldenia.play;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Locale;

final class ReceiptFileChooser {
	private static final int REQUEST = 7824;
	private final Activity activity;
	private final String server;
	/**
	 * Compared by WebView identity; an entry lives until cancelFor removes it.
	 */
	private final IdentityHashMap<WebView, String> paymentStarts = new IdentityHashMap<>();
	private ValueCallback<Uri[]> callback;
	private WebView target;
	private boolean multiple;

	ReceiptFileChooser(Activity activity, String server) { this.activity = activity; this.server = server; }
	void allowCheckout(WebView owner, String url) { if (PaymentPolicy.checkout(url, server)) paymentStarts.put(owner, url); }

	boolean open(WebView owner, ValueCallback<Uri[]> next, WebChromeClient.FileChooserParams params) {
		// Only one request can be pending, so an earlier one is answered with null first;
		// returning true keeps ownership of next on every path.
		cancel();
		if (!trusted(owner)) { next.onReceiveValue(null); return true; }
		callback = next; target = owner; multiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
		boolean pdf = false;
		// Any accept type mentioning pdf, such as '.pdf' or 'application/pdf', widens the picker
		// to images and PDFs; otherwise only images are offered.
		for (String type : params.getAcceptTypes()) if (type != null && type.toLowerCase(Locale.ROOT).contains("pdf")) pdf = true;
		if (pdf) { intent.setType("*/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"}); }
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try { activity.startActivityForResult(intent, REQUEST); }
		catch (RuntimeException e) { cancel(); message("No file picker is available. Please try again.", "फ़ाइल चुनने की सुविधा उपलब्ध नहीं है। फिर कोशिश करें।"); }
		return true;
	}

	// Only the app's own pages, known providers, or pages reached from a registered checkout may pick files
	private boolean trusted(WebView owner) {
		String current = owner == null ? null : owner.getUrl();
		String checkout = paymentStarts.get(owner);
		return current != null && (PaymentPolicy.provider(current) || UrlPolicy.sameOrigin(current, server) ||
				(checkout != null && PaymentPolicy.navigation(current, checkout, server)));
	}

	boolean result(int request, int code, Intent data) {
		if (request != REQUEST) return false;
		if (callback == null) return true;
		// Trust is rechecked against the WebView's URL at this moment, so a page that navigated
		// elsewhere while the picker was open receives null.
		if (code != Activity.RESULT_OK || data == null || !trusted(target)) { cancel(); return true; }
		ArrayList<Uri> uris = new ArrayList<>();
		ClipData clip = data.getClipData();
		if (clip != null) {
			// Only items that pass valid count toward the limit, so with multiple set and seven
			// valid images, the first five are kept.
			for (int i = 0; i < clip.getItemCount() && uris.size() < ReceiptPolicy.limit(multiple); i++) if (valid(clip.getItemAt(i).getUri())) uris.add(clip.getItemAt(i).getUri());
		} else if (valid(data.getData())) uris.add(data.getData());
		ValueCallback<Uri[]> current = callback; callback = null; target = null;
		current.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
		if (uris.isEmpty()) message("Choose an image or PDF receipt up to 20 MB.", "20 MB तक की रसीद की फ़ोटो या PDF चुनें।");
		return true;
	}

	private boolean valid(Uri uri) {
		if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) return false;
		try {
			String type = activity.getContentResolver().getType(uri);
			// Size stays -1 when the provider reports none, which ReceiptPolicy accepts because
			// only sizes above the limit fail.
			long size = -1;
			try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) size = cursor.getLong(0);
			}
			return ReceiptPolicy.allowed(uri.getScheme(), type, size);
		} catch (RuntimeException e) { return false; }
	}

	/**
	 * Closing one checkout drops its registration, but it cancels the picker only if that WebView
	 * owns the pending request.
	 */
	void cancelFor(WebView owner) { if (target == owner) cancel(); paymentStarts.remove(owner); }
	void cancel() { ValueCallback<Uri[]> current = callback; callback = null; target = null; if (current != null) current.onReceiveValue(null); }
	private void message(String english, String hindi) {
		boolean hi = "hi".equals(activity.getSharedPreferences("toro_connection", Activity.MODE_PRIVATE).getString("language", "en"));
		Toast.makeText(activity, hi ? hindi : english, Toast.LENGTH_LONG).show();
	}
}
