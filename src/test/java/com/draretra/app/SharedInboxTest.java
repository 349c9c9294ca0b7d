/*
 * Feeds share intents into MainActivity and drives SharedInbox through the bridge as the page
 * does. "peek" lists items, "ready" and "next" send an item's bytes in Base64, "done/<id>" removes
 * one, and "cancel" empties the list. The inbox keeps at most 20 files of at most 8,000,000 bytes
 * each, showing a toast for any refusal. On launch it reloads its saved index and drops entries
 * whose files are missing. page and list wait for the script that the app evaluates in reply.
 */
package com.draretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharedInboxTest {
  /**
   * The toast shown whenever any shared file is refused.
   */
  private static final String REFUSED = "Some attachments could not be added. Maximum 20 files, 8 MB each.";

  private static Uri file(String name, byte[] content) {
    Uri uri = Uri.parse("content://com.example.files/" + name);
    // Robolectric's content resolver hands out these bytes for the URI.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
    return uri;
  }

  private static Intent share(Uri... uris) {
    return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(java.util.List.of(uris)));
  }

  private static MainActivity.Bridge bridge(MainActivity app) { return (MainActivity.Bridge) shadowOf(Host.web(app)).getJavascriptInterface("SinghApp"); }

  /** Sends a command as the page does and returns the script it calls back. */
  private static String page(MainActivity app, String command) throws Exception {
    WebView web = Host.web(app);
    // A reply counts as arrived once the last evaluated script is a different object from before.
    String before = shadowOf(web).getLastEvaluatedJavascript();
    bridge(app).share(command);
    Host.await(() -> shadowOf(web).getLastEvaluatedJavascript() != before);
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  private static JSONArray list(MainActivity app) throws Exception {
    String script = page(app, "peek");
    // The peek reply is window.SinghShareList?.(<json>); the wrapper is cut off to parse the
    // array.
    return new JSONArray(script.substring("window.SinghShareList?.(".length(), script.length() - 1));
  }

  @Test public void sharedFilesReachThePageOneAtATime() throws Exception {
    Host.portal();
    // Two content URIs and one file: URI; only the two content files are kept, and the refusal
    // raises the toast.
    Intent intent = share(file("a.txt", "alpha".getBytes()), file("b.txt", "beta".getBytes()), Uri.parse("file:///sdcard/c.txt"));
    MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // open() starts the page load after the inbox has taken the files, so a URL means capture
    // finished.
    Host.await(() -> Host.web(app).getUrl() != null);
    assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());

    JSONArray items = list(app);
    assertEquals(2, items.length());
    // "ready" sends the first item's bytes, Base64 without line breaks.
    assertTrue(page(app, "ready").contains(Base64.encodeToString("alpha".getBytes(), Base64.NO_WRAP)));
    bridge(app).share("done/" + items.getJSONObject(0).getString("id"));
    assertTrue(page(app, "next").contains(Base64.encodeToString("beta".getBytes(), Base64.NO_WRAP)));
    // With nothing left after beta, "next" only signals that loading is done.
    assertEquals("window.SinghShareLoaded?.()", page(app, "next"));
    // After "done" on the first item, the second is now at the head of the list.
    assertEquals(items.getJSONObject(1).getString("id"), list(app).getJSONObject(0).getString("id"));
    bridge(app).share("cancel");
    assertEquals(0, list(app).length());
  }

  @Test public void inboxTakesAtMostTwentyFilesOfEightMegabytes() throws Exception {
    Host.portal();
    // 8,000,001 bytes, one over the 8,000,000-byte limit, so the inbox stays empty.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share(file("big.bin", new byte[8_000_001]))).setup();
    Host.await(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(0, list(controller.get()).length());

    Uri[] many = new Uri[21];
    for (int i = 0; i < many.length; i++) many[i] = file(i + ".txt", new byte[]{(byte) i});
    ShadowToast.reset();
    // newIntent reaches the same activity through onNewIntent; of 21 files, 20 are kept and the
    // toast shows.
    controller.newIntent(share(many));
    Host.await(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(20, list(controller.get()).length());
  }

  @Test public void reloadedIndexKeepsOnlyEntriesWithTheirFiles() throws Exception {
    Host.portal();
    File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "share-inbox");
    folder.mkdirs();
    String kept = "0f8e7d6c-5b4a-4392-8170-6f5e4d3c2b1a", missing = "1f8e7d6c-5b4a-4392-8170-6f5e4d3c2b1a";
    Files.write(new File(folder, kept).toPath(), new byte[]{1});
    Files.write(new File(folder, "notes").toPath(), new byte[]{1});
    // One entry with its file, one without, and "notes" whose file exists; only the first must
    // survive, so an existing file alone isn't enough.
    JSONArray index = new JSONArray().put(new JSONObject().put("id", kept)).put(new JSONObject().put("id", missing)).put(new JSONObject().put("id", "notes"));
    Files.write(new File(folder, "index.json").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));

    // A fresh launch reloads the index from disk.
    JSONArray items = list(Host.launch().get());
    assertEquals(1, items.length());
    assertEquals(kept, items.getJSONObject(0).getString("id"));
  }
}
