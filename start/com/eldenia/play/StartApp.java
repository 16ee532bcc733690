/*
 * Starts the app in its host, as the README says: Robolectric builds MainActivity from the launcher
 * intent, or from the link given as -Dlink=… when the manifest hands it to MainActivity, and this
 * prints the URL that the lobby WebView loads and the views on screen. The default test run leaves
 * it out, as its name ends in no Test.
 */
package com.eldenia.play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test public void start() {
    String link = System.getProperty("link", "");
    Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage("com.eldenia.play") : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(intent, link.isEmpty() ? 0 : PackageManager.MATCH_DEFAULT_ONLY);
    if (target == null || !MainActivity.class.getName().equals(target.activityInfo.name)) {
      System.out.println("No activity of the app opens " + intent); return;
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    View content = activity.findViewById(android.R.id.content);
    print(content, "");
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    String line = indent + view.getClass().getSimpleName();
    if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
    if (view.getContentDescription() != null) line += " (" + view.getContentDescription() + ")";
    if (view instanceof WebView) line += " loading " + shadowOf((WebView) view).getLastLoadedUrl();
    System.out.println(line);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
  }
}
