package com.draretra.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.draretra.portal.Portal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests and the start share: the portal stand-in on its data, the app launched as the
 * launcher does, its screen, and waiting for the app's own threads.
 */
final class Host {
  static final File SAMPLE = new File("stubs/portal/data");

  /** The portal stand-in on a fresh copy of the sample data, which a test may add to. */
  static Portal portal() throws Exception {
    Path copy = Files.createTempDirectory("portal");
    try (var files = Files.walk(SAMPLE.toPath())) {
      for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, copy.resolve(SAMPLE.toPath().relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
    }
    return Portal.start(copy.toFile());
  }

  /** The bearer token that the portal gives the sample session. */
  static String token() throws Exception {
    return NotificationHttp.request("/api/notification-session", null, "sc_session=sample-session", true).getString("token");
  }

  static ActivityController<MainActivity> launch() {
    Context app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  static WebView web(Activity activity) { return (WebView) root(activity).getChildAt(0); }

  /** The update panel that InAppUpdate lays over the page. */
  static ViewGroup panel(Activity activity) { return (ViewGroup) root(activity).getChildAt(1); }

  private static ViewGroup root(Activity activity) { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

  /** The texts that the view shows, buttons included. */
  static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) return texts;
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return texts;
  }

  /** Runs the main looper until the app's worker threads have brought the condition about. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }
}
