package com.eldenia.play;

import static com.eldenia.play.Lobby.SERVER;
import static com.eldenia.play.Lobby.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
  static final String ID = "TD_0123456789abcdef0123456789abcdef";
  static final String NATRAJ = "https://natrajpay.com/payment?token=abc";

  static void open(Lobby lobby, String id, String url) {
    lobby.post("ToroPaymentHost", "{\"action\":\"open\",\"id\":\"" + id + "\",\"url\":\"" + url + "\"}");
  }

  @Test public void checkoutOpensOverTheLobbyAndClosesBackToTheWallet() {
    Lobby lobby = new Lobby();
    open(lobby, ID, "https://evil.example/payment?token=abc");
    assertEquals(1, lobby.ran("toro:payment-error"));
    open(lobby, "TD_1", NATRAJ);
    lobby.web.loadUrl("https://other.example/");
    open(lobby, ID, NATRAJ);
    assertNull(lobby.find(PaymentCheckout.class));
    lobby.web.loadUrl(SERVER);
    open(lobby, ID, NATRAJ);
    PaymentCheckout checkout = lobby.find(PaymentCheckout.class);
    assertFalse(lobby.shows("•••"));
    assertEquals(1, lobby.ran("toro:payment-opened"));
    WebView page = Lobby.find(checkout, WebView.class);
    assertEquals(NATRAJ, shadowOf(page).getLastLoadedUrl());
    shadowOf(page).getWebViewClient().onPageFinished(page, NATRAJ);
    assertTrue(lobby.shows("Secure payment · NatrajPay"));
    lobby.post("ToroPaymentHost", "{\"action\":\"close\",\"id\":\"TD_ffffffffffffffffffffffffffffffff\"}");
    assertNotNull(checkout.getParent());
    lobby.post("ToroPaymentHost", "{\"action\":\"close\",\"id\":\"" + ID + "\"}");
    assertNull(checkout.getParent());
    assertTrue(lobby.shows("•••"));
    assertEquals(1, lobby.ran("toro:payment-return"));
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
    assertFalse(client.shouldOverrideUrlLoading(page, request("https://www.natrajpay.com/step2", true)));
    assertFalse(client.shouldOverrideUrlLoading(page, request("https://frame.example/3ds", false)));
    assertTrue(client.shouldOverrideUrlLoading(page, request("https://evil.example/", true)));
    assertTrue(lobby.shows("This payment link is unavailable"));
    assertTrue(client.shouldOverrideUrlLoading(page, request("upi://pay?pa=shop@upi&am=1", true)));
    Intent chooser = shadowOf(lobby.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("upi://pay?pa=shop@upi&am=1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    assertTrue(client.shouldOverrideUrlLoading(page, request("intent://pay?pa=shop@upi#Intent;scheme=paytmmp;end", true)));
    assertEquals("net.one97.paytm", shadowOf(lobby.activity).getNextStartedActivity().getPackage());
    client.shouldOverrideUrlLoading(page, request("intent://pay?pa=shop@upi#Intent;scheme=upi;package=evil.app;end", true));
    assertEquals("This UPI payment link is not supported.", ShadowToast.getTextOfLatestToast());
    shadowOf(lobby.activity.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(page, request("paytmmp://pay?pa=shop@upi", true));
    assertEquals("Install a UPI app, then continue your payment here.", ShadowToast.getTextOfLatestToast());
    assertTrue(client.shouldOverrideUrlLoading(page, request(SERVER + "/payments/natrajpay/return?id=1", true)));
    assertNull(lobby.find(PaymentCheckout.class));
    assertEquals(1, lobby.ran("toro:payment-return"));
  }
}
