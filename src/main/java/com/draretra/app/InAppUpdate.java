/*
 * Blocks the activity with a full-screen panel until a newer release of this app is installed.
 * resume polls the server's app-release endpoint on a single background executor, at most every 30
 * seconds. It caches a valid release in the "in_app_updates" preferences and shows the panel when
 * that release's versionCode is above this build's; otherwise it hides the panel. download streams
 * the APK into app-private storage under a size cap, checks it against the installed package and
 * records its SHA-256 digest and signers. install checks the file again before handing it to the
 * system installer through a FileProvider URI. Background results reach the views through ui,
 * which drops them after close.
 */
package com.draretra.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class InAppUpdate {
  /**
   * Maximum APK size in bytes, checked against both the declared Content-Length and the bytes
   * actually read.
   */
  private static final int LIMIT = 20_000_000;
  private final Activity activity;
  private final String origin;
  private final SharedPreferences prefs;
  private final File directory;
  /**
   * A single thread runs the release check and downloads one at a time, in submission order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final LinearLayout panel;
  private final TextView title;
  private final TextView version;
  private final ProgressBar progress;
  private final TextView status;
  private final Button action;
  /**
   * Starts true, so back is blocked behind the "Checking" panel until a check ends in unlock.
   */
  private boolean locked = true;
  private boolean checking;
  private boolean downloading;
  private boolean waitingPermission;
  /**
   * Volatile because the download loop on the executor thread reads it to abort.
   */
  private volatile boolean destroyed;
  /**
   * elapsedRealtime of the last started check; 0 means no check has run yet.
   */
  private long lastCheck;
  private JSONObject release;
  /**
   * A verified staged APK; when non-null, the action button installs instead of downloading.
   */
  private File ready;

  InAppUpdate(Activity activity, FrameLayout root, String origin) {
    this.activity = activity;
    this.origin = origin;
    prefs = activity.getSharedPreferences("in_app_updates", Context.MODE_PRIVATE);
    directory = new File(activity.getFilesDir(), "app-updates");
    directory.mkdirs();
    // Removes a staged APK left over from an update that has since been installed.
    cleanupInstalled(activity);
    panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER);
    panel.setPadding(dp(30), dp(30), dp(30), dp(30));
    panel.setBackgroundColor(Color.WHITE);
    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.drawable.app_icon);
    panel.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
    title = text("Maple Crafts", 24);
    version = text("", 17);
    progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setIndeterminate(true);
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(240), dp(8));
    progressParams.topMargin = dp(24);
    panel.addView(progress, progressParams);
    status = text("Checking for updates…", 15);
    action = new Button(activity);
    action.setText("Update");
    LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(dp(240), dp(52));
    actionParams.topMargin = dp(20);
    panel.addView(action, actionParams);
    action.setVisibility(View.GONE);
    action.setOnClickListener(v -> {
      if (ready != null) {
        install();
      } else {
        download();
      }
    });
    root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // A cached newer release is shown at once, so the panel blocks even when offline; malformed
    // cached JSON is ignored and the checking state stays.
    try {
      JSONObject stored = new JSONObject(prefs.getString("release", "{}"));
      if (valid(stored) && stored.optInt("versionCode") > BuildConfig.VERSION_CODE) {
        show(stored);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Converts density-independent units to pixels, e.g. 30 at density 2.0 gives 60.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Each label is appended to the panel as it is created, so constructor order sets the layout
   * order.
   */
  private TextView text(String value, int size) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(0xFF242424);
    view.setGravity(Gravity.CENTER);
    view.setPadding(0, dp(12), 0, 0);
    panel.addView(view);
    return view;
  }

  /**
   * optInt returns 0 for a missing code, so a release without versionCode, without versionName, or
   * with a url that UpdateRules.releasePath rejects is invalid.
   */
  private boolean valid(JSONObject release) {
    int code = release.optInt("versionCode");
    return code > 0 && release.optString("versionName").length() > 0
      && UpdateRules.releasePath(BuildConfig.APP_ROLE, code, release.optString("url"));
  }

  boolean blocksBack() { return locked; }

  void resume() {
    if (destroyed) return;
    cleanupInstalled(activity);
    // On return from the install-permission settings screen, installation is retried if permission
    // is now granted.
    if (waitingPermission) {
      waitingPermission = false;
      if (activity.getPackageManager().canRequestPackageInstalls()) install();
      else status.setText("Allow installation from Maple Crafts, then tap Install.");
    }
    // A pending newer release locks the app again each time it resumes.
    if (release != null && release.optInt("versionCode") > BuildConfig.VERSION_CODE) {
      locked = true;
      panel.setVisibility(View.VISIBLE);
    }
    long now = SystemClock.elapsedRealtime();
    // Throttle example: with lastCheck 100000 and now 120000 the gap is 20000 < 30000, so no check
    // runs; lastCheck 0 always passes unless a check or download is running.
    if (checking || downloading || lastCheck != 0 && now - lastCheck < 30_000) return;
    lastCheck = now;
    checking = true;
    io.execute(() -> {
      JSONObject found = null;
      boolean ok = false;
      HttpURLConnection connection = null;
      try {
        connection = connection(origin + "/api/app-release?role=" + BuildConfig.APP_ROLE);
        // Redirects are not followed, so a 3xx response also counts as failure.
        if (connection.getResponseCode() != 200) throw new IOException();
        try (InputStream body = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] chunk = new byte[2048];
          int read;
          while ((read = body.read(chunk)) != -1) {
            output.write(chunk, 0, read);
            // Bodies over 16,384 bytes abort the check.
            if (output.size() > 16_384) throw new IOException();
          }
          JSONObject payload = new JSONObject(output.toString("UTF-8"));
          // A payload without "release" leaves found null but still succeeds, meaning no update is
          // offered.
          found = payload.optJSONObject("release");
          // An invalid release is a failure, not "no update", so the cached release is kept.
          if (found != null && !valid(found)) throw new IOException();
          ok = true;
        }
      } catch (Exception ignored) {
      } finally {
        if (connection != null) connection.disconnect();
      }
      final JSONObject result = found;
      final boolean finished = ok;
      ui(() -> {
        checking = false;
        if (finished) {
          SharedPreferences.Editor editor = prefs.edit();
          // A successful check replaces or clears the cached release.
          if (result == null) editor.remove("release").apply(); else editor.putString("release", result.toString()).apply();
          if (result != null && result.optInt("versionCode") > BuildConfig.VERSION_CODE) {
            show(result);
            return;
          }
        } else if (release != null && release.optInt("versionCode") > BuildConfig.VERSION_CODE) {
          status.setText("Update required. Connect to the internet and tap Update.");
          return;
        }
        unlock();
      });
    });
  }

  private HttpURLConnection connection(String address) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    connection.setConnectTimeout(8_000);
    connection.setReadTimeout(12_000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    return connection;
  }

  private void ui(Runnable task) {
    activity.runOnUiThread(() -> {
      // Work posted after close, or while the activity is finishing, is dropped.
      if (!destroyed && !activity.isFinishing()) task.run();
    });
  }

  private void unlock() {
    // Clearing release stops resume from locking again.
    release = null;
    locked = false;
    panel.setVisibility(View.GONE);
  }

  private void show(JSONObject value) {
    // Ignored during a download so a refresh cannot reset the progress UI.
    if (downloading) return;
    release = value;
    locked = true;
    panel.setVisibility(View.VISIBLE);
    title.setText("Maple Crafts\nNew Version Update");
    version.setText("Version " + value.optString("versionName"));
    progress.setVisibility(View.GONE);
    action.setVisibility(View.VISIBLE);
    action.setEnabled(true);
    ready = null;
    int code = value.optInt("versionCode");
    File candidate = new File(directory, "update-" + code + ".apk");
    // A staged file is reused only if it belongs to this exact code, passes verify and matches the
    // saved hash; any failure leaves ready null and offers a fresh download.
    if (candidate.isFile() && prefs.getInt("pendingCode", 0) == code) {
      try {
        verify(candidate, code);
        if (digest(candidate).equals(prefs.getString("pendingHash", ""))) ready = candidate;
      } catch (Exception ignored) {
      }
    }
    action.setText(ready == null ? "Update" : "Install");
    status.setText(ready == null ? "Install the latest version to continue." : "Download complete. Tap Install to update.");
  }

  private void download() {
    if (release == null || downloading) return;
    // The release is captured so a later show cannot change the download target.
    JSONObject target = release;
    int code = target.optInt("versionCode");
    downloading = true;
    action.setEnabled(false);
    progress.setVisibility(View.VISIBLE);
    progress.setIndeterminate(true);
    status.setText("Downloading update…");
    io.execute(() -> {
      // Data goes to a .part file that becomes the .apk only after every check passes.
      File partial = new File(directory, "update-" + code + ".part");
      File apk = new File(directory, "update-" + code + ".apk");
      HttpURLConnection connection = null;
      try {
        connection = connection(origin + target.optString("url"));
        if (connection.getResponseCode() != 200) throw new IOException("Download failed. Please retry.");
        long declared = connection.getContentLengthLong();
        // An unknown length arrives as -1 and passes here; the running count below still enforces
        // LIMIT.
        if (declared > LIMIT) throw new IOException("Update file is too large.");
        long received = 0;
        int lastProgress = -1;
        try (InputStream body = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
          byte[] chunk = new byte[32 * 1024];
          int read;
          while ((read = body.read(chunk)) != -1) {
            if (destroyed) throw new IOException("Download interrupted.");
            received += read;
            // Checked before writing, so at most LIMIT bytes reach the file.
            if (received > LIMIT) throw new IOException("Update file is too large.");
            output.write(chunk, 0, read);
            if (declared > 0) {
              // E.g. 5,000,000 of 20,000,000 bytes gives 25; a UI update is posted only when the
              // whole percent changes.
              int percent = (int) (received * 100 / declared);
              if (percent != lastProgress) {
                lastProgress = percent;
                ui(() -> {
                  progress.setIndeterminate(false);
                  progress.setProgress(percent);
                  status.setText("Downloading update… " + percent + "%");
                });
              }
            }
          }
          // Flushes the file to storage before it is verified and hashed.
          output.getFD().sync();
        }
        // Rejects an empty body and, when a length was declared, any mismatch: declared 1000 with
        // 900 received fails; with length -1 only an empty body fails.
        if (received == 0 || declared >= 0 && received != declared) throw new IOException("Download interrupted. Please retry.");
        verify(partial, code);
        String saved = digest(partial);
        // If renameTo fails, Files.move replaces any existing .apk.
        if (!partial.renameTo(apk)) {
          Files.move(partial.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The installed app's signers are saved so cleanupInstalled can compare them once the
        // update is installed.
        SortedSet<String> signers = signers(activity.getPackageManager().getPackageInfo(activity.getPackageName(), flags()));
        // commit is synchronous, so a failed write becomes a download error.
        if (!prefs.edit().putInt("pendingCode", code).putString("pendingHash", saved).putString("pendingSigners", signers.toString()).commit()) throw new IOException("Could not save update. Please retry.");
        ui(() -> {
          downloading = false;
          ready = apk;
          progress.setVisibility(View.GONE);
          status.setText("Download complete. Tap Install to update.");
          action.setText("Install");
          action.setEnabled(true);
        });
      } catch (Exception error) {
        // The .part file is deleted on any failure, and the error's message is shown or a generic
        // retry text if it has none.
        partial.delete();
        ui(() -> {
          downloading = false;
          progress.setVisibility(View.GONE);
          status.setText(error.getMessage() == null ? "Download failed. Please retry." : error.getMessage());
          action.setText("Update");
          action.setEnabled(true);
        });
      } finally {
        if (connection != null) connection.disconnect();
      }
    });
  }

  private void install() {
    if (ready == null || release == null) return;
    try {
      // The staged file is verified again right before the installer is opened.
      int code = release.optInt("versionCode");
      verify(ready, code);
      if (!digest(ready).equals(prefs.getString("pendingHash", ""))) {
        throw new IOException("Update verification failed. Download again.");
      }
      // Without the per-app unknown-sources permission, the settings screen opens and
      // waitingPermission makes resume retry.
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        waitingPermission = true;
        status.setText("Allow installation from Maple Crafts, then return here.");
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
        return;
      }
      // FileProvider needs a provider registered under the package name plus ".updates" whose
      // paths cover the update directory.
      Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", ready);
      Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The URI is also set as clip data so the read grant travels with it.
      intent.setClipData(ClipData.newRawUri("Maple Crafts update", uri));
      activity.startActivity(intent);
      status.setText("Confirm installation on your phone. This update is required to continue.");
    } catch (Exception error) {
      status.setText(error.getMessage() == null ? "Could not open installer. Please retry." : error.getMessage());
    }
  }

  /**
   * API 28 and later reads signing certificates; older versions read the legacy signatures.
   */
  private static int flags() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? PackageManager.GET_SIGNING_CERTIFICATES
      : PackageManager.GET_SIGNATURES;
  }

  private static long code(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Returns the SHA-256 hex of each signer certificate in a sorted set, so toString gives a stable
   * order for comparison; throws when no signers are found.
   */
  private static SortedSet<String> signers(PackageInfo info) throws Exception {
    Signature[] values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
      : info.signatures;
    if (values == null || values.length == 0) throw new IOException("Cannot verify update signature.");
    SortedSet<String> result = new TreeSet<>();
    for (Signature value : values) result.add(hex(MessageDigest.getInstance("SHA-256").digest(value.toByteArray())));
    return result;
  }

  /**
   * Fails when the archive cannot be parsed or UpdateRules.compatible rejects its package name,
   * versions, expected code or signers against the installed app.
   */
  private void verify(File candidate, int code) throws Exception {
    PackageManager pm = activity.getPackageManager();
    PackageInfo downloaded = pm.getPackageArchiveInfo(candidate.getAbsolutePath(), flags());
    PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags());
    if (downloaded == null || !UpdateRules.compatible(
      activity.getPackageName(), downloaded.packageName, code(installed), code(downloaded),
      code, signers(installed), signers(downloaded))) {
      throw new IOException("This update does not match your app. Contact Maple Crafts.");
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    // Masking with 255 turns a signed byte into 0 to 255, e.g. -1 becomes "ff".
    for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 255));
    return result.toString();
  }

  private String digest(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] chunk = new byte[32 * 1024];
      int read;
      while ((read = input.read(chunk)) != -1) digest.update(chunk, 0, read);
    }
    return hex(digest.digest());
  }

  /**
   * The pending entries are cleared only once the staged APK is gone or deleted; any exception
   * leaves them for a later call.
   */
  static void cleanupInstalled(Context context) {
    SharedPreferences updates = context.getSharedPreferences("in_app_updates", Context.MODE_PRIVATE);
    File updateDirectory = new File(context.getFilesDir(), "app-updates");
    int code = updates.getInt("pendingCode", 0);
    // A code of 0 or less means nothing is staged.
    if (code <= 0) return;
    try {
      PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), flags());
      if (UpdateRules.mayDelete(
        code(installed), code, signers(installed).toString(), updates.getString("pendingSigners", ""))) {
        File installedApk = new File(updateDirectory, "update-" + code + ".apk");
        if (!installedApk.exists() || installedApk.delete())
          updates.edit().remove("pendingCode").remove("pendingHash").remove("pendingSigners").commit();
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Marks the object destroyed so queued UI work is dropped and the download loop stops, then
   * interrupts the executor thread.
   */
  void close() {
    destroyed = true;
    io.shutdownNow();
  }
}
