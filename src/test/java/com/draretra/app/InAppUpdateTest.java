/*
 * Drives the update panel against the portal with a published customer release, code 14. A newer
 * release locks the screen against back. A failed release check still shows the required message,
 * and with no release the panel hides. The download, the unknown-sources settings, the installer
 * through the updates provider and the cleanup after the installed code reaches 14 are then
 * stepped through. A release parsed as another package shows an error and stages nothing. publish
 * writes the release into the portal's data, and archive sets the package info that the app reads
 * for the staged file.
 */
package com.draretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;

import com.draretra.portal.Portal;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {
  /** Publishes release 1.4.0 (code 14) of the customer app on the portal stand-in. */
  private static void publish(Portal portal) throws Exception {
    // Release files live under releases/<role>/<code>.apk in the portal's data.
    File file = new File(portal.data, "releases/customer/14.apk");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[]{'P', 'K', 3, 4});
    // One customer release, code 14, name 1.4.0; the portal is started again on the same data
    // after writing it.
    Files.writeString(new File(portal.data, "releases.json").toPath(), "[{\"role\": \"customer\", \"versionCode\": 14, \"versionName\": \"1.4.0\"}]");
    Portal.start(portal.data);
  }

  /**
   * Builds a SigningInfo with one signature from the given hex through Robolectric's shadow.
   */
  private static SigningInfo signer(String hex) {
    SigningInfo info = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(hex)});
    return info;
  }

  /**
   * Gives the installed app its signer, and the staged file what the device's parser would read
   * from it: Robolectric can't read an APK's signers on a JVM.
   */
  private static void archive(MainActivity app, String packageName) {
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    // The installed app and the staged file get the same signature, so only the package name
    // differs between tests.
    pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer("0a0b");
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.setLongVersionCode(14);
    info.signingInfo = signer("0a0b");
    // Both the .part and the .apk name are registered, so whichever staged name the app parses
    // gets this info.
    for (String end : new String[]{".part", ".apk"}) pm.setPackageArchiveInfo(new File(app.getFilesDir(), "app-updates/update-14" + end).getAbsolutePath(), info);
  }

  /**
   * Child 5 of the panel is the action button, labelled Update or Install.
   */
  private static void tapAction(MainActivity app) { Host.panel(app).getChildAt(5).performClick(); }

  @Test public void newerReleaseLocksTheScreenAndNoneUnlocksIt() throws Exception {
    Portal portal = Host.portal();
    publish(portal);
    MainActivity app = Host.launch().get();
    Host.await(() -> Host.texts(Host.panel(app)).contains("Version 1.4.0"));
    // Back while the panel is locked leaves the activity running.
    app.onBackPressed();
    assertFalse(app.isFinishing());

    // With the release endpoint answering 503, a new launch must still show the update-required
    // message.
    portal.server.createContext("/api/app-release", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
    MainActivity offline = Host.launch().get();
    Host.await(() -> Host.texts(Host.panel(offline)).contains("Update required. Connect to the internet and tap Update."));
    portal.server.removeContext("/api/app-release");

    // A fresh copy of the sample data has no published release, so the panel goes away and back
    // finishes the activity.
    Host.portal();
    MainActivity current = Host.launch().get();
    Host.await(() -> Host.panel(current).getVisibility() == View.GONE);
    current.onBackPressed();
    assertTrue(current.isFinishing());
  }

  @Test public void updateDownloadsThenInstallsThroughTheUpdatesProvider() throws Exception {
    publish(Host.portal());
    ActivityController<MainActivity> controller = Host.launch();
    MainActivity app = controller.get();
    archive(app, app.getPackageName());
    Host.await(() -> Host.texts(Host.panel(app)).contains("Update"));
    tapAction(app);
    Host.await(() -> Host.texts(Host.panel(app)).contains("Install"));
    assertTrue(Host.texts(Host.panel(app)).contains("Download complete. Tap Install to update."));

    tapAction(app);
    // Installs aren't allowed yet, so the first Install tap opens the unknown-sources settings
    // instead of the installer.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // Pausing and resuming calls InAppUpdate.resume, which now starts the installer.
    controller.pause().resume();
    Intent installer = shadowOf(app).getNextStartedActivity();
    // Authority is package name plus ".updates", path updates/update-14.apk, sent with the APK
    // MIME type.
    assertEquals("content://com.draretra.app.customer.updates/updates/update-14.apk", installer.getData().toString());
    assertEquals("application/vnd.android.package-archive", installer.getType());

    File staged = new File(app.getFilesDir(), "app-updates/update-14.apk");
    assertTrue(staged.isFile());
    // Raising the installed code to 14 stands for a finished install; the next resume deletes the
    // staged file.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(14);
    controller.pause().resume();
    assertFalse(staged.exists());
  }

  @Test public void releaseOfAnotherAppShowsItsError() throws Exception {
    publish(Host.portal());
    MainActivity app = Host.launch().get();
    // The parsed package name differs from the app's, which must end in the mismatch error with
    // nothing staged.
    archive(app, "com.example.other");
    Host.await(() -> Host.texts(Host.panel(app)).contains("Update"));
    tapAction(app);
    Host.await(() -> Host.texts(Host.panel(app)).contains("This update does not match your app. Contact Maple Crafts."));
    assertTrue(Host.texts(Host.panel(app)).contains("Update"));
    assertFalse(new File(app.getFilesDir(), "app-updates/update-14.apk").exists());
  }
}
