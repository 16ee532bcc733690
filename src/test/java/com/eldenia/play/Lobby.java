/*
 * Test helper: starts MainActivity as Android does, finds its views and plays the lobby page: it
 * records every script that the app evaluates, answers their callbacks, calls the WebView's clients
 * and posts to the app's message bridges.
 */
package com.eldenia.play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import webview.ShadowWebViewCompat;

final class Lobby {
  /**
   * The server carries an explicit non-default port, so origin checks in the tests depend on the
   * port matching as well.
   */
  static final String SERVER = "https://lobby.example:8443";
  /**
   * Host from which the tests expect the bundled offline pages to be served.
   */
  static final String OFFLINE = "https://appassets.androidplatform.net";

  /** Keeps every script that a WebView evaluates, with its callback. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    /**
     * Parallel lists: index i of both belongs to one evaluateJavascript call, and answer sets a
     * callback to null to mark it used without shifting indexes.
     */
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      callbacks.add(callback);
      // Calling the superclass keeps ShadowWebView's own record of the evaluated script.
      super.evaluateJavascript(script, callback);
    }
  }

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final Page page;

  Lobby() { this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

  Lobby(String link) { this(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }

  Lobby(Intent intent) {
    // setup() takes the activity through create, start and resume as Android would before any test
    // step runs.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = find(WebView.class);
    // Casting to Page holds only while Page is the shadow in use for WebView.
    page = Shadow.extract(web);
  }

  <T> T find(Class<T> type) { return find(activity.getWindow().getDecorView(), type); }

  /**
   * Depth-first in child order, checking the view itself first, so the outermost and earliest
   * match wins.
   */
  static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /** The view showing this text or content description, or null. */
  View view(String text) { return view(activity.getWindow().getDecorView(), text); }

  /**
   * Matches an exact content description or exact TextView text; String.valueOf turns a missing
   * description into the text "null".
   */
  static View view(View view, String text) {
    if (text.equals(String.valueOf(view.getContentDescription()))
        || view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = view(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Walks from the found view up to the root: every view on the way must be VISIBLE, the walk ends
   * true at the view whose parent isn't a View, and a text not found gives false.
   */
  boolean shows(String text) {
    for (View view = view(text); view != null; view = (View) view.getParent()) {
      if (view.getVisibility() != View.VISIBLE) return false;
      if (!(view.getParent() instanceof View)) return true;
    }
    return false;
  }

  /**
   * A text not found makes view return null and the click throw, failing the test here.
   */
  void click(String text) { view(text).performClick(); }

  WebViewClient client() { return shadowOf(web).getWebViewClient(); }

  void post(String bridge, String message) {
    ((ShadowWebViewCompat.Bridge) shadowOf(web).getJavascriptInterface(bridge)).postMessage(message);
  }

  /**
   * The key goes into the JSON unescaped, so keys must hold no quotes or backslashes; null sends
   * the leave message.
   */
  void game(String key) { post("ToroGameHost", key == null ? "{\"active\":false}" : "{\"active\":true,\"key\":\"" + key + "\"}"); }

  /** Answers the latest script holding this fragment. */
  void answer(String fragment, String result) {
    // Scans newest first so a repeated poll answers its latest pending call; set returns the old
    // callback while nulling it, so each script is answered once.
    for (int i = page.scripts.size() - 1; i >= 0; i--) {
      if (page.scripts.get(i).contains(fragment) && page.callbacks.get(i) != null) {
        page.callbacks.set(i, null).onReceiveValue(result);
        return;
      }
    }
    throw new AssertionError("no script with " + fragment);
  }

  /**
   * Counts every recorded script containing the fragment, answered or not.
   */
  int ran(String fragment) {
    int count = 0;
    for (String script : page.scripts) if (script.contains(fragment)) count++;
    return count;
  }

  /** The latest reply that a bridge handed back to the page. */
  JSONObject reply() throws Exception {
    // Cuts the last script between "{data:" and its last "})", reads that as a JavaScript string
    // literal and parses the string as JSON; for ({data:"{\"ok\":true}"}) the literal yields
    // {"ok":true}.
    String script = page.scripts.get(page.scripts.size() - 1);
    String data = script.substring(script.indexOf("{data:") + 6, script.lastIndexOf("})"));
    return new JSONObject((String) new JSONTokener(data).nextValue());
  }

  /**
   * Advances the main looper clock and runs each task due by then; idle(0) runs only tasks already
   * due.
   */
  static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
