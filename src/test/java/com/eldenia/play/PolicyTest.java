/*
 * JUnit tests that pin down the app's policy rules by asserting the expected results: how
 * GameSession stores a mute choice per game through its Preferences, how UrlPolicy compares
 * origins and filters requests, and how PaymentPolicy, UpiPolicy, ReferralPolicy and ReceiptPolicy
 * accept or refuse links, amounts and uploads.
 */
package com.eldenia.play;

import static org.junit.Assert.*;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PolicyTest {
  /**
   * Taken from Lobby so the tests follow its value; the assertions below expect its origin to be
   * https on port 8443.
   */
  static final String SERVER = Lobby.SERVER;

  @Test public void gameSessionKeepsTheSoundChoicePerGame() {
    Map<String, Boolean> saved = new HashMap<>();
    GameSession session = new GameSession(new GameSession.Preferences() {
      @Override public boolean muted(String key) { return saved.getOrDefault(key, false); }
      @Override public void save(String key, boolean muted) { saved.put(key, muted); }
    });
    // With no game entered, toggling saves nothing.
    session.toggleSound();
    assertTrue(saved.isEmpty());
    session.enter("slots");
    session.toggleSound();
    assertTrue(session.active() && session.muted() && saved.get("slots"));
    session.enter("poker");
    // Each game key has its own saved choice, and an unseen key reads as unmuted.
    assertFalse(session.muted());
    session.leave();
    // Leaving clears both the active game and the mute state.
    assertFalse(session.active() || session.muted());
    session.enter("slots");
    // Re-entering a game reads its saved choice back.
    assertTrue(session.muted());
  }

  @Test public void urlPolicyComparesOriginsAndRefusesOtherLinkTypesAndLocalHosts() {
    // Scheme and host match regardless of case, and path and query are ignored.
    assertTrue(UrlPolicy.sameOrigin("HTTPS://Lobby.Example:8443/a?b", SERVER));
    // A default port (443 for https, 80 for http) equals no port.
    assertTrue(UrlPolicy.sameOrigin("https://x.example:443/", "https://x.example"));
    assertTrue(UrlPolicy.sameOrigin("http://x.example/", "http://x.example:80"));
    assertFalse(UrlPolicy.sameOrigin("https://lobby.example/", SERVER));
    assertFalse(UrlPolicy.sameOrigin("http://lobby.example:8443/", SERVER));
    // Characters such as | { } in the query don't make the URL unparseable.
    assertTrue(UrlPolicy.sameOrigin(SERVER + "/?fonts=a|b{c}", SERVER));
    assertFalse(UrlPolicy.sameOrigin("not a url", SERVER));
    // A URI with no host never matches, even against itself.
    assertFalse(UrlPolicy.sameOrigin("data:text/html,x", "data:text/html,x"));
    assertTrue(UrlPolicy.isAllowedRequest("http://news.example/a?b=c|d", SERVER, false));
    // A local host is allowed when it is the server itself.
    assertTrue(UrlPolicy.isAllowedRequest("https://localhost:8443/", "https://localhost:8443", false));
    // With the third argument true, this private address is accepted.
    assertTrue(UrlPolicy.isAllowedRequest("http://10.0.2.2/", SERVER, true));
    // Non-web schemes and loopback, .local and IPv6 loopback hosts are refused.
    for (String refused : new String[]{"intent://x#Intent;end", "javascript:alert(1)", "file:///sdcard/a", "mailto:a@b.example",
        "http://localhost/", "https://printer.local/", "http://127.0.0.1:8080/", "http://[::1]/"})
      assertFalse(refused, UrlPolicy.isAllowedRequest(refused, SERVER, false));
  }

  @Test public void paymentPolicyKnowsProvidersCheckoutsAndReturns() {
    // Host case, a www prefix, an explicit 443, a trailing slash and extra query parameters are
    // tolerated.
    assertTrue(PaymentPolicy.checkout("https://WWW.NatrajPay.com:443/payment/?a=1&token=t", SERVER));
    assertTrue(PaymentPolicy.checkout("https://api.rolexpay.online/api/payjump?token=t", SERVER));
    // The merchant checkout takes an 80-character token; 79 is refused, and a trailing == is
    // accepted.
    String merchant = SERVER + "/payments/checkout/" + "A".repeat(80);
    assertTrue(PaymentPolicy.checkout(merchant + "==", SERVER));
    // Refused: a wrong parameter name, an empty token, another path, another port, http, user
    // info, a fragment, a broken scheme, a missing token.
    for (String refused : new String[]{"https://natrajpay.com/payment?mytoken=t", "https://natrajpay.com/payment?token=",
        "https://natrajpay.com/pay?token=t", "https://natrajpay.com:8443/payment?token=t", "http://natrajpay.com/payment?token=t",
        "https://u@superpays.in/payment?token=t", "https://superpays.in/payment?token=t#x", merchant.substring(1) + "?x",
        SERVER + "/payments/checkout/" + "A".repeat(79), "https://api.rolexpay.online/api/payjump", "not a url"})
      assertFalse(refused, PaymentPolicy.checkout(refused, SERVER));
    // After this provider's checkout an outside https page may load, but not a private address.
    assertTrue(PaymentPolicy.navigation("https://bank.example.in/otp", "https://api.rolexpay.online/api/payjump?token=t", SERVER));
    assertFalse(PaymentPolicy.navigation("https://10.0.0.1/", "https://api.rolexpay.online/api/payjump?token=t", SERVER));
    // After the other provider's checkout the same page is refused.
    assertFalse(PaymentPolicy.navigation("https://bank.example.in/otp", "https://natrajpay.com/payment?token=t", SERVER));
    assertTrue(PaymentPolicy.navigation("https://bank.example.in/otp", merchant, SERVER));
    assertFalse(PaymentPolicy.navigation("https://router.lan/", merchant, SERVER));
    // Returns count only on the server's own origin.
    assertTrue(PaymentPolicy.returned(SERVER + "/payments/superpay/return?ok=1", SERVER));
    assertFalse(PaymentPolicy.returned("https://natrajpay.com/payments/natrajpay/return", SERVER));
    // Scheme case is ignored for upi links, and a pa parameter is needed.
    assertTrue(PaymentPolicy.upi("UPI://PAY?pa=a@b") && PaymentPolicy.paytm("paytmmp://cash_wallet?x=1&pa=a@b"));
    assertFalse(PaymentPolicy.upi("upi://pay?pn=a") || PaymentPolicy.paytm("PAYTMMP://pay?pa=a@b"));
    // A null package is accepted; otherwise the name must match exactly, not as a prefix.
    assertTrue(PaymentPolicy.upiPackage(null) && PaymentPolicy.upiPackage("com.phonepe.app"));
    assertFalse(PaymentPolicy.upiPackage("com.phonepe.app.evil"));
  }

  @Test public void upiPolicyChecksOrdersMoneyAndEachBanksRoute() throws Exception {
    String upi = "upi://pay?pa=shop@upi&pn=Toro&tr=T1&am=10.00&cu=INR";
    // Hex after the prefix must be lower case.
    assertTrue(UpiPolicy.order("TD_0123456789abcdef0123456789abcdef"));
    assertFalse(UpiPolicy.order("TD_0123456789ABCDEF0123456789abcdef"));
    // Values are percent-decoded, and a repeated key throws.
    assertEquals("a@b", UpiPolicy.fields(URI.create("upi://pay?pa=a%40b&am=10")).get("pa"));
    assertThrows(IllegalArgumentException.class, () -> UpiPolicy.fields(URI.create("upi://pay?pa=a&pa=b")));
    // Amounts compare by value, so 10 equals 10.00 and 0.50 equals 0.5.
    assertTrue(UpiPolicy.valid(upi, "10") && UpiPolicy.valid(upi.replace("10.00", "0.5"), "0.50"));
    // A different, non-positive, exponent-form or overlong amount is refused.
    for (String amount : new String[]{"10.1", "0", "-10", "1e1", "1234567890"}) assertFalse(amount, UpiPolicy.valid(upi, amount));
    // Currency must stay INR, and tr is required.
    assertFalse(UpiPolicy.valid(upi.replace("cu=INR", "cu=USD"), "10"));
    assertFalse(UpiPolicy.valid(upi.replace("&tr=T1", ""), "10"));
    String fields = "pa=SHOP@upi&pn=Toro&tr=T1&am=10&cu=INR";
    // An intent must name the package of the chosen app, and its fields must match the order.
    assertTrue(UpiPolicy.route("intent://pay?" + fields + "#Intent;scheme=upi;package=com.google.android.apps.nbu.paisa.user;end", "gpay", "10", upi));
    assertFalse(UpiPolicy.route("intent://pay?" + fields + "#Intent;scheme=upi;package=com.phonepe.app;end", "gpay", "10", upi));
    assertFalse(UpiPolicy.route("intent://pay?" + fields.replace("T1", "T2") + "#Intent;scheme=upi;package=com.phonepe.app;end", "phonepe", "10", upi));
    // pa matches regardless of case, but pn must match exactly.
    assertTrue(UpiPolicy.route("upi://pay?" + fields.replace("SHOP", "shop"), "other", "10", upi));
    assertFalse(UpiPolicy.route("upi://pay?" + fields.replace("Toro", "toro"), "other", "10", upi));
    String wallet = "paytmmp://cash_wallet?pa=shop@upi&pn=Toro&am=10&cu=INR&mc=5411&mode=02&purpose=00&featuretype=money_transfer";
    // The wallet route is accepted without tr and refused with it.
    assertTrue(UpiPolicy.route(wallet, "paytmmp", "10", upi));
    assertFalse(UpiPolicy.route(wallet + "&tr=T1", "paytmmp", "10", upi));
    assertFalse(UpiPolicy.route("upi://pay?" + fields, "bhim", "10", upi));
  }

  @Test public void referralAndReceiptRules() {
    // Host case, www, port 443 and extra parameters are tolerated, and the code comes back in
    // upper case.
    assertEquals("TORO0123456789AB", ReferralPolicy.code("https://www.app-invite.example:443/download/?x=1&ref=toro0123456789ab"));
    // A link with no ref gives an empty string, while a refused link gives null.
    assertEquals("", ReferralPolicy.code("eldenia://invite/"));
    for (String refused : new String[]{"eldenia://invite?ref=TORO0123456789AB&ref=TORO0123456789AB", "eldenia://invite:1?ref=TORO0123456789AB",
        "https://app-invite.example/download/?ref=TORO0123456789AB", "https://www.app-invite.example/download?ref=TORO0123456789AB",
        "eldenia://invite?ref=TORO0123456789AG", "eldenia://invite?ref=TORO0123456789AB#x"})
      assertNull(refused, ReferralPolicy.code(refused));
    // The size limit is inclusive at 20,971,520 bytes, -1 passes as an unknown size, and scheme
    // case is ignored.
    assertTrue(ReceiptPolicy.allowed("CONTENT", "application/pdf", 20_971_520L) && ReceiptPolicy.allowed("content", "image/png", -1));
    assertFalse(ReceiptPolicy.allowed("content", "image/png", 20_971_521L) || ReceiptPolicy.allowed("file", "image/png", 1)
        || ReceiptPolicy.allowed("content", "text/plain", 1) || ReceiptPolicy.allowed("content", null, 1));
    // true allows 5 receipts, false allows 1.
    assertEquals(5, ReceiptPolicy.limit(true));
    assertEquals(1, ReceiptPolicy.limit(false));
  }
}
