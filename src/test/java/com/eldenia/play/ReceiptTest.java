package com.eldenia.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
  /** The device's document provider: its files' type comes from the name, and big ones hold 20 MiB and a byte. */
  public static class Receipts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
      String name = uri.getLastPathSegment();
      return name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : "text/plain";
    }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.SIZE});
      cursor.addRow(new Object[]{uri.getLastPathSegment().startsWith("big") ? 20_971_521L : 20_971_520L});
      return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
  }

  static Uri file(String name) { return Uri.parse("content://receipts/" + name); }

  final List<Uri[]> answers = new ArrayList<>();

  static IntentForResult pick(Lobby lobby, WebView view, List<Uri[]> answers, int mode, String... types) {
    FileChooserParams params = new FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return types; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
    ValueCallback<Uri[]> callback = answers::add;
    assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params));
    return shadowOf(lobby.activity).getNextStartedActivityForResult();
  }

  @Test public void receiptsFromThePickerReachThePage() {
    Lobby lobby = new Lobby();
    Robolectric.setupContentProvider(Receipts.class, "receipts");
    IntentForResult picker = pick(lobby, lobby.web, answers, FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", ".PDF");
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("*/*", picker.intent.getType());
    assertArrayEquals(new String[]{"image/*", "application/pdf"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    ClipData clip = ClipData.newRawUri("", file("a.png"));
    for (String name : new String[]{"big.png", "notes.txt", "doc.pdf", "b.png", "c.png", "d.png"}) clip.addItem(new ClipData.Item(file(name)));
    Intent files = new Intent();
    files.setClipData(clip);
    shadowOf(lobby.activity).receiveResult(picker.intent, Activity.RESULT_OK, files);
    assertArrayEquals(new Uri[]{file("a.png"), file("doc.pdf"), file("b.png"), file("c.png"), file("d.png")}, answers.get(0));

    picker = pick(lobby, lobby.web, answers, FileChooserParams.MODE_OPEN, "image/*");
    assertEquals("image/*", picker.intent.getType());
    assertNull(picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    shadowOf(lobby.activity).receiveResult(picker.intent, Activity.RESULT_OK, files);
    assertArrayEquals("one", new Uri[]{file("a.png")}, answers.get(1));

    picker = pick(lobby, lobby.web, answers, FileChooserParams.MODE_OPEN, "application/pdf");
    shadowOf(lobby.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file("big.pdf")));
    assertNull(answers.get(2));
    assertEquals("Choose an image or PDF receipt up to 20 MB.", ShadowToast.getTextOfLatestToast());

    picker = pick(lobby, lobby.web, answers, FileChooserParams.MODE_OPEN, "image/*");
    shadowOf(lobby.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertNull(answers.get(3));
  }

  @Test public void checkoutPagesPickToo_untrustedPagesGetNull() {
    Lobby lobby = new Lobby();
    PaymentTest.open(lobby, PaymentTest.ID, PaymentTest.NATRAJ);
    WebView checkout = Lobby.find(lobby.find(PaymentCheckout.class), WebView.class);
    assertNotNull(pick(lobby, checkout, answers, FileChooserParams.MODE_OPEN, "image/*"));
    checkout.loadUrl("https://other.example/");
    assertNull(pick(lobby, checkout, answers, FileChooserParams.MODE_OPEN, "image/*"));
    assertEquals(2, answers.size());
    assertNull("the earlier pick is answered too", answers.get(0));
    assertNull(answers.get(1));
  }
}
