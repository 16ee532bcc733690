/*
 * The game that the lobby page has open, or none, and its sound choice. Entering a game reads the
 * choice that Preferences kept for its key; toggling the sound saves the new choice under that key.
 */
package com.eldenia.play;

final class GameSession {
  interface Preferences {
    boolean muted(String gameKey);
    void save(String gameKey, boolean muted);
  }

  private final Preferences preferences;
  private String key = "";
  private boolean muted;

  GameSession(Preferences preferences) { this.preferences = preferences; }

  boolean active() { return !key.isEmpty(); }

  String key() { return key; }

  void enter(String key) { this.key = key; muted = preferences.muted(key); }

  void leave() { key = ""; muted = false; }

  boolean muted() { return muted; }

  void toggleSound() {
    if (!active()) return;
    muted = !muted;
    preferences.save(key, muted);
  }
}
