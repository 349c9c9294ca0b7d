/*
 * Checks that the launcher loads DEFAULT_SERVER under the update panel and registers the SinghApp
 * interface. It then checks the file-input path: the chooser offers a camera intent writing to a
 * camera-provider URI, and a picked file reaches the page's callback.
 */
package com.draretra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void launcherShowsThePortalUnderTheUpdatePanel() throws Exception {
    Host.portal();
    MainActivity app = Host.launch().get();
    assertEquals(BuildConfig.DEFAULT_SERVER, Host.web(app).getUrl());
    // Child 1 of the panel holds the app's title text.
    assertEquals("Maple Crafts", ((TextView) Host.panel(app).getChildAt(1)).getText().toString());
    assertNotNull(shadowOf(Host.web(app)).getJavascriptInterface("SinghApp"));
  }

  @Test public void fileInputOffersTheCameraAndGivesThePickToThePage() throws Exception {
    Host.portal();
    MainActivity app = Host.launch().get();
    WebView web = Host.web(app);
    Uri[][] given = new Uri[1][];
    // A minimal FileChooserParams whose createIntent asks for images; the callback records what
    // the page would receive.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> given[0] = uris, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    });
    ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
    // The camera intent is the first of the chooser's initial intents.
    Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri capture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.draretra.app.customer.camera", capture.getAuthority());

    Uri picked = Uri.parse("content://com.example.files/photo.jpg");
    // A result with a single data URI takes the getData branch, so the pick, not the camera file,
    // is handed over.
    shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[]{picked}, given[0]);
  }
}
