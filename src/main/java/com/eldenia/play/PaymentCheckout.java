/*
 * Shows a checkout page in a locked-down WebView under a bar with a back button and status text,
 * and keeps the page within URLs that PaymentPolicy accepts. Each navigation is routed in order: a
 * server return URL runs close, app-scheme links go to openUpi, and main-frame or non-HTTPS loads
 * must pass the navigation policy. The WebView is registered with the shared ReceiptFileChooser
 * before it loads, and the owner drives pause, resume and dispose.
 */
package com.eldenia.play;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class PaymentCheckout extends LinearLayout {
	private final TextView status;
	private final Activity activity;
	private final ReceiptFileChooser chooser;
	private final WebView page;

	private boolean hindi() { return "hi".equals(activity.getSharedPreferences("toro_connection", Activity.MODE_PRIVATE).getString("language", "en")); }
	private String text(String english, String hindi) { return hindi() ? hindi : english; }

	PaymentCheckout(Activity activity, String checkoutUrl, String server, Runnable close, ReceiptFileChooser chooser) {
		super(activity);
		this.chooser = chooser;
		this.activity = activity;
		// The checks run in this order, so a merchant checkout keeps the merchant label even if a
		// later test would also match, and a URL matching none gets the last label; the label is
		// shown after each finished load.
		String provider = PaymentPolicy.merchantCheckout(checkoutUrl, server) ? "Merchant payment" :
				PaymentPolicy.rolex(checkoutUrl) ? "RolexPay" :
				"superpays.in".equals(Uri.parse(checkoutUrl).getHost()) || "www.superpays.in".equals(Uri.parse(checkoutUrl).getHost()) ?
						"Superpay" : "NatrajPay";
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		LinearLayout top = new LinearLayout(activity);
		top.setGravity(Gravity.CENTER_VERTICAL);
		top.setPadding(12, 10, 12, 10);
		top.setBackgroundColor(Color.rgb(243, 38, 67));
		Button back = new Button(activity);
		back.setText(text("Back to wallet", "वॉलेट पर वापस"));
		back.setTextSize(12);
		back.setOnClickListener(ignored -> close.run());
		top.addView(back);
		status = new TextView(activity);
		status.setText(text("Secure payment", "सुरक्षित भुगतान"));
		status.setTextColor(Color.WHITE);
		status.setTextSize(13);
		status.setPadding(12, 0, 0, 0);
		top.addView(status, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		addView(top);
		page = new WebView(activity);
		WebSettings settings = page.getSettings();
		// Scripts and DOM storage stay on, while file and content access, HTTP subresources on
		// HTTPS pages and pop-up windows are refused.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setSafeBrowsingEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(page, true);
		page.setWebChromeClient(new WebChromeClient() {
			@Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
			@Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) { return chooser.open(view, callback, params); }
		});
		page.setWebViewClient(new WebViewClient() {
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String target = request.getUrl().toString();
				// This test runs before the app-scheme and policy checks so the return page closes
				// the view instead of loading; returning true cancels the navigation.
				if (PaymentPolicy.returned(target, server)) { close.run(); return true; }
				if (target.startsWith("upi:") || target.startsWith("intent:") || target.startsWith("paytmmp:")) { openUpi(target); return true; }
				// HTTPS subframes load freely; everything else must pass the navigation policy
				if (request.isForMainFrame() || !"https".equalsIgnoreCase(request.getUrl().getScheme()))
					if (PaymentPolicy.navigation(target, checkoutUrl, server)) return false;
					else {
						// The blocked load leaves the current page in place; only the status
						// changes, until the next page finishes loading.
						status.setText(text("This payment link is unavailable", "यह भुगतान लिंक उपलब्ध नहीं है"));
						return true;
					}
				return false;
			}
			@Override public void onPageFinished(WebView view, String url) { status.setText(text("Secure payment", "सुरक्षित भुगतान") + " · " + provider); }
			@Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); status.setText(text("Secure connection could not be verified", "सुरक्षित कनेक्शन की पुष्टि नहीं हुई")); }
		});
		// This must come before loadUrl so a file input on the first page already finds this
		// WebView's checkout; allowCheckout ignores URLs that fail PaymentPolicy.checkout.
		chooser.allowCheckout(page, checkoutUrl);
		addView(page, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		page.loadUrl(checkoutUrl);
	}

	/**
	 * An intent: link supplies its data URI and package, while upi: and paytmmp: links are
	 * themselves the URI with no package, and a paytm URI is pinned to a fixed package. A null
	 * URI, a URI that is neither upi nor paytm, or a package outside upiPackage throws, and the
	 * general catch turns that into an unsupported-link toast.
	 */
	private void openUpi(String target) {
		try {
			Intent intent; Uri uri; String pkg;
			if (target.startsWith("intent:")) {
				intent = Intent.parseUri(target, Intent.URI_INTENT_SCHEME);
				uri = intent.getData();
				pkg = intent.getPackage();
			} else {
				uri = Uri.parse(target);
				pkg = null;
			}
			if (uri != null && PaymentPolicy.paytm(uri.toString())) pkg = "net.one97.paytm";
			if (uri == null || (!PaymentPolicy.upi(uri.toString()) && !PaymentPolicy.paytm(uri.toString())) || !PaymentPolicy.upiPackage(pkg)) throw new IllegalArgumentException();
			// A new intent is built from the checked URI, so extras, flags and components carried
			// by an intent: link are dropped.
			intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
			if (pkg != null) intent.setPackage(pkg);
			activity.startActivity(pkg == null ? Intent.createChooser(intent, "Pay with UPI") : intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, text("Install a UPI app, then continue your payment here.", "UPI ऐप इंस्टॉल करें और फिर यहाँ भुगतान जारी रखें।"), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(activity, text("This UPI payment link is not supported.", "यह UPI भुगतान लिंक समर्थित नहीं है।"), Toast.LENGTH_LONG).show();
		}
	}

	void pause() { page.onPause(); }
	void resume() { page.onResume(); }
	/**
	 * The chooser is cleared first, so a pending file request from this page gets null. The
	 * clients are then detached before destroy, so no callbacks arrive during teardown, and the
	 * view is unusable afterwards.
	 */
	void dispose() { chooser.cancelFor(page); page.stopLoading(); page.setWebViewClient(null); page.setWebChromeClient(null); removeView(page); page.destroy(); }
}
