/*
 * Stand-in for the Android System WebView, which Robolectric doesn't have: a Robolectric shadow of
 * androidx.webkit's WebViewFeature that reports the three features ShadowWebViewCompat gives.
 */
package webview;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  protected static boolean isFeatureSupported(String feature) {
    return feature.equals(WebViewFeature.WEB_MESSAGE_LISTENER) || feature.equals(WebViewFeature.DOCUMENT_START_SCRIPT)
        || feature.equals(WebViewFeature.MUTE_AUDIO);
  }
}
