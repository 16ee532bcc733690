/*
 * Tests of the payment bridges. A checkout WebView opens over the lobby for a well-formed id and a
 * URL on an accepted host, keeps to that host and hands UPI links to other apps. It closes on a
 * matching close message, its back button, a back press or a return URL on the server, each
 * sending a return event. The ToroUpiHost bridge prepares an order, lists UPI apps, launches one
 * for a result and reports its return, with error codes for bad input, and picked receipts are
 * filtered by type and size.
 */
package com.eldenia.play;

import static com.eldenia.play.Lobby.SERVER;
import static com.eldenia.play.Lobby.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
  /**
   * ID is "TD_" and 32 hex digits; the shorter "TD_1" below is refused.
   */
  static final String ID = "TD_0123456789abcdef0123456789abcdef";
  static final String NATRAJ = "https://natrajpay.com/payment?token=abc";

  /**
   * The id and url go into the message JSON unescaped.
   */
  static void open(Lobby lobby, String id, String url) {
    lobby.post("ToroPaymentHost", "{\"action\":\"open\",\"id\":\"" + id + "\",\"url\":\"" + url + "\"}");
  }

  @Test public void checkoutOpensOverTheLobbyAndClosesBackToTheWallet() {
    Lobby lobby = new Lobby();
    // A URL on a host that isn't accepted gets a payment-error event and no checkout.
    open(lobby, ID, "https://evil.example/payment?token=abc");
    assertEquals(1, lobby.ran("toro:payment-error"));
    open(lobby, "TD_1", NATRAJ);
    // While the lobby shows a foreign origin, even a valid open is ignored.
    lobby.web.loadUrl("https://other.example/");
    open(lobby, ID, NATRAJ);
    assertNull(lobby.find(PaymentCheckout.class));
    lobby.web.loadUrl(SERVER);
    open(lobby, ID, NATRAJ);
    PaymentCheckout checkout = lobby.find(PaymentCheckout.class);
    // The checkout hides the app menu button and sends one opened event.
    assertFalse(lobby.shows("•••"));
    assertEquals(1, lobby.ran("toro:payment-opened"));
    WebView page = Lobby.find(checkout, WebView.class);
    assertEquals(NATRAJ, shadowOf(page).getLastLoadedUrl());
    // Once its page finishes, the checkout shows a secure-payment title naming the provider.
    shadowOf(page).getWebViewClient().onPageFinished(page, NATRAJ);
    assertTrue(lobby.shows("Secure payment · NatrajPay"));
    // A close with a different id leaves the checkout open.
    lobby.post("ToroPaymentHost", "{\"action\":\"close\",\"id\":\"TD_ffffffffffffffffffffffffffffffff\"}");
    assertNotNull(checkout.getParent());
    lobby.post("ToroPaymentHost", "{\"action\":\"close\",\"id\":\"" + ID + "\"}");
    assertNull(checkout.getParent());
    assertTrue(lobby.shows("•••"));
    assertEquals(1, lobby.ran("toro:payment-return"));
    // A second accepted host opens too; its back button, then a back press on a later checkout,
    // each close it, bringing the return events to three.
    open(lobby, ID, "https://superpays.in/payment/?token=x");
    lobby.click("Back to wallet");
    assertNull(lobby.find(PaymentCheckout.class));
    open(lobby, ID, NATRAJ);
    lobby.activity.onBackPressed();
    assertNull(lobby.find(PaymentCheckout.class));
    assertEquals(3, lobby.ran("toro:payment-return"));
  }

  @Test public void checkoutKeepsToItsLinksAndHandsUpiToTheApps() {
    Lobby lobby = new Lobby();
    open(lobby, ID, NATRAJ);
    WebView page = Lobby.find(lobby.find(PaymentCheckout.class), WebView.class);
    WebViewClient client = shadowOf(page).getWebViewClient();
    // Subdomains of the checkout's host, and subframes to any host, stay in the checkout.
    assertFalse(client.shouldOverrideUrlLoading(page, request("https://www.natrajpay.com/step2", true)));
    assertFalse(client.shouldOverrideUrlLoading(page, request("https://frame.example/3ds", false)));
    // A main-frame load to another host is blocked and replaced by the unavailable card.
    assertTrue(client.shouldOverrideUrlLoading(page, request("https://evil.example/", true)));
    assertTrue(lobby.shows("This payment link is unavailable"));
    // upi: links go out through a chooser wrapping a VIEW intent with the same URI.
    assertTrue(client.shouldOverrideUrlLoading(page, request("upi://pay?pa=shop@upi&am=1", true)));
    Intent chooser = shadowOf(lobby.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("upi://pay?pa=shop@upi&am=1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    // An intent: link with a known UPI app scheme is started with a fixed package, while one
    // naming its own package is refused with a toast.
    assertTrue(client.shouldOverrideUrlLoading(page, request("intent://pay?pa=shop@upi#Intent;scheme=paytmmp;end", true)));
    assertEquals("net.one97.paytm", shadowOf(lobby.activity).getNextStartedActivity().getPackage());
    client.shouldOverrideUrlLoading(page, request("intent://pay?pa=shop@upi#Intent;scheme=upi;package=evil.app;end", true));
    assertEquals("This UPI payment link is not supported.", ShadowToast.getTextOfLatestToast());
    // checkActivities(true) makes starting an activity fail when nothing resolves it, which the
    // app reports with the install toast.
    shadowOf(lobby.activity.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(page, request("paytmmp://pay?pa=shop@upi", true));
    assertEquals("Install a UPI app, then continue your payment here.", ShadowToast.getTextOfLatestToast());
    // A return URL on the server closes the checkout and sends one return event.
    assertTrue(client.shouldOverrideUrlLoading(page, request(SERVER + "/payments/natrajpay/return?id=1", true)));
    assertNull(lobby.find(PaymentCheckout.class));
    assertEquals(1, lobby.ran("toro:payment-return"));
  }

  /**
   * The request key is echoed in every reply, and later routes must match the UPI order URI.
   */
  static final String KEY = "request-0123456789";
  static final String UPI = "upi://pay?pa=shop@upi&pn=Toro&tr=T1&am=10.00&cu=INR";

  /**
   * Registers an exported activity with a VIEW filter for the upi scheme in DEFAULT and BROWSABLE,
   * so queries for UPI apps find it under the given label.
   */
  static void install(Lobby lobby, String pkg, String label) throws Exception {
    ActivityInfo pay = new ActivityInfo();
    pay.packageName = pkg;
    pay.name = pkg + ".Pay";
    pay.exported = true;
    pay.nonLocalizedLabel = label;
    pay.applicationInfo = new ApplicationInfo();
    pay.applicationInfo.packageName = pkg;
    ShadowPackageManager manager = shadowOf(lobby.activity.getPackageManager());
    manager.addOrUpdateActivity(pay);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme("upi");
    manager.addIntentFilterForActivity(new ComponentName(pkg, pay.name), filter);
  }

  /**
   * fields starts with a comma and is appended unescaped; the result is null when the bridge
   * evaluated no script, that is, ignored the message, and otherwise the parsed latest reply.
   */
  static JSONObject ask(Lobby lobby, String action, String fields) throws Exception {
    int before = lobby.page.scripts.size();
    lobby.post("ToroUpiHost", "{\"requestKey\":\"" + KEY + "\",\"action\":\"" + action + "\",\"id\":\"" + ID + "\"" + fields + "}");
    return lobby.page.scripts.size() == before ? null : lobby.reply();
  }

  /**
   * expiresAt is in Unix seconds, now plus expiresIn, so a negative value gives an order that has
   * already expired.
   */
  static String order(long expiresIn) {
    return ",\"uri\":\"" + UPI + "\",\"amount\":\"10\",\"expiresAt\":" + (System.currentTimeMillis() / 1000 + expiresIn);
  }

  @Test public void upiAppIsListedOpenedAndItsReturnReachesThePageOnce() throws Exception {
    Lobby lobby = new Lobby();
    install(lobby, "com.phonepe.app", "PhonePe");
    JSONObject prepared = ask(lobby, "prepare", order(600));
    assertEquals(KEY, prepared.getString("requestKey"));
    JSONObject app = prepared.getJSONArray("apps").getJSONObject(0);
    assertEquals("com.phonepe.app", app.getString("packageName"));
    assertEquals("PhonePe", app.getString("name"));
    assertTrue(ask(lobby, "launch", ",\"packageName\":\"com.phonepe.app\"").getBoolean("opened"));
    IntentForResult started = shadowOf(lobby.activity).getNextStartedActivityForResult();
    // launch starts the app for a result with request code 7901, the order URI as data and the
    // app's package.
    assertEquals(7901, started.requestCode);
    assertEquals("com.phonepe.app", started.intent.getPackage());
    assertEquals(UPI, started.intent.getDataString());
    // A second launch while one is open is refused with ALREADY_OPEN.
    assertEquals("ALREADY_OPEN", ask(lobby, "launch", "").getString("code"));
    shadowOf(lobby.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    // After the result and a pause and resume, exactly one return event has been sent, carrying
    // the order id.
    lobby.controller.pause().resume();
    assertEquals(1, lobby.ran("toro:upi-return"));
    assertTrue(lobby.page.scripts.stream().anyMatch(s -> s.contains("toro:upi-return\",{detail:{\"id\":\"" + ID)));
    // launchRoute needs a route matching the prepared order: amount 1 against 10.00 gives
    // INVALID_ROUTE, while an intent: route with the same fields and an installed package opens.
    assertEquals("INVALID_ROUTE", ask(lobby, "launchRoute", ",\"debitBank\":\"phonepe\",\"url\":\"" + UPI.replace("am=10.00", "am=1") + "\"").getString("code"));
    String route = "intent://pay?pa=shop@upi&pn=Toro&tr=T1&am=10.00&cu=INR#Intent;scheme=upi;package=com.phonepe.app;end";
    JSONObject routed = ask(lobby, "launchRoute", ",\"debitBank\":\"phonepe\",\"url\":\"" + route + "\"");
    assertEquals(KEY, routed.getString("requestKey"));
    assertTrue(routed.getBoolean("opened"));
    assertEquals("com.phonepe.app", shadowOf(lobby.activity).getNextStartedActivityForResult().intent.getPackage());
    lobby.controller.pause().resume();
    // After clear succeeds, a launch finds no order and answers ORDER_EXPIRED.
    assertTrue(ask(lobby, "clear", "").getBoolean("ok"));
    assertEquals("ORDER_EXPIRED", ask(lobby, "launch", "").getString("code"));
  }

  @Test public void badOrdersAndRequestsAreRefused() throws Exception {
    Lobby lobby = new Lobby();
    // An order that expired a second ago is INVALID_ORDER, and with no order stored a launch
    // answers ORDER_EXPIRED.
    assertEquals("INVALID_ORDER", ask(lobby, "prepare", order(-1)).getString("code"));
    assertEquals("ORDER_EXPIRED", ask(lobby, "launch", "").getString("code"));
    // With no UPI app installed, prepare lists none and launch answers NO_UPI_APP.
    assertEquals(0, ask(lobby, "prepare", order(600)).getJSONArray("apps").length());
    assertEquals("NO_UPI_APP", ask(lobby, "launch", "").getString("code"));
    int scripts = lobby.page.scripts.size();
    // A short request key is ignored, with no reply script at all.
    lobby.post("ToroUpiHost", "{\"requestKey\":\"short\",\"action\":\"clear\",\"id\":\"" + ID + "\"}");
    assertEquals(scripts, lobby.page.scripts.size());
    // In game mode the bridge ignores even clear, so ask returns null.
    lobby.game("slots");
    assertNull(ask(lobby, "clear", ""));
  }

  /** The device's document provider: the type comes from the name; big files are a byte over 20 MiB. */
  public static class Receipts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
      String name = uri.getLastPathSegment();
      // Names ending in .png or .pdf get those types; anything else is text/plain, which the
      // picker drops.
      return name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : "text/plain";
    }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.SIZE});
      // 20,971,520 bytes is exactly 20 × 1024 × 1024, so ordinary files sit at the limit and pass,
      // while names starting with "big" are one byte over and are dropped.
      cursor.addRow(new Object[]{uri.getLastPathSegment().startsWith("big") ? 20_971_521L : 20_971_520L});
      return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  static Uri file(String name) { return Uri.parse("content://receipts/" + name); }

  /**
   * Each chooser callback value is added in order; a null entry is a pick that was cancelled or
   * refused.
   */
  final List<Uri[]> answers = new ArrayList<>();

  /**
   * Builds chooser params with the given mode and accept types, checks that the chrome client
   * takes the request and returns the picker started for a result, or null when none was started.
   */
  static IntentForResult pick(Lobby lobby, WebView view, List<Uri[]> answers, int mode, String... types) {
    FileChooserParams params = new FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
    ValueCallback<Uri[]> callback = answers::add;
    assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params));
    return shadowOf(lobby.activity).getNextStartedActivityForResult();
  }

  @Test public void receiptsFromThePickerReachThePage() {
    Lobby lobby = new Lobby();
    Robolectric.setupContentProvider(Receipts.class, "receipts");
    IntentForResult picker = pick(lobby, lobby.web, answers, FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", ".PDF");
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("*/*", picker.intent.getType());
    assertArrayEquals(new String[]{"image/*", "application/pdf"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    ClipData clip = ClipData.newRawUri("", file("a.png"));
    for (String name : new String[]{"big.png", "notes.txt", "doc.pdf", "b.png", "c.png", "d.png"}) clip.addItem(new ClipData.Item(file(name)));
    Intent files = new Intent();
    files.setClipData(clip);
    shadowOf(lobby.activity).receiveResult(picker.intent, Activity.RESULT_OK, files);
    // Of seven picked files, big.png (over the limit) and notes.txt (wrong type) are dropped,
    // leaving five in order.
    assertArrayEquals(new Uri[]{file("a.png"), file("doc.pdf"), file("b.png"), file("c.png"), file("d.png")}, answers.get(0));

    picker = pick(lobby, lobby.web, answers, FileChooserParams.MODE_OPEN, "image/*");
    // Single mode with one type uses it as the intent type with no extra, and keeps only the first
    // file of a multi-item result.
    assertEquals("image/*", picker.intent.getType());
    assertNull(picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    shadowOf(lobby.activity).receiveResult(picker.intent, Activity.RESULT_OK, files);
    assertArrayEquals("one", new Uri[]{file("a.png")}, answers.get(1));

    picker = pick(lobby, lobby.web, answers, FileChooserParams.MODE_OPEN, "application/pdf");
    // A file over the limit is answered with null and a toast that states the limit.
    shadowOf(lobby.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file("big.pdf")));
    assertNull(answers.get(2));
    assertEquals("Choose an image or PDF receipt up to 20 MB.", ShadowToast.getTextOfLatestToast());

    picker = pick(lobby, lobby.web, answers, FileChooserParams.MODE_OPEN, "image/*");
    // A cancelled picker is answered with null.
    shadowOf(lobby.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertNull(answers.get(3));
  }

  @Test public void checkoutPagesPickTooAndUntrustedPagesGetNull() {
    Lobby lobby = new Lobby();
    PaymentTest.open(lobby, PaymentTest.ID, PaymentTest.NATRAJ);
    WebView checkout = Lobby.find(lobby.find(PaymentCheckout.class), WebView.class);
    // The checkout WebView can pick files while on its payment page.
    assertNotNull(pick(lobby, checkout, answers, FileChooserParams.MODE_OPEN, "image/*"));
    checkout.loadUrl("https://other.example/");
    // After it moves to another origin no picker starts, and both callbacks get null, the still
    // pending first one included.
    assertNull(pick(lobby, checkout, answers, FileChooserParams.MODE_OPEN, "image/*"));
    assertEquals(2, answers.size());
    assertNull("the earlier pick is answered too", answers.get(0));
    assertNull(answers.get(1));
  }
}
