package com.eldenia.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
  private static final int INK = Color.rgb(243, 38, 67);
  private static final int LIME = Color.rgb(255, 212, 109);
  private static final String OFFLINE_URL = "https://appassets.androidplatform.net/index.html?offline=1";

  private FrameLayout root;
  private WebView web;
  private ProgressBar progress;
  private LinearLayout errorCard;
  private MascotSplash startup;
  private long startupAt;
  private Button appMenu;
  private View fullscreen;
  private WebChromeClient.CustomViewCallback fullscreenCallback;
  private GameSession gameSession;
  private FloatingGameMenu gameMenu;
  private String gameHostScript;
  private boolean audioAvailable;
  private boolean messageBridge;
  private boolean pageFailed;
  private boolean paused;
  private String lastGamePayload = "";
  private SharedPreferences prefs;
  private String serverUrl = "";
  private PaymentCheckout paymentCheckout;
  private ReceiptFileChooser receiptChooser;
  private UpiCheckout upiCheckout;
  private String paymentId = "";
  private final Handler hostHandler = new Handler(Looper.getMainLooper());
  private final Runnable watchStartup = new Runnable() {
    @Override public void run() {
      if (startup == null || web == null) return;
      if (SystemClock.uptimeMillis() - startupAt > 12_000L) {
        finishStartup(false); return;
      }
      web.evaluateJavascript("window.__toroLobbyReady===true", result -> {
        if ("true".equals(result)) finishStartup(false);
        else if (startup != null) hostHandler.postDelayed(this, 150L);
      });
    }
  };
  private final Runnable hostPoll = new Runnable() {
    @Override public void run() {
      if (web == null) return;
      if (trustedPage() && !paused) {
        web.evaluateJavascript("window.__ToroNativeGameHost ? JSON.stringify(window.__ToroNativeGameHost.state()) : null", result -> {
          try {
            if (result != null && !result.equals("null")) {
              acceptGameState(new JSONTokener(result).nextValue().toString());
            }
          } catch (JSONException|RuntimeException ignored) {}
        });
      }
      hostHandler.postDelayed(this, 350L);
    }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = getSharedPreferences("toro_connection", MODE_PRIVATE);
    serverUrl = "https://lobby.example:8443";
    captureReferral(getIntent());
    receiptChooser = new ReceiptFileChooser(this, serverUrl);
    upiCheckout = new UpiCheckout(this, this::upiEvent);
    prefs.edit().putString("server", serverUrl).putBoolean("configured", true).apply();
    gameSession = new GameSession(new GameSession.Preferences() {
      @Override public boolean muted(String gameKey) {
        return prefs.getBoolean(soundPreference(gameKey), false);
      }
      @Override public void save(String gameKey, boolean muted) {
        prefs.edit().putBoolean(soundPreference(gameKey), muted).apply();
      }
    });
    root = new FrameLayout(this);
    root.setBackgroundColor(INK);
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      boolean immersive = gameSession.active() || fullscreen != null;
      view.setPadding(
        immersive ? 0 : insets.getSystemWindowInsetLeft(), immersive ? 0 : insets.getSystemWindowInsetTop(),
        immersive ? 0 : insets.getSystemWindowInsetRight(), immersive ? 0 : insets.getSystemWindowInsetBottom());
      int left = Build.VERSION.SDK_INT>=28 && insets.getDisplayCutout()!=null ? insets.getDisplayCutout().getSafeInsetLeft() : 0;
      int top = Build.VERSION.SDK_INT>=28 && insets.getDisplayCutout()!=null ? insets.getDisplayCutout().getSafeInsetTop() : 0;
      int right = Build.VERSION.SDK_INT>=28 && insets.getDisplayCutout()!=null ? insets.getDisplayCutout().getSafeInsetRight() : 0;
      if (gameMenu != null) gameMenu.safeInsets(left, top, right);
      return insets.consumeSystemWindowInsets();
    });
    setContentView(root);
    configureWebView();
    startupAt = SystemClock.uptimeMillis();
    startup = new MascotSplash(this);
    root.addView(startup, new FrameLayout.LayoutParams(-1, -1));
    hostHandler.postDelayed(watchStartup, 150L);
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    }
    // Clear the WebView cache once per app version so stale lobby assets are not reused.
    String bundled = BuildConfig.VERSION_NAME;
    if (!bundled.equals(prefs.getString("loaded_version", ""))) {
      web.clearCache(true);
      prefs.edit().putString("loaded_version", bundled).apply();
    }
    // Restore the saved page only when it belongs to the same server; otherwise open the lobby.
    if (saved == null || !serverUrl.equals(saved.getString("toro_server")) ||
        web.restoreState(saved) == null) loadLobby();
  }

  private void configureWebView() {
    web = new WebView(this);
    web.setBackgroundColor(INK);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setUserAgentString(settings.getUserAgentString()+" EldeNiaAndroid/"+BuildConfig.VERSION_NAME);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
    WebView.setWebContentsDebuggingEnabled(false);
    root.addView(web, new FrameLayout.LayoutParams(-1, -1));

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setProgressTintList(ColorStateList.valueOf(LIME));
    FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(-1, dp(3), Gravity.TOP);
    root.addView(progress, progressLp);

    appMenu = new Button(this);
    appMenu.setText("•••");
    appMenu.setTextColor(LIME);
    appMenu.setTextSize(15);
    appMenu.setContentDescription("App menu and reload");
    appMenu.setMinWidth(0); appMenu.setMinHeight(0); appMenu.setPadding(0,0,0,0);
    appMenu.setBackground(round(Color.rgb(218, 37, 65), 30)); appMenu.setElevation(dp(6));
    appMenu.setAlpha(.93f);
    FrameLayout.LayoutParams appMenuLp = new FrameLayout.LayoutParams(dp(38), dp(30), Gravity.BOTTOM | Gravity.END);
    appMenuLp.setMargins(0,0,dp(10),dp(85));
    root.addView(appMenu, appMenuLp);
    appMenu.setOnClickListener(v -> new AlertDialog.Builder(this)
      .setTitle("Toro Win")
      .setItems(new String[]{nativeText("Reload lobby"), nativeText("App information")}, (d,i) -> {
        if (i==0) loadLobby();
        if (i==1) new AlertDialog.Builder(this).setTitle("Toro Win")
          .setMessage("Version " + BuildConfig.VERSION_NAME +
              "\n\nYour Toro account, games and lobby connect automatically.")
          .setPositiveButton(nativeText("Done"), null).show();
      }).show());

    gameMenu = new FloatingGameMenu(this,
      () -> returnToLobby(),
      () -> toggleGameSound(),
      () -> toast("Update Android System WebView to use the game sound switch."));
    root.addView(gameMenu, new FrameLayout.LayoutParams(-1, -1));
    installGameHost();
    installPaymentHost();
    installReferralHost();

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String target = request.getUrl().toString();
        if (!UrlPolicy.isAllowedRequest(target, serverUrl, false)) {
          toast("This link type is not supported.");
          return true;
        }
        if (!request.isForMainFrame()) return false;
        if (UrlPolicy.sameOrigin(target, OFFLINE_URL) ||
            UrlPolicy.sameOrigin(target, serverUrl)) {
          return false;
        }
        openExternal(request.getUrl());
        return true;
      }

      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest request) {
        Uri requested = request.getUrl();
        if (!UrlPolicy.isAllowedRequest(requested.toString(), serverUrl, false))
          return blockedResponse();
        if (!UrlPolicy.sameOrigin(requested.toString(), OFFLINE_URL)) return null;
        String path = requested.getPath();
        if (path == null || path.equals("/")) path = "/index.html";
        if (path.contains("..") || path.contains("\\") || path.indexOf('\u0000') >= 0)
          return blockedResponse();
        if (path.startsWith("/static/")) path = path.substring("/static".length());
        String asset = path.substring(1);
        try {
          String type = URLConnection.guessContentTypeFromName(asset);
          if (asset.endsWith(".js")) type = "application/javascript";
          if (asset.endsWith(".json")) type = "application/json";
          if (asset.endsWith(".svg")) type = "image/svg+xml";
          if (type == null) type = "application/octet-stream";
          Map<String,String> headers = new HashMap<>();
          headers.put("X-Content-Type-Options", "nosniff");
          headers.put("Cache-Control", "no-store");
          return new WebResourceResponse(type, "UTF-8", 200, "OK", headers,
            getAssets().open("www/" + asset));
        } catch (IOException ignored) {
          return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        lastGamePayload = "";
        setGameState(false, "");
        pageFailed = false; hideError(); progress.setVisibility(View.VISIBLE);
      }

      @Override public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        CookieManager.getInstance().flush();
        if (trustedPage()) {
          web.evaluateJavascript("document.documentElement.dataset.androidHost='true';", null);
          if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            web.evaluateJavascript("document.documentElement.dataset.nativePaymentsVersion='8';", null);
          }
          web.evaluateJavascript(gameHostScript, null);
          deliverReferral();
        }
      }

      @Override public void onReceivedError(
          WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame())
          showError("Reconnecting to Toro", "Check your internet connection, then tap Try again.");
      }

      @Override public void onReceivedHttpError(
          WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame() && response.getStatusCode() >= 400)
          showError("Toro will be right back", "Please try again in a moment.");
      }

      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
        runOnUiThread(() -> showError("Secure connection required",
          "The server certificate could not be verified. Install a valid HTTPS certificate, then retry."));
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        return receiptChooser.open(view, callback, params);
      }

      @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
      @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }

      @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        if (fullscreen != null) { callback.onCustomViewHidden(); return; }
        FrameLayout container = new FrameLayout(MainActivity.this);
        container.setBackgroundColor(Color.BLACK);
        fullscreen = container;
        fullscreenCallback = callback;
        container.addView(view, new FrameLayout.LayoutParams(-1, -1));
        root.addView(fullscreen, new FrameLayout.LayoutParams(-1, -1));
        if (!gameSession.active()) gameSession.enter("fullscreen-game");
        appMenu.setVisibility(View.GONE); progress.setVisibility(View.GONE);
        gameMenu.show(gameSession.muted(), audioAvailable); immersive(true);
      }

      @Override public void onHideCustomView() { closeFullscreen(); }
    });
  }

  private void loadLobby() {
    closePayment(false); hideError(); String referral=prefs.getString("pending_referral",""); if(referral.matches("TORO[A-F0-9]{12}")) web.loadUrl(serverUrl+"/?ref="+Uri.encode(referral)); else web.loadUrl(serverUrl);
  }

  private void captureReferral(Intent intent){String code=intent!=null&&intent.getData()!=null?ReferralPolicy.code(intent.getData().toString()):null;if(code!=null&&!code.isEmpty())prefs.edit().putString("pending_referral",code).apply();}

  @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);captureReferral(intent);if(web==null)return;if(trustedPage())deliverReferral();else if(!gameSession.active()&&paymentCheckout==null)loadLobby();}

  private void deliverReferral(){if(!trustedPage()||gameSession.active()||paymentCheckout!=null)return;String code=prefs.getString("pending_referral","");if(code.matches("TORO[A-F0-9]{12}"))web.evaluateJavascript("window.dispatchEvent(new CustomEvent('toro:referral-invite',{detail:{code:"+JSONObject.quote(code)+"}}));",null);}

  private void installReferralHost(){if(!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))return;Set<String>origins=new HashSet<>();Uri su=Uri.parse(serverUrl);origins.add(su.getScheme()+"://"+su.getEncodedAuthority());WebViewCompat.addWebMessageListener(web,"ToroReferralHost",origins,(view,message,sourceOrigin,isMainFrame,reply)->{if(!isMainFrame||!trustedPage()||!UrlPolicy.sameOrigin(sourceOrigin.toString(),serverUrl))return;String data=message.getData();if(data==null||data.length()>256)return;try{JSONObject value=new JSONObject(data);String code=value.optString("code");if(value.optString("action").equals("clear")&&code.matches("TORO[A-F0-9]{12}")&&code.equals(prefs.getString("pending_referral","")))prefs.edit().remove("pending_referral").apply();}catch(JSONException|RuntimeException ignored){}});}

  private void showError(String title, String detail) {
    finishStartup(true); pageFailed = true; hideError(); progress.setVisibility(View.GONE);
    errorCard = new LinearLayout(this); errorCard.setOrientation(LinearLayout.VERTICAL);
    errorCard.setGravity(Gravity.CENTER); errorCard.setPadding(dp(28), dp(32), dp(28), dp(32));
    errorCard.setBackgroundColor(INK);
    TextView headline = new TextView(this); headline.setText(nativeText(title)); headline.setTextColor(LIME);
    headline.setTextSize(23); headline.setTypeface(null, Typeface.BOLD);
    headline.setGravity(Gravity.CENTER); errorCard.addView(headline);
    TextView body = new TextView(this); body.setText(nativeText(detail)); body.setTextColor(0xffcccccc);
    body.setTextSize(15); body.setGravity(Gravity.CENTER); body.setPadding(0, dp(16), 0, dp(24));
    errorCard.addView(body);
    addErrorAction("Try again", this::loadLobby);
    root.addView(errorCard, new FrameLayout.LayoutParams(-1, -1)); appMenu.bringToFront();
  }

  private void addErrorAction(String label, Runnable action) {
    Button button = new Button(this); button.setText(nativeText(label)); button.setOnClickListener(v -> action.run());
    errorCard.addView(button, new LinearLayout.LayoutParams(-1, dp(52)));
  }

  private void hideError() {
    if (errorCard == null) return; root.removeView(errorCard); errorCard = null;
  }

  private void finishStartup(boolean immediately) {
    hostHandler.removeCallbacks(watchStartup); if (startup == null) return;
    final MascotSplash view = startup;
    if (immediately) { view.stop(); root.removeView(view); startup=null; return; }
    long visible = Math.max(0, 1500 - (SystemClock.uptimeMillis()-startupAt));
    hostHandler.postDelayed(() -> {
      if (startup != view) return; view.stop(); view.animate().alpha(0f).setDuration(220)
        .withEndAction(() -> { root.removeView(view); if(startup==view) startup=null; }).start();
    }, visible);
  }

  private WebResourceResponse blockedResponse() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(),
      new ByteArrayInputStream(new byte[0]));
  }

  private void openExternal(Uri uri) {
    String scheme = uri.getScheme();
    if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
      toast("Unsupported link."); return;
    }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException e) { toast("No browser is available for this link."); }
  }

  private void closeFullscreen() {
    if (fullscreen == null) return; root.removeView(fullscreen); fullscreen=null;
    WebChromeClient.CustomViewCallback callback=fullscreenCallback; fullscreenCallback=null;
    if (callback != null) callback.onCustomViewHidden();
    if ("fullscreen-game".equals(gameSession.key())) gameSession.leave();
    immersive(gameSession.active()); if (gameSession.active()) gameMenu.show(gameSession.muted(), audioAvailable);
    else { gameMenu.hide(); appMenu.setVisibility(View.VISIBLE); }
  }

  private void installGameHost() {
    try {
      String css = new String(readAsset("native-game-host.css"), StandardCharsets.UTF_8);
      String js = new String(readAsset("native-game-host.js"), StandardCharsets.UTF_8);
      gameHostScript = js.replace("\"__TORO_GAME_CSS__\"", JSONObject.quote(css));
    } catch (IOException e) { throw new IllegalStateException("Missing native game controls", e); }
    audioAvailable = WebViewFeature.isFeatureSupported(WebViewFeature.MUTE_AUDIO);
    Set<String> origins = new HashSet<>();
    for (String value : new String[]{serverUrl, OFFLINE_URL}) {
      Uri u = Uri.parse(value); origins.add(u.getScheme() + "://" + u.getEncodedAuthority());
    }
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.addWebMessageListener(web, "ToroGameHost", origins,
          (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
            if (!isMainFrame || (!UrlPolicy.sameOrigin(sourceOrigin.toString(), serverUrl)
                && !UrlPolicy.sameOrigin(sourceOrigin.toString(), OFFLINE_URL))) return;
            try { acceptGameState(message.getData()); } catch (RuntimeException ignored) {}
          });
      messageBridge = true;
    }
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      WebViewCompat.addDocumentStartJavaScript(web, gameHostScript, origins);
    }
    // Without a message listener, poll the page for the game state instead.
    if (!messageBridge) hostHandler.post(hostPoll);
  }

  private byte[] readAsset(String name) throws IOException {
    try (InputStream input=getAssets().open(name); ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] data=new byte[8192];int n;while((n=input.read(data))!=-1)output.write(data,0,n);return output.toByteArray();}
  }

  private boolean trustedPage() {
    String current=web==null?null:web.getUrl();
    return current!=null&&(UrlPolicy.sameOrigin(current,serverUrl)||UrlPolicy.sameOrigin(current,OFFLINE_URL));
  }
  private void installPaymentHost(){if(!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))return;Set<String>origins=new HashSet<>();Uri su=Uri.parse(serverUrl);origins.add(su.getScheme()+"://"+su.getEncodedAuthority());if(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))WebViewCompat.addDocumentStartJavaScript(web,"document.addEventListener('DOMContentLoaded',()=>{document.documentElement.dataset.androidHost='true';document.documentElement.dataset.nativePaymentsVersion='8';});",origins);WebViewCompat.addWebMessageListener(web,"ToroUpiHost",origins,(view,message,sourceOrigin,isMainFrame,reply)->{if(!isMainFrame||!trustedPage()||!UrlPolicy.sameOrigin(sourceOrigin.toString(),serverUrl)||gameSession.active()||paymentCheckout!=null)return;String data=message.getData();if(data==null||data.length()>8192)return;try{JSONObject request=new JSONObject(data);String key=request.optString("requestKey"),action=request.optString("action");if(!key.matches("[A-Za-z0-9_-]{16,100}"))return;JSONObject response;if(action.equals("prepare"))response=upiCheckout.prepare(request);else if(action.equals("launch")||action.equals("launchRoute")){response=action.equals("launchRoute")?upiCheckout.launchRoute(request):upiCheckout.launch(request);if(response.optBoolean("opened"))web.evaluateJavascript("window.toroSetPaymentActive && window.toroSetPaymentActive(true)",null);}else if(action.equals("clear")){upiCheckout.clear(request.optString("id"));response=new JSONObject().put("ok",true);}else return;response.put("requestKey",key);reply.postMessage(response.toString());}catch(JSONException|RuntimeException ignored){}});WebViewCompat.addWebMessageListener(web,"ToroAppHost",origins,(view,message,sourceOrigin,isMainFrame,reply)->{if(!isMainFrame||!trustedPage()||!UrlPolicy.sameOrigin(sourceOrigin.toString(),serverUrl))return;try{JSONObject request=new JSONObject(message.getData());String language=request.optString("language");if(request.optString("action").equals("language")&&(language.equals("en")||language.equals("hi"))){prefs.edit().putString("language",language).apply();if(gameMenu!=null)gameMenu.language(language);}}catch(JSONException|RuntimeException ignored){}});WebViewCompat.addWebMessageListener(web,"ToroPaymentHost",origins,(view,message,sourceOrigin,isMainFrame,reply)->{if(!isMainFrame||!UrlPolicy.sameOrigin(sourceOrigin.toString(),serverUrl)||!trustedPage())return;String data=message.getData();if(data==null||data.length()>4096)return;try{JSONObject request=new JSONObject(data);String id=request.optString("id",""),action=request.optString("action","");if(!id.matches("TD_[a-f0-9]{32}"))return;if(action.equals("close")){if(id.equals(paymentId))closePayment(true);return;}String url=request.optString("url","");if(!action.equals("open"))return;if(!PaymentPolicy.checkout(url,serverUrl)){paymentEvent("toro:payment-error",id);return;}closePayment(false);paymentId=id;paymentCheckout=new PaymentCheckout(this,url,serverUrl,()->closePayment(true),receiptChooser);root.addView(paymentCheckout,new FrameLayout.LayoutParams(-1,-1));appMenu.setVisibility(View.GONE);paymentEvent("toro:payment-opened",id);web.evaluateJavascript("window.toroSetPaymentActive && window.toroSetPaymentActive(true)",null);}catch(JSONException|RuntimeException ignored){paymentEvent("toro:payment-error",paymentId);toast("Checkout could not open. Return to your wallet and continue the same payment.");}});}
  private void upiEvent(String event,JSONObject detail){if(trustedPage())web.evaluateJavascript("window.toroSetPaymentActive && window.toroSetPaymentActive(false);window.dispatchEvent(new CustomEvent("+JSONObject.quote(event)+",{detail:"+detail.toString()+"}))",null);}
  private void paymentEvent(String event,String id){if(trustedPage())web.evaluateJavascript("window.dispatchEvent(new CustomEvent("+JSONObject.quote(event)+",{detail:{id:"+JSONObject.quote(id)+"}}))",null);}
  private void closePayment(boolean notify){if(paymentCheckout==null)return;String id=paymentId;paymentId="";root.removeView(paymentCheckout);paymentCheckout.dispose();paymentCheckout=null;if(appMenu!=null)appMenu.setVisibility(gameSession.active()?View.GONE:View.VISIBLE);if(web!=null&&trustedPage())web.evaluateJavascript("window.toroSetPaymentActive && window.toroSetPaymentActive(false)",null);if(notify)paymentEvent("toro:payment-return",id);}

  private void acceptGameState(String payload) {
    if (payload == null || payload.length()>2048 || payload.equals(lastGamePayload)) return;
    try { JSONObject state=new JSONObject(payload); boolean active=state.getBoolean("active"); String key=state.optString("key",""); if (active&&(key.isEmpty()||key.length()>512)) return; lastGamePayload=payload; setGameState(active, key); }
    catch (JSONException ignored) {}
  }

  private void setGameState(boolean active, String key) {
    boolean wasActive=gameSession.active();
    if (active) gameSession.enter(key); else gameSession.leave();
    if (!active && fullscreen != null) closeFullscreen();
    if (gameMenu != null) { if (active) gameMenu.show(gameSession.muted(), audioAvailable); else gameMenu.hide(); }
    if (appMenu != null) appMenu.setVisibility(active ? View.GONE : View.VISIBLE);
    if (active && progress != null) progress.setVisibility(View.GONE);
    if (wasActive != active) immersive(active);
    if (wasActive && !active) hostHandler.post(() -> deliverReferral());
    applyGameAudio();
  }

  private static String soundPreference(String gameKey) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(gameKey.getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder("game_muted_");
      for (byte b : digest) name.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      return name.toString();
    } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
  }

  private boolean applyGameAudio() {
    if (!audioAvailable || web == null) return false;
    try {
      WebViewCompat.setAudioMuted(web, paused || (gameSession.active() && gameSession.muted()));
      return true;
    } catch (RuntimeException e) {
      audioAvailable=false;
      if (gameSession.active() && gameMenu != null) gameMenu.show(gameSession.muted(), false);
      return false;
    }
  }

  private void toggleGameSound() {
    if (!audioAvailable || !gameSession.active()) return;
    gameSession.toggleSound();
    if (!applyGameAudio()) {
      gameSession.toggleSound();
      toast("Update Android System WebView to use the game sound switch.");
    }
    gameMenu.show(gameSession.muted(), audioAvailable);
  }

  private void returnToLobby() {
    gameMenu.dismiss(); closeFullscreen();
    if (!trustedPage()) { setGameState(false, ""); loadLobby(); return; }
    web.evaluateJavascript("window.__ToroNativeGameHost && window.__ToroNativeGameHost.back()", result -> {
      if ("true".equals(result)) setGameState(false, "");
    });
  }

  private void immersive(boolean enabled) {
    if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().getDecorView().setSystemUiVisibility(enabled
      ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      : View.SYSTEM_UI_FLAG_VISIBLE);
    if (Build.VERSION.SDK_INT>=28) {
      WindowManager.LayoutParams windowLayout=getWindow().getAttributes();
      windowLayout.layoutInDisplayCutoutMode=enabled?WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES:WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
      getWindow().setAttributes(windowLayout);
    }
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        if (enabled) {
          controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          controller.hide(WindowInsets.Type.systemBars());
        } else controller.show(WindowInsets.Type.systemBars());
      }
    }
    setRequestedOrientation(enabled
      ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    root.requestApplyInsets();
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused && gameSession != null && gameSession.active()) immersive(true);
  }

  @Override @SuppressWarnings("deprecation") public void onBackPressed() { handleBack(); }

  private void handleBack() {
    if (paymentCheckout != null) { closePayment(true); return; }
    if (gameMenu.isExpanded()) { gameMenu.dismiss(); return; }
    if (gameSession.active()) { returnToLobby(); return; }
    if (fullscreen != null) { closeFullscreen(); return; }
    web.evaluateJavascript("(function(){try{return typeof window.toroHandleBack==='function' && window.toroHandleBack()===true;}catch(e){return false;}})()", result -> {
      if ("true".equals(result)) return;
      if (web.canGoBack() && !pageFailed) web.goBack();
      else new AlertDialog.Builder(this)
        .setTitle(nativeText("Leave Toro Win?"))
        .setMessage(nativeText("You can return to the lobby any time."))
        .setPositiveButton(nativeText("Leave"), (dialog, button) -> finish())
        .setNegativeButton(nativeText("Stay"), null).show();
    });
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState); outState.putString("toro_server", serverUrl); web.saveState(outState);
  }

  @Override protected void onPause() {
    paused = true;
    applyGameAudio();
    if (paymentCheckout != null) paymentCheckout.pause();
    if (web != null) {
      web.evaluateJavascript("window.toroSetAppActive && window.toroSetAppActive(false)", null);
      web.onPause();
    }
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume(); paused = false; hostHandler.postDelayed(()->deliverReferral(),300); applyGameAudio(); if(upiCheckout!=null)upiCheckout.resume(); if (web != null) {
      web.onResume();
      web.evaluateJavascript("window.toroSetAppActive && window.toroSetAppActive(true);window.dispatchEvent(new Event('toro:app-resume'))",null);
    }
    if (paymentCheckout != null) { paymentCheckout.resume(); paymentEvent("toro:payment-resume", paymentId); }
  }

  @Override protected void onDestroy() {
    if(receiptChooser!=null)receiptChooser.cancel();
    finishStartup(true); hostHandler.removeCallbacksAndMessages(null);
    closePayment(false);
    closeFullscreen(); if (gameMenu != null) gameMenu.hide();
    if (web != null) { root.removeView(web); web.stopLoading(); web.setWebChromeClient(null); web.setWebViewClient(null); web.destroy(); }
    super.onDestroy();
  }

  private void toast(String text) {
    Toast.makeText(this, nativeText(text), Toast.LENGTH_LONG).show();
  }

  @Override protected void onActivityResult(int request,int result,Intent data){if(upiCheckout!=null&&upiCheckout.result(request))return;if(receiptChooser!=null&&receiptChooser.result(request,result,data))return;super.onActivityResult(request,result,data);}

  private String nativeText(String english) {
    if (!"hi".equals(prefs.getString("language", "en"))) return english;
    switch (english) {
      case "Reload lobby": return "लॉबी फिर लोड करें";
      case "App information": return "ऐप की जानकारी";
      case "Done": return "ठीक है";
      case "Try again": return "फिर कोशिश करें";
      case "Leave Toro Win?": return "टोरो विन से बाहर जाएँ?";
      case "You can return to the lobby any time.": return "आप कभी भी लॉबी में वापस आ सकते हैं।";
      case "Leave": return "बाहर जाएँ";
      case "Stay": return "यहीं रहें";
      case "Reconnecting to Toro": return "टोरो से फिर जुड़ रहे हैं";
      case "Check your internet connection, then tap Try again.":
        return "अपना इंटरनेट जाँचें और फिर कोशिश करें।";
      case "Toro will be right back": return "टोरो जल्द वापस आएगा";
      case "Please try again in a moment.": return "थोड़ी देर में फिर कोशिश करें।";
      case "Secure connection required": return "सुरक्षित कनेक्शन आवश्यक है";
      case "This link type is not supported.": return "यह लिंक समर्थित नहीं है।";
      default: return english;
    }
  }

  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private GradientDrawable round(int color, int radius) {
    GradientDrawable shape = new GradientDrawable(); shape.setColor(color);
    shape.setCornerRadius(dp(radius)); return shape;
  }
}
