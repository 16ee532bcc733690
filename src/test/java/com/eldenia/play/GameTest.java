/*
 * Tests of game mode, which the page switches through messages on the ToroGameHost bridge or,
 * where the WebView lacks the message listener, through the app polling a state() script. In game
 * mode the floating game menu shows, the app menu button hides, the screen stays on and the
 * orientation follows the full sensor; leaving returns to portrait. The menu's sound switch keeps
 * a mute choice per game key, a full-screen video counts as game mode, and back presses close one
 * layer at a time before asking to leave.
 */
package com.eldenia.play;

import static com.eldenia.play.Lobby.SERVER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.Switch;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
  /** A WebView provider without the message listener and audio muting. */
  @Implements(WebViewFeature.class)
  public static class OldWebView {
    /**
     * Reporting every feature as unsupported makes the app take its fallbacks, such as polling for
     * the game state and a sound row without muting.
     */
    @Implementation protected static boolean isFeatureSupported(String feature) { return false; }
  }

  /**
   * Checks that all four signs of game mode agree and returns that shared value, so any mismatch
   * fails the test right here.
   */
  private static boolean gameMode(Lobby lobby) {
    boolean menu = lobby.find(FloatingGameMenu.class).getVisibility() == View.VISIBLE;
    assertEquals(menu, !lobby.shows("•••"));
    assertEquals(menu, (lobby.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(menu, lobby.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    return menu;
  }

  @Test public void pageReportsAGameThroughTheBridge() {
    Lobby lobby = new Lobby();
    // Neither a message without a key, nor one with a 2040-character key, nor a valid one sent
    // while the WebView shows a foreign origin turns game mode on.
    lobby.post("ToroGameHost", "{\"active\":true}");
    lobby.post("ToroGameHost", "{\"active\":true,\"key\":\"" + "k".repeat(2040) + "\"}");
    lobby.web.loadUrl("https://other.example/");
    lobby.game("slots");
    assertFalse(gameMode(lobby));
    lobby.web.loadUrl(SERVER);
    // The same message on the server's own page does enter game mode, and leaving then locks the
    // orientation to portrait.
    lobby.game("slots");
    assertTrue(gameMode(lobby));
    lobby.game(null);
    assertFalse(gameMode(lobby));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lobby.activity.getRequestedOrientation());
  }

  @Test @Config(shadows = OldWebView.class)
  public void withoutTheBridgeTheAppPollsTheGameState() {
    Lobby lobby = new Lobby();
    assertFalse(gameMode(lobby));
    // The answer is a JSON string holding JSON, as evaluateJavascript hands back a JSON-encoded
    // value, so the app decodes it twice before reading active and key.
    lobby.answer("__ToroNativeGameHost.state()", "\"{\\\"active\\\":true,\\\"key\\\":\\\"slots\\\"}\"");
    assertTrue(gameMode(lobby));
    // Waiting 350 ms lets another poll run; answer needs a new unanswered state() script, since
    // the earlier one was marked answered.
    Lobby.idle(350);
    lobby.answer("__ToroNativeGameHost.state()", "\"{\\\"active\\\":false,\\\"key\\\":\\\"\\\"}\"");
    assertFalse(gameMode(lobby));
  }

  @Test public void gameMenuOpensClosesAndLeavesTheGame() {
    Lobby lobby = new Lobby();
    FloatingGameMenu menu = lobby.find(FloatingGameMenu.class);
    lobby.game("slots");
    lobby.click("Open game menu");
    assertTrue(menu.isExpanded());
    lobby.click("Close game menu");
    assertFalse(menu.isExpanded());
    lobby.click("Open game menu");
    // Child 0 of the expanded menu is the scrim, and clicking it collapses the menu like the close
    // button does.
    menu.getChildAt(0).performClick();
    assertFalse("the scrim closes it", menu.isExpanded());
    lobby.click("Open game menu");
    // Back to lobby collapses the menu and asks the page through back(); a false answer keeps the
    // game, a true one ends it.
    lobby.click("Back to lobby");
    assertFalse(menu.isExpanded());
    lobby.answer("__ToroNativeGameHost.back()", "false");
    assertTrue(gameMode(lobby));
    lobby.click("Back to lobby");
    lobby.answer("__ToroNativeGameHost.back()", "true");
    assertFalse(gameMode(lobby));
    lobby.game("slots");
    // On a foreign page the app doesn't ask the page: game mode ends and the server root is
    // loaded.
    lobby.web.loadUrl("https://other.example/");
    lobby.click("Back to lobby");
    assertFalse(gameMode(lobby));
    assertEquals(SERVER, shadowOf(lobby.web).getLastLoadedUrl());
  }

  @Test public void gameSoundIsKeptPerGame() throws Exception {
    Lobby lobby = new Lobby();
    lobby.game("slots");
    Switch sound = Lobby.find(lobby.find(FloatingGameMenu.class), Switch.class);
    // A checked switch means sound on; a game with no stored choice starts unmuted.
    assertTrue(sound.isChecked());
    lobby.click("Game sound");
    assertTrue(WebViewCompat.isAudioMuted(lobby.web));
    assertFalse(sound.isChecked());
    // The stored name is "game_muted_" plus the lowercase hex SHA-256 of the UTF-8 game key, which
    // is 64 hex characters for any key, so every game gets a fixed-length preference name.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest("slots".getBytes("UTF-8"));
    StringBuilder name = new StringBuilder("game_muted_");
    for (byte b : digest) name.append(String.format("%02x", b));
    assertTrue(lobby.activity.getSharedPreferences("toro_connection", Context.MODE_PRIVATE).getBoolean(name.toString(), false));
    // Entering another game reads that game's own choice, so poker starts unmuted while slots
    // stays muted in storage.
    lobby.game("poker");
    assertFalse(WebViewCompat.isAudioMuted(lobby.web));
    assertTrue(sound.isChecked());
    lobby.game(null);
    lobby.game("slots");
    assertTrue(WebViewCompat.isAudioMuted(lobby.web));
    // Clicking the switch itself toggles the sound just as clicking the row does.
    sound.performClick();
    assertFalse(WebViewCompat.isAudioMuted(lobby.web));
  }

  @Test @Config(shadows = OldWebView.class)
  public void withoutMutingTheSoundRowTellsToUpdate() {
    Lobby lobby = new Lobby();
    lobby.answer("__ToroNativeGameHost.state()", "\"{\\\"active\\\":true,\\\"key\\\":\\\"slots\\\"}\"");
    // Without muting, the open menu shows an update hint in place of a working switch, and tapping
    // the row only explains why in a toast.
    lobby.click("Open game menu");
    assertTrue(lobby.shows("Update Android System WebView"));
    lobby.click("Game sound");
    assertEquals("Update Android System WebView to use the game sound switch.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void fullScreenViewCoversTheAppAsAGame() {
    Lobby lobby = new Lobby();
    WebChromeClient chrome = shadowOf(lobby.web).getWebChromeClient();
    int[] hidden = {0};
    View video = new View(lobby.activity);
    chrome.onShowCustomView(video, () -> hidden[0]++);
    // The app wraps the full-screen view in a black cover that is shown over the app and counts as
    // game mode.
    View cover = (View) video.getParent();
    assertEquals(Color.BLACK, ((ColorDrawable) cover.getBackground()).getColor());
    assertTrue(cover.isShown());
    assertTrue(gameMode(lobby));
    // While one view is up, a second is refused by running its hide callback at once (+10),
    // leaving the first one's count at 0.
    chrome.onShowCustomView(new View(lobby.activity), () -> hidden[0] += 10);
    assertEquals("a second view is refused", 10, hidden[0]);
    // Hiding runs the first view's callback (10 + 1 = 11) and detaches the cover.
    chrome.onHideCustomView();
    assertEquals(11, hidden[0]);
    assertNull(cover.getParent());
    assertFalse(gameMode(lobby));
    chrome.onShowCustomView(video = new View(lobby.activity), () -> hidden[0]++);
    // Back leaves full screen: the cover is detached and the callback runs (12).
    lobby.activity.onBackPressed();
    assertNull(video.getParent().getParent());
    assertEquals(12, hidden[0]);
    lobby.game("slots");
    chrome.onShowCustomView(video = new View(lobby.activity), () -> hidden[0]++);
    // Leaving a game also ends full screen, running the callback once more (13).
    lobby.game(null);
    assertNull(video.getParent().getParent());
    assertEquals(13, hidden[0]);
  }

  @Test public void backClosesOneThingAtATimeThenAsksToLeave() {
    Lobby lobby = new Lobby();
    FloatingGameMenu menu = lobby.find(FloatingGameMenu.class);
    lobby.game("slots");
    lobby.click("Open game menu");
    // With the menu open, the first back press only collapses it and the game goes on.
    lobby.activity.onBackPressed();
    assertFalse(menu.isExpanded());
    assertTrue(gameMode(lobby));
    lobby.activity.onBackPressed();
    lobby.answer("__ToroNativeGameHost.back()", "true");
    assertFalse(gameMode(lobby));
    lobby.activity.onBackPressed();
    // Outside a game back asks toroHandleBack; true means the page handled it, so no dialog
    // appears.
    lobby.answer("toroHandleBack", "true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    shadowOf(lobby.web).setCanGoBack(true);
    lobby.activity.onBackPressed();
    // A false answer goes back once in the WebView when it has history, and opens the leave dialog
    // when it has none.
    lobby.answer("toroHandleBack", "false");
    assertEquals(1, shadowOf(lobby.web).getGoBackInvocations());
    shadowOf(lobby.web).setCanGoBack(false);
    lobby.activity.onBackPressed();
    lobby.answer("toroHandleBack", "false");
    AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Leave Toro Win?", shadowOf(leave).getTitle().toString());
    // The negative button dismisses without finishing; idle(0) runs pending main-looper tasks
    // before each check, and the positive button below finishes the activity.
    leave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Lobby.idle(0);
    assertFalse(leave.isShowing());
    assertFalse(lobby.activity.isFinishing());
    lobby.activity.onBackPressed();
    lobby.answer("toroHandleBack", "false");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Lobby.idle(0);
    assertTrue(lobby.activity.isFinishing());
  }
}
