/*
 * The lobby page's side of the native game controls. The app runs this at document start and again
 * after each load, so it sets itself up once. The page tells it of a game's start and end with one
 * event, window.dispatchEvent(new CustomEvent('toro:game', {detail: {active: true, key: 'slots'}}))
 * and {detail: {active: false}}; each change goes to the app through ToroGameHost where that bridge
 * exists, and the app polls state() where it doesn't. back() asks the page to leave its game with the
 * event toro:game-back. The app puts native-game-host.css where the placeholder below stands.
 */
(function () {
  if (window.__ToroNativeGameHost) return;
  var state = { active: false, key: "" };

  function change(active, key) {
    state = active ? { active: true, key: String(key || "") } : { active: false, key: "" };
    if (window.ToroGameHost && window.ToroGameHost.postMessage) window.ToroGameHost.postMessage(JSON.stringify(state));
  }

  function addStyle() {
    if (document.getElementById("toro-native-game-host")) return;
    var style = document.createElement("style");
    style.id = "toro-native-game-host";
    style.textContent = "__TORO_GAME_CSS__";
    (document.head || document.documentElement).appendChild(style);
  }

  window.addEventListener("toro:game", function (event) {
    var detail = event.detail || {};
    change(detail.active === true, detail.key);
  });

  window.__ToroNativeGameHost = {
    state: function () { return state; },
    back: function () {
      if (!state.active) return false;
      window.dispatchEvent(new CustomEvent("toro:game-back"));
      change(false);
      return true;
    }
  };

  if (document.readyState === "loading") document.addEventListener("DOMContentLoaded", addStyle);
  else addStyle();
})();
