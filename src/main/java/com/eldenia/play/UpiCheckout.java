/*
 * Drives a UPI payment hand-off from an Android activity. prepare checks an order through
 * UpiPolicy, stores its id, URI, amount and expiry, and lists the installed apps that can open the
 * URI, with their labels and icons. launch or launchRoute then start one app or a chooser for a
 * result, and each needs a matching, unexpired prepared order and no hand-off already in flight.
 * activeId marks that in-flight hand-off; result or resume empties it and sends the order id to
 * the events callback as "toro:upi-return". Every public step answers with a JSON object carrying
 * ok and, on failure, a code.
 */
package com.eldenia.play;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpiCheckout {
  /**
   * Passed to startActivityForResult; result compares against it so that only this hand-off's
   * return is consumed.
   */
  static final int REQUEST_CODE = 7901;
  private String orderId = "";
  private String uri = "";
  /**
   * Order id of the app that is open now; while it is non-empty, further launches get ALREADY_OPEN
   * until resume empties it.
   */
  private String activeId = "";
  private String expectedAmount = "";
  /**
   * Expiry in epoch seconds, always compared against System.currentTimeMillis() / 1000.
   */
  private long expires = 0;
  private final Activity activity;
  private final BiConsumer<String, JSONObject> events;

  UpiCheckout(Activity activity, BiConsumer<String, JSONObject> events) {
    this.activity = activity;
    this.events = events;
  }

  private JSONObject object() {
    return new JSONObject();
  }

  private JSONObject error(String code) throws JSONException {
    return object().put("ok", false).put("code", code);
  }

  /**
   * Keys exported, enabled VIEW handlers by package name, so that several activities of one app
   * collapse into one entry. The app's own package and "android" are skipped, at most 32 packages
   * are kept, and LinkedHashMap keeps the package manager's order.
   */
  private Map<String, ResolveInfo> handlers(String url) {
    final var values = new LinkedHashMap<String, ResolveInfo>();
    final var query = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    for (final var resolved :
        activity.getPackageManager().queryIntentActivities(query, PackageManager.MATCH_DEFAULT_ONLY)) {
      if (resolved.activityInfo == null
          || !resolved.activityInfo.exported
          || !resolved.activityInfo.enabled) {
        continue;
      }
      final var packageName = resolved.activityInfo.packageName;
      if (!packageName.equals(activity.getPackageName())
          && !packageName.equals("android")
          && values.size() < 32) {
        values.put(packageName, resolved);
      }
    }
    return values;
  }

  /**
   * Draws the icon into a 64x64 bitmap and returns it as unwrapped Base64 PNG. A PNG over 16384
   * bytes or any runtime failure gives an empty string, and the bitmap is recycled on every path.
   */
  private String icon(ResolveInfo resolved) {
    Bitmap bitmap = null;
    try {
      final var drawable = resolved.loadIcon(activity.getPackageManager());
      bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
      final var canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, 64, 64);
      drawable.draw(canvas);
      final var bytes = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
      return bytes.size() > 16_384 ? "" : Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    } catch (RuntimeException ignored) {
      return "";
    } finally {
      if (bitmap != null) bitmap.recycle();
    }
  }

  /**
   * A missing expiresAt reads as 0 and so always fails the future-time check. The stored fields
   * are replaced only after every check passes, so a rejected call leaves the earlier order
   * untouched.
   */
  JSONObject prepare(JSONObject params) throws JSONException {
    final var id = params.optString("id");
    final var upi = params.optString("uri");
    final var amount = params.optString("amount");
    final var exp = params.optLong("expiresAt", 0);
    if (!UpiPolicy.order(id) || !UpiPolicy.valid(upi, amount) || exp <= System.currentTimeMillis() / 1000) {
      return error("INVALID_ORDER");
    }
    orderId = id;
    uri = upi;
    expectedAmount = amount;
    expires = exp;
    final var apps = new JSONArray();
    for (final var item : handlers(uri).entrySet()) {
      // Labels are cut to their first 80 characters before they go into the list.
      final var label = String.valueOf(item.getValue().loadLabel(activity.getPackageManager()));
      apps.put(
          object()
              .put("packageName", item.getKey())
              .put("name", label.length() > 80 ? label.substring(0, 80) : label)
              .put("iconPng", icon(item.getValue())));
    }
    return object().put("ok", true).put("apps", apps);
  }

  JSONObject launch(JSONObject params) throws JSONException {
    final var id = params.optString("id");
    // After clear, uri is empty, so every id is refused here, including an empty one.
    if (!id.equals(orderId) || uri.isEmpty() || expires <= System.currentTimeMillis() / 1000) {
      return error("ORDER_EXPIRED");
    }
    if (!activeId.isEmpty()) return error("ALREADY_OPEN");
    final var handlers = handlers(uri);
    if (handlers.isEmpty()) return error("NO_UPI_APP");
    final var selected = params.optString("packageName", "");
    // True when a package was named but no longer resolves. The chooser then opens instead, and
    // the response reports fallback true.
    boolean fallback = !selected.isEmpty() && !handlers.containsKey(selected);
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    if (selected.isEmpty() || fallback) {
      // Only a stored "hi" language picks the Hindi chooser title; any other value or a missing
      // preference gives English.
      final var hindi = "hi".equals(activity.getSharedPreferences("toro_connection", Context.MODE_PRIVATE)
          .getString("language", "en"));
      intent = Intent.createChooser(intent, hindi ? "UPI ऐप से भुगतान करें" : "Pay using a UPI app");
    } else {
      intent.setPackage(selected);
    }
    try {
      // activeId is set before the start so that a quick return through result finds it; the catch
      // below resets it.
      activeId = id;
      activity.startActivityForResult(intent, REQUEST_CODE);
      return object().put("ok", true).put("opened", true).put("fallback", fallback);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      activeId = "";
      // A named app that fails to start is retried once with an empty packageName, which takes the
      // chooser path. That retry names no package, so it cannot recurse again.
      if (!selected.isEmpty() && !fallback) return launch(object().put("id", id).put("packageName", ""));
      return error("NO_UPI_APP");
    }
  }

  // Opens a validated deep link for the selected bank app.
  JSONObject launchRoute(JSONObject params) throws JSONException {
    final var id = params.optString("id");
    final var bank = params.optString("debitBank");
    final var url = params.optString("url");
    if (!id.equals(orderId) || uri.isEmpty() || expires <= System.currentTimeMillis() / 1000) {
      return error("ORDER_EXPIRED");
    }
    if (!activeId.isEmpty()) return error("ALREADY_OPEN");
    // route checks the URL against the stored amount and URI and rejects banks that appPackage
    // maps to null. For "other", appPackage gives an empty package, which selects the chooser
    // branch below.
    if (!UpiPolicy.route(url, bank, expectedAmount, uri)) return error("INVALID_ROUTE");
    final var selected = UpiPolicy.appPackage(bank);
    try {
      Intent intent;
      if (url.startsWith("intent://")) {
        // parseUri throws on a malformed intent URI, and the catch below turns that into
        // NO_UPI_APP.
        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        // Rebuild an inert VIEW envelope so only the selected package can resolve it.
        intent.setComponent(null);
        intent.setSelector(null);
        intent.replaceExtras((Bundle) null);
        intent.setFlags(0);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(selected);
      } else {
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      }
      if (!selected.isEmpty()) {
        intent.setPackage(selected);
        // If no activity of the named package resolves, nothing is started and activeId stays
        // empty.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return error("NO_UPI_APP");
      } else {
        // For "other", only handlers from this fixed list are offered. The first becomes the
        // chooser target and the rest go in as EXTRA_INITIAL_INTENTS; for example, with three
        // listed apps installed, one is wrapped and two are added as extra entries.
        final var known = new HashSet<>(Arrays.asList(
            "net.one97.paytm", "com.phonepe.app", "com.google.android.apps.nbu.paisa.user",
            "in.org.npci.upiapp", "in.amazon.mShop.android.shopping", "com.dreamplug.androidapp",
            "com.mobikwik_new", "com.csam.icici.bank.imobile", "com.sbi.upi",
            "com.upi.axispay", "com.myairtelapp", "com.freecharge.android",
            "com.samsung.android.spay", "com.bankofbaroda.upi"));
        final var extras = new ArrayList<Intent>();
        for (final var item : handlers(url).keySet()) {
          if (known.contains(item)) {
            extras.add(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(item));
          }
        }
        if (extras.isEmpty()) return error("NO_UPI_APP");
        final var first = extras.remove(0);
        intent = Intent.createChooser(first, "hi".equals(activity.getSharedPreferences("toro_connection",
            Context.MODE_PRIVATE).getString("language", "en"))
            ? "UPI ऐप से भुगतान करें" : "Pay using a UPI app");
        if (!extras.isEmpty()) {
          intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toArray(new Intent[0]));
        }
      }
      activeId = id;
      activity.startActivityForResult(intent, REQUEST_CODE);
      return object().put("ok", true).put("opened", true);
    } catch (Exception ignored) {
      // Any failure clears the in-flight mark so that a later launch is not blocked by
      // ALREADY_OPEN.
      activeId = "";
      return error("NO_UPI_APP");
    }
  }

  /**
   * Acts only for the current order, and it leaves activeId alone, so a hand-off already open
   * still reports its return.
   */
  void clear(String id) {
    if (!id.equals(orderId)) return;
    orderId = "";
    uri = "";
    expires = 0;
  }

  void resume() {
    // activeId is copied and emptied before the event goes out, so each hand-off is reported at
    // most once even when result and resume both run.
    if (activeId.isEmpty()) return;
    final var id = activeId;
    activeId = "";
    try {
      events.accept("toro:upi-return", object().put("id", id));
    } catch (JSONException ignored) {
    }
  }

  boolean result(int requestCode) {
    // Returning true tells the caller that this request code was consumed.
    if (requestCode != REQUEST_CODE) return false;
    resume();
    return true;
  }
}
