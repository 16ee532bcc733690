package com.eldenia.play;

import static com.eldenia.play.PaymentTest.ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpiTest {
  static final String KEY = "request-0123456789";
  static final String UPI = "upi://pay?pa=shop@upi&pn=Toro&tr=T1&am=10.00&cu=INR";

  static void install(Lobby lobby, String pkg, String label) throws Exception {
    ActivityInfo pay = new ActivityInfo();
    pay.packageName = pkg;
    pay.name = pkg + ".Pay";
    pay.exported = true;
    pay.nonLocalizedLabel = label;
    pay.applicationInfo = new ApplicationInfo();
    pay.applicationInfo.packageName = pkg;
    ShadowPackageManager manager = shadowOf(lobby.activity.getPackageManager());
    manager.addOrUpdateActivity(pay);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme("upi");
    manager.addIntentFilterForActivity(new ComponentName(pkg, pay.name), filter);
  }

  static JSONObject ask(Lobby lobby, String action, String fields) throws Exception {
    int before = lobby.page.scripts.size();
    lobby.post("ToroUpiHost", "{\"requestKey\":\"" + KEY + "\",\"action\":\"" + action + "\",\"id\":\"" + ID + "\"" + fields + "}");
    return lobby.page.scripts.size() == before ? null : lobby.reply();
  }

  static String order(long expiresIn) {
    return ",\"uri\":\"" + UPI + "\",\"amount\":\"10\",\"expiresAt\":" + (System.currentTimeMillis() / 1000 + expiresIn);
  }

  @Test public void upiAppIsListedOpenedAndItsReturnReachesThePageOnce() throws Exception {
    Lobby lobby = new Lobby();
    install(lobby, "com.phonepe.app", "PhonePe");
    JSONObject prepared = ask(lobby, "prepare", order(600));
    assertEquals(KEY, prepared.getString("requestKey"));
    JSONObject app = prepared.getJSONArray("apps").getJSONObject(0);
    assertEquals("com.phonepe.app", app.getString("packageName"));
    assertEquals("PhonePe", app.getString("name"));
    assertTrue(app.has("iconPng"));
    assertTrue(ask(lobby, "launch", ",\"packageName\":\"com.phonepe.app\"").getBoolean("opened"));
    IntentForResult started = shadowOf(lobby.activity).getNextStartedActivityForResult();
    assertEquals(7901, started.requestCode);
    assertEquals("com.phonepe.app", started.intent.getPackage());
    assertEquals(UPI, started.intent.getDataString());
    assertEquals("ALREADY_OPEN", ask(lobby, "launch", "").getString("code"));
    shadowOf(lobby.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    lobby.controller.pause().resume();
    assertEquals(1, lobby.ran("toro:upi-return"));
    assertTrue(lobby.page.scripts.stream().anyMatch(s -> s.contains("toro:upi-return\",{detail:{\"id\":\"" + ID)));
    assertEquals("INVALID_ROUTE", ask(lobby, "launchRoute", ",\"debitBank\":\"phonepe\",\"url\":\"" + UPI.replace("am=10.00", "am=1") + "\"").getString("code"));
    String route = "intent://pay?pa=shop@upi&pn=Toro&tr=T1&am=10.00&cu=INR#Intent;scheme=upi;package=com.phonepe.app;end";
    JSONObject routed = ask(lobby, "launchRoute", ",\"debitBank\":\"phonepe\",\"url\":\"" + route + "\"");
    assertEquals(KEY, routed.getString("requestKey"));
    assertTrue(routed.getBoolean("opened"));
    assertEquals("com.phonepe.app", shadowOf(lobby.activity).getNextStartedActivityForResult().intent.getPackage());
    lobby.controller.pause().resume();
    assertTrue(ask(lobby, "clear", "").getBoolean("ok"));
    assertEquals("ORDER_EXPIRED", ask(lobby, "launch", "").getString("code"));
  }

  @Test public void badOrdersAndRequestsAreRefused() throws Exception {
    Lobby lobby = new Lobby();
    assertEquals("INVALID_ORDER", ask(lobby, "prepare", order(-1)).getString("code"));
    assertEquals("ORDER_EXPIRED", ask(lobby, "launch", "").getString("code"));
    assertEquals(0, ask(lobby, "prepare", order(600)).getJSONArray("apps").length());
    assertEquals("NO_UPI_APP", ask(lobby, "launch", "").getString("code"));
    int scripts = lobby.page.scripts.size();
    lobby.post("ToroUpiHost", "{\"requestKey\":\"short\",\"action\":\"clear\",\"id\":\"" + ID + "\"}");
    assertEquals(scripts, lobby.page.scripts.size());
    lobby.game("slots");
    assertNull(ask(lobby, "clear", ""));
  }
}
