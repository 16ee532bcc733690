/*
 * Tests of the lobby WebView's start and its clients. They cover the splash cover that waits for
 * the page to report ready within a minimum and maximum time, and which links stay in the WebView,
 * open in the browser or are refused. They also cover offline pages served from the app's assets,
 * the progress bar and scripts injected when the server page finishes, the error cards with their
 * retry, and the app menu. Each test starts a fresh activity through Lobby and drives the
 * WebViewClient and WebChromeClient by hand.
 */
package com.eldenia.play;

import static com.eldenia.play.Lobby.OFFLINE;
import static com.eldenia.play.Lobby.SERVER;
import static com.eldenia.play.Lobby.idle;
import static com.eldenia.play.Lobby.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
  @Test public void startShowsTheLobbyUnderTheCoverUntilThePageIsReady() {
    Lobby lobby = new Lobby();
    // The first start loads the server root and clears the WebView cache.
    assertEquals(SERVER, shadowOf(lobby.web).getLastLoadedUrl());
    assertTrue(shadowOf(lobby.web).wasClearCacheCalled());
    assertNotNull(lobby.find(ProgressBar.class));
    // Outside a game the app menu button shows and the floating game menu is gone.
    assertTrue(lobby.shows("•••"));
    assertEquals(View.GONE, lobby.find(FloatingGameMenu.class).getVisibility());
    MascotSplash cover = lobby.find(MascotSplash.class);
    // Readiness is polled with a script; after each false answer another poll has run within 150
    // ms.
    idle(150);
    lobby.answer("__toroLobbyReady", "false");
    idle(150);
    lobby.answer("__toroLobbyReady", "true");
    // Ready at 300 ms plus 900 ms more is 1200 ms in all, still under the 1.5 s minimum, so the
    // cover stays; 700 ms later, at 1900 ms, it is gone.
    idle(900);
    assertNotNull("shown 1.5 s at least", cover.getParent());
    idle(700);
    assertNull(cover.getParent());
    // A second activity started in the same test doesn't clear the cache again.
    assertFalse("cleared once per version", shadowOf(new Lobby().web).wasClearCacheCalled());
  }

  @Test public void coverLeavesAfterTwelveSecondsWithoutAReadyPage() {
    Lobby lobby = new Lobby();
    MascotSplash cover = lobby.find(MascotSplash.class);
    // 79 polls of 150 ms, all answered false, take 11,850 ms; one more second passes the
    // twelve-second limit, and the cover leaves without a ready page.
    for (int i = 0; i < 79; i++) { idle(150); lobby.answer("__toroLobbyReady", "false"); }
    idle(1000);
    assertNull(cover.getParent());
  }

  @Test public void lobbyLinksStayOpenInTheBrowserOrAreRefused() {
    Lobby lobby = new Lobby();
    WebViewClient client = lobby.client();
    // Main-frame loads on the server or the offline host, and subframe loads to any host, stay in
    // the WebView and start nothing.
    assertFalse(client.shouldOverrideUrlLoading(lobby.web, request(SERVER + "/games", true)));
    assertFalse(client.shouldOverrideUrlLoading(lobby.web, request(OFFLINE + "/index.html", true)));
    assertFalse(client.shouldOverrideUrlLoading(lobby.web, request("https://frame.example/", false)));
    assertNull(shadowOf(lobby.activity).getNextStartedActivity());
    // Another http main-frame link is kept out of the WebView and handed to the browser as a
    // browsable VIEW intent.
    assertTrue(client.shouldOverrideUrlLoading(lobby.web, request("http://news.example/a", true)));
    Intent browser = shadowOf(lobby.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://news.example/a", browser.getDataString());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    // intent: links are refused with a toast and start nothing.
    assertTrue(client.shouldOverrideUrlLoading(lobby.web, request("intent://pay#Intent;end", true)));
    assertEquals("This link type is not supported.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(lobby.activity).getNextStartedActivity());
    // A subresource on a private IP literal gets a 403 response, while a public host gets null so
    // the WebView loads it itself.
    assertEquals(403, client.shouldInterceptRequest(lobby.web, request("http://192.168.1.1/admin", false)).getStatusCode());
    assertNull(client.shouldInterceptRequest(lobby.web, request("https://cdn.example/app.js", false)));
    boolean[] denied = {false};
    // Camera and microphone requests are denied even from the server's own origin; a grant would
    // fail the test.
    shadowOf(lobby.web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public android.net.Uri getOrigin() { return android.net.Uri.parse(SERVER); }
      @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
      @Override public void grant(String[] resources) { fail(); }
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }

  @Test public void offlinePagesComeFromTheAssets() throws Exception {
    Lobby lobby = new Lobby();
    WebViewClient client = lobby.client();
    // The offline root maps to the index page, served as HTML with nosniff and no-store headers,
    // and the page holds the readiness check.
    WebResourceResponse index = client.shouldInterceptRequest(lobby.web, request(OFFLINE + "/", true));
    assertEquals(200, index.getStatusCode());
    assertEquals("text/html", index.getMimeType());
    assertEquals("nosniff", index.getResponseHeaders().get("X-Content-Type-Options"));
    assertEquals("no-store", index.getResponseHeaders().get("Cache-Control"));
    assertTrue(new String(index.getData().readAllBytes(), "UTF-8").contains("__toroLobbyReady"));
    assertEquals(200, client.shouldInterceptRequest(lobby.web, request(OFFLINE + "/static/assets/fonts/Fredoka.ttf", false)).getStatusCode());
    // An unknown file is 404, while an encoded dot-dot segment or an encoded backslash is refused
    // with 403.
    assertEquals(404, client.shouldInterceptRequest(lobby.web, request(OFFLINE + "/missing.js", false)).getStatusCode());
    assertEquals(403, client.shouldInterceptRequest(lobby.web, request(OFFLINE + "/static/%2e%2e/native-game-host.js", false)).getStatusCode());
    assertEquals(403, client.shouldInterceptRequest(lobby.web, request(OFFLINE + "/a%5Cb.html", false)).getStatusCode());
  }

  @Test public void pageLoadShowsProgressThenFlagsTheTrustedPage() {
    Lobby lobby = new Lobby();
    WebViewClient client = lobby.client();
    // Starting from an error card and game mode lets the page start be seen clearing both.
    lobby.client().onReceivedError(lobby.web, request(SERVER, true), null);
    lobby.game("slots");
    client.onPageStarted(lobby.web, SERVER, null);
    assertEquals(View.VISIBLE, lobby.find(ProgressBar.class).getVisibility());
    assertNull(lobby.view("Reconnecting to Toro"));
    assertTrue("game mode ends", lobby.shows("•••"));
    // Finishing the server page injects the host flag, the payments version, the game host script
    // and its CSS once each.
    client.onPageFinished(lobby.web, SERVER);
    assertEquals(View.GONE, lobby.find(ProgressBar.class).getVisibility());
    assertEquals(1, lobby.ran("dataset.androidHost='true'"));
    assertEquals(1, lobby.ran("dataset.nativePaymentsVersion='8'"));
    assertEquals(1, lobby.ran("window.__ToroNativeGameHost"));
    assertEquals("the CSS is in the script", 1, lobby.ran("toro-game-sound"));
    // A finished foreign page gets none of them, so the count stays at one.
    lobby.web.loadUrl("https://other.example/");
    client.onPageFinished(lobby.web, "https://other.example/");
    assertEquals(1, lobby.ran("dataset.androidHost='true'"));
  }

  @Test public void connectionErrorsShowACardWhoseTryAgainReloadsTheLobby() {
    Lobby lobby = new Lobby();
    WebViewClient client = lobby.client();
    // A subframe error and a 299 status are both ignored, and no card appears.
    client.onReceivedError(lobby.web, request(SERVER + "/frame", false), null);
    client.onReceivedHttpError(lobby.web, request(SERVER, true), response(299));
    assertNull(lobby.view("Try again"));
    client.onReceivedError(lobby.web, request(SERVER, true), null);
    assertTrue(lobby.shows("Reconnecting to Toro"));
    // A main-frame 400 replaces the reconnect card with the other card, so only one card shows at
    // a time.
    client.onReceivedHttpError(lobby.web, request(SERVER, true), response(400));
    assertTrue(lobby.shows("Toro will be right back"));
    assertNull("one card at a time", lobby.view("Reconnecting to Toro"));
    boolean[] cancelled = {false};
    // SSL errors are cancelled, never proceeded, and show the secure-connection card.
    client.onReceivedSslError(lobby.web, new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
      @Override public void proceed() { fail(); }
    }, null);
    assertTrue(cancelled[0]);
    assertTrue(lobby.shows("Secure connection required"));
    // Try again loads the server root whatever page is current and removes the card.
    lobby.web.loadUrl("about:blank");
    lobby.click("Try again");
    assertEquals(SERVER, shadowOf(lobby.web).getLastLoadedUrl());
    assertNull(lobby.view("Try again"));
  }

  @Test public void appMenuReloadsOrShowsTheVersion() {
    Lobby lobby = new Lobby();
    lobby.click("•••");
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    assertArrayEquals(new CharSequence[]{"Reload lobby", "App information"}, shadowOf(menu).getItems());
    lobby.web.loadUrl("about:blank");
    // Reload loads the server root even from another page; the second item opens a dialog with the
    // version.
    shadowOf(menu).clickOnItem(0);
    assertEquals(SERVER, shadowOf(lobby.web).getLastLoadedUrl());
    lobby.click("•••");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version 0.4.7-referral"));
  }

  /**
   * A response with the given status, an empty header map and no body.
   */
  private static WebResourceResponse response(int status) {
    return new WebResourceResponse("text/html", "UTF-8", status, "Status", Collections.emptyMap(), null);
  }
}
