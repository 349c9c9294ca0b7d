/*
 * Hosts the portal in a WebView that fills a FrameLayout root. Non-Play builds lay an InAppUpdate
 * panel over it, and its resume, back and close hooks are called from the activity's lifecycle.
 * Each launching or new intent goes to SharedInbox first, and the page loads only once the inbox
 * has taken it. The page's file input passes through choose and onActivityResult, with the upload
 * field holding the pending callback in between. Push registration is retried after each page
 * finish and each permission result, and Bridge moves the page's calls onto the UI thread.
 */
package com.draretra.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The launcher: the portal in a WebView, with the update panel over it, the share inbox and push
 * sign-up reachable from the page through the "SinghApp" interface.
 */
public class MainActivity extends Activity {
  /**
   * Request code for the file chooser; onActivityResult passes any other code on to super.
   */
  private static final int FILE_CHOOSER = 1;
  private WebView web;
  private SharedInbox inbox;
  private InAppUpdate update;
  /**
   * The file input's pending callback, set in choose and cleared once onActivityResult has
   * answered it.
   */
  private ValueCallback<Uri[]> upload;
  /**
   * Content URI of the file the camera writes into for the latest chooser, or null when that file
   * couldn't be made; it becomes the pick when a successful result carries no data.
   */
  private Uri capture;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    FrameLayout root = new FrameLayout(this);
    web = new WebView(this);
    // The page and the SinghApp interface both need JavaScript.
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      // Runs after every page finish with false; the page's own notifications(true) is the only
      // caller passing true. FirebasePushTest shows nothing is bound until a session cookie
      // exists.
      @Override public void onPageFinished(WebView view, String url) { FirebasePush.register(MainActivity.this, web, false); }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // choose always returns true, telling WebView the app will answer the callback.
        return choose(callback, params);
      }
    });
    // Page scripts and the tests both reach the bridge by this name.
    web.addJavascriptInterface(new Bridge(), "SinghApp");
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    inbox = new SharedInbox(this);
    // Play builds get no panel, so update stays null and every later use checks for that.
    if (!BuildConfig.PLAY_DISTRIBUTION) update = new InAppUpdate(this, root, BuildConfig.DEFAULT_SERVER);
    // Android 13 and up needs the notification permission at run time; the answer reaches
    // onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    // The launching intent may carry shared files or a customer extra from a notification tap.
    open(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in step with the newest intent.
    setIntent(intent);
    open(intent);
  }

  /**
   * Shared files go to the inbox first; then the portal opens, on the customer that a notification
   * names.
   */
  private void open(Intent intent) {
    String customer = intent.getStringExtra("customer");
    // The load runs as the inbox's callback, so it happens after the inbox has taken the shared
    // files. For example, customer "C-1042" loads DEFAULT_SERVER + "/?customer=C-1042"; Uri.encode
    // escapes reserved characters in the value.
    inbox.capture(intent, () -> web.loadUrl(customer == null ? BuildConfig.DEFAULT_SERVER : BuildConfig.DEFAULT_SERVER + "/?customer=" + Uri.encode(customer)));
  }

  /**
   * The page's file input: a chooser that also offers the camera, whose capture goes to a new file
   * under cache/camera.
   */
  private boolean choose(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
    // Answers an older pending callback with null, which the page reads as a cancel, before taking
    // the new one.
    if (upload != null) upload.onReceiveValue(null);
    upload = callback;
    Intent chooser = Intent.createChooser(params.createIntent(), null);
    try {
      File folder = new File(getCacheDir(), "camera");
      // A failed mkdirs makes createTempFile throw, which lands in the catch below.
      folder.mkdirs();
      // The authority is the package name plus ".camera", e.g. com.draretra.app.customer.camera in
      // the tests. The camera app writes into the new file through this URI.
      capture = FileProvider.getUriForFile(this, getPackageName() + ".camera", File.createTempFile("capture", ".jpg", folder));
      Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, capture)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
    } catch (Exception error) {
      // Any failure leaves the chooser without the camera entry, and a null capture means a result
      // without data yields no pick.
      capture = null;
    }
    startActivityForResult(chooser, FILE_CHOOSER);
    return true;
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (request != FILE_CHOOSER || upload == null) {
      super.onActivityResult(request, result, data);
      return;
    }
    Uri[] picked = null;
    if (result == RESULT_OK) {
      // ClipData is checked first because multi-select results come there; a single pick comes in
      // getData; with neither, the camera's output file is taken.
      ClipData clip = data == null ? null : data.getClipData();
      if (clip != null) {
        picked = new Uri[clip.getItemCount()];
        for (int i = 0; i < picked.length; i++) picked[i] = clip.getItemAt(i).getUri();
      } else if (data != null && data.getData() != null) {
        picked = new Uri[]{data.getData()};
      } else if (capture != null) {
        picked = new Uri[]{capture};
      }
    }
    // picked stays null on cancel or on an empty result, which the page sees as no file.
    upload.onReceiveValue(picked);
    // Cleared so the next choose doesn't cancel an answered callback.
    upload = null;
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    // Runs whether the permission was granted or denied.
    FirebasePush.register(this, web, false);
  }

  @Override protected void onResume() {
    super.onResume();
    // Lets the panel recheck state. InAppUpdateTest shows a resume starting the installer once
    // installs are allowed, and deleting the staged file once the update is installed.
    if (update != null) update.resume();
  }

  @Override public void onBackPressed() {
    // While the panel blocks back, the press is swallowed and the activity stays open.
    if (update != null && update.blocksBack()) return;
    // Back steps through the page's history before leaving the app.
    if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override protected void onDestroy() {
    if (update != null) update.close();
    inbox.close();
    super.onDestroy();
  }

  /**
   * The page's "SinghApp" interface. Its calls arrive on a WebView thread and run on the UI thread.
   */
  final class Bridge {
    /**
     * Commands such as "peek", "ready", "next", "done/<id>" and "cancel" (see SharedInboxTest);
     * the inbox answers by evaluating script in web.
     */
    @JavascriptInterface public void share(String command) { runOnUiThread(() -> inbox.command(command, web)); }

    @JavascriptInterface public void notifications(boolean enabled) {
      runOnUiThread(() -> {
        // true registers again from the page; false turns push off, which the test shows clears
        // the binding and sets "enabled" to false.
        if (enabled) FirebasePush.register(MainActivity.this, web, true);
        else FirebasePush.disable(MainActivity.this);
      });
    }
  }
}
