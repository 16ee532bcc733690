/*
 * Stand-in for the Android System WebView, which Robolectric doesn't have: a Robolectric shadow of
 * androidx.webkit's WebViewCompat. A message listener becomes a JavaScript interface of its name on
 * the WebView (ShadowWebView.getJavascriptInterface finds it); its postMessage takes the page's origin
 * from the WebView's current URL, drops what the allowed origin rules don't match and hands the rest
 * to the listener, whose replies go back to the page through evaluateJavascript. Document-start
 * scripts are kept per WebView, and the audio-muted flag is kept per WebView.
 */
package webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  private static final Map<WebView, Boolean> muted = new WeakHashMap<>();
  private static final Map<WebView, List<String>> documentStartScripts = new WeakHashMap<>();

  @Implementation
  protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
      WebViewCompat.WebMessageListener listener) {
    view.addJavascriptInterface(new Bridge(view, name, origins, listener), name);
  }

  @Implementation
  protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
    List<String> scripts = documentStartScripts.computeIfAbsent(view, ignored -> new ArrayList<>());
    scripts.add(script);
    return () -> scripts.remove(script);
  }

  @Implementation
  protected static void setAudioMuted(WebView view, boolean value) { muted.put(view, value); }

  @Implementation
  protected static boolean isAudioMuted(WebView view) { return muted.getOrDefault(view, false); }

  /** The object that the page sees under the listener's name. */
  public static final class Bridge {
    private final WebView view;
    private final String name;
    private final Set<String> origins;
    private final WebViewCompat.WebMessageListener listener;

    Bridge(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
      this.view = view;
      this.name = name;
      this.origins = origins;
      this.listener = listener;
    }

    @JavascriptInterface
    public void postMessage(String data) {
      String url = view.getUrl();
      if (url == null) return;
      Uri page = Uri.parse(url);
      String origin = page.getScheme() + "://" + page.getEncodedAuthority();
      if (!origins.contains("*") && !origins.contains(origin)) return;
      listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), true, new JavaScriptReplyProxy() {
        @Override public void postMessage(String message) { reply(JSONObject.quote(message)); }
        @Override public void postMessage(byte[] message) { reply("new Uint8Array(" + Arrays.toString(message) + ").buffer"); }
      });
    }

    private void reply(String data) {
      view.evaluateJavascript("window." + name + ".onmessage && window." + name + ".onmessage({data:" + data + "})", null);
    }
  }
}
