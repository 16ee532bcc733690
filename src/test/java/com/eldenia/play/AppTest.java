/*
 * Robolectric tests of MainActivity as a whole, each starting a fresh activity through the Lobby
 * helper and judging results mostly by the scripts recorded on the lobby WebView. They cover
 * language messages on the ToroAppHost bridge relabelling menus, toasts, cards and buttons, and an
 * invite code carried in the lobby URL and sent to the page until the page clears it. They also
 * cover pause and resume reaching the page and the checkout, saved state restored only for the
 * same server, and destroy answering a pending pick and detaching the checkout.
 */
package com.eldenia.play;

import static com.eldenia.play.Lobby.SERVER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test public void languageChoiceMakesTheAppSpeakHindiOrEnglish() {
    Lobby lobby = new Lobby();
    // The "fr" code is expected to leave the labels in English, so the menu's first item is still
    // the English reload text.
    lobby.post("ToroAppHost", "{\"action\":\"language\",\"language\":\"fr\"}");
    lobby.click("•••");
    assertEquals("Reload lobby", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
    lobby.post("ToroAppHost", "{\"action\":\"language\",\"language\":\"hi\"}");
    lobby.click("•••");
    assertEquals("लॉबी फिर लोड करें", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
    // A mailto link in the main frame is refused with a toast, and the toast follows the chosen
    // language too.
    lobby.client().shouldOverrideUrlLoading(lobby.web, Lobby.request("mailto:help@toro.example", true));
    assertEquals("यह लिंक समर्थित नहीं है।", ShadowToast.getTextOfLatestToast());
    lobby.client().onReceivedError(lobby.web, Lobby.request(SERVER, true), null);
    assertTrue(lobby.shows("टोरो से फिर जुड़ रहे हैं") && lobby.shows("फिर कोशिश करें"));
    // In a game only the Hindi back label is present; neither English label, back or sound, is
    // found anywhere in the window.
    lobby.game("slots");
    assertNotNull(lobby.view("लॉबी पर वापस"));
    assertNull(lobby.view("Back to lobby"));
    assertNull(lobby.view("Game sound"));
    lobby.game(null);
    PaymentTest.open(lobby, PaymentTest.ID, PaymentTest.NATRAJ);
    assertTrue(lobby.shows("वॉलेट पर वापस"));
    // Switching back to "en" relabels views already on screen, not only ones built afterwards.
    lobby.post("ToroAppHost", "{\"action\":\"language\",\"language\":\"en\"}");
    assertNotNull(lobby.view("Back to lobby"));
  }

  @Test public void inviteOpensTheLobbyWithItsCodeUntilThePageClearsIt() {
    Lobby lobby = new Lobby("eldenia://invite?ref=toro0123456789ab");
    // The ref value is upper-cased and appended as the ref query of the first URL the lobby loads.
    assertEquals(SERVER + "/?ref=TORO0123456789AB", shadowOf(lobby.web).getLastLoadedUrl());
    lobby.client().onPageFinished(lobby.web, SERVER);
    assertEquals(1, lobby.ran("toro:referral-invite',{detail:{code:\"TORO0123456789AB\"}}"));
    // A web invite link arriving while the page is loaded replaces the pending code and is
    // dispatched at once.
    lobby.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-invite.example/download/?ref=TORO0123456789AC")));
    assertEquals(1, lobby.ran("TORO0123456789AC"));
    // Each of these links is expected to be ignored: a repeated ref parameter, the invite host on
    // a non-default port, and a code shorter than the others; the last check finds no script
    // naming the AD code.
    for (String link : new String[]{"https://www.app-invite.example/download/?ref=TORO0123456789AD&ref=TORO0123456789AD",
        "https://www.app-invite.example:8443/download/?ref=TORO0123456789AD", "eldenia://invite?ref=TORO0123"})
      lobby.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    lobby.post("ToroReferralHost", "{\"action\":\"clear\",\"code\":\"TORO0123456789AB\"}");
    // With the WebView on a foreign origin, a plain launch intent reloads the lobby with the still
    // pending AC code in its URL.
    lobby.web.loadUrl("https://other.example/");
    lobby.controller.newIntent(new Intent(Intent.ACTION_MAIN));
    assertEquals(SERVER + "/?ref=TORO0123456789AC", shadowOf(lobby.web).getLastLoadedUrl());
    lobby.post("ToroReferralHost", "{\"action\":\"clear\",\"code\":\"TORO0123456789AC\"}");
    // Clearing the pending code removes its stored copy from the "toro_connection" preferences.
    assertFalse(lobby.activity.getSharedPreferences("toro_connection", Context.MODE_PRIVATE).contains("pending_referral"));
    lobby.controller.newIntent(new Intent(Intent.ACTION_MAIN));
    assertEquals(0, lobby.ran("TORO0123456789AD"));
  }

  @Test public void pauseAndResumeTellThePageAndTheCheckout() {
    Lobby lobby = new Lobby();
    lobby.game("slots");
    PaymentTest.open(lobby, PaymentTest.ID, PaymentTest.NATRAJ);
    WebView checkout = Lobby.find(lobby.find(PaymentCheckout.class), WebView.class);
    // Pausing mutes the lobby audio, tells the page once that the app is inactive and pauses the
    // checkout WebView.
    lobby.controller.pause();
    assertTrue(WebViewCompat.isAudioMuted(lobby.web));
    assertEquals(1, lobby.ran("toroSetAppActive(false)"));
    assertTrue(shadowOf(checkout).wasOnPauseCalled());
    // Resuming undoes each of these and sends the checkout its own resume event; the app-resume
    // text is expected in two scripts on the lobby page.
    lobby.controller.resume();
    assertFalse(WebViewCompat.isAudioMuted(lobby.web));
    assertEquals(2, lobby.ran("toro:app-resume"));
    assertTrue(shadowOf(checkout).wasOnResumeCalled());
    assertEquals(1, lobby.ran("toro:payment-resume"));
  }

  @Test public void recreatedActivityRestoresTheSameServersPage() {
    Lobby lobby = new Lobby();
    shadowOf(lobby.web).pushEntryToHistory(SERVER + "/wallet");
    Bundle state = new Bundle();
    lobby.controller.saveInstanceState(state);
    WebView again = Lobby.find(Robolectric.buildActivity(MainActivity.class).setup(state).get().getWindow().getDecorView(), WebView.class);
    assertEquals(SERVER + "/wallet", shadowOf(again).getLastLoadedUrl());
    // When the saved server differs from SERVER, the saved page is dropped and the new activity
    // loads the server root.
    state.putString("toro_server", "https://old.example");
    again = Lobby.find(Robolectric.buildActivity(MainActivity.class).setup(state).get().getWindow().getDecorView(), WebView.class);
    assertEquals(SERVER, shadowOf(again).getLastLoadedUrl());
  }

  @Test public void destroyAnswersAPendingPickAndClosesTheCheckout() {
    Lobby lobby = new Lobby();
    List<Uri[]> answers = new ArrayList<>();
    PaymentTest.pick(lobby, lobby.web, answers, FileChooserParams.MODE_OPEN, "image/*");
    PaymentTest.open(lobby, PaymentTest.ID, PaymentTest.NATRAJ);
    PaymentCheckout checkout = lobby.find(PaymentCheckout.class);
    // Walking the lifecycle down to destroy must answer the pending pick exactly once, with null,
    // and detach the checkout.
    lobby.controller.pause().stop().destroy();
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    assertNull(checkout.getParent());
  }
}
