/*
 * Checks push registration against the portal started on sample data, with the notification
 * permission granted. A page finish without a session cookie stores no binding. With the sample
 * session cookie set, registration stores a binding whose token and user match the saved
 * preferences. A page request through the bridge then adds a second binding, and turning push off
 * through the bridge clears the stored binding and the enabled flag.
 */
package com.draretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.draretra.portal.Portal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebasePushTest {
  @Test public void loggedInPageRegistersAndThePageCanReRegisterOrTurnPushOff() throws Exception {
    Portal portal = Host.portal();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity app = Host.launch().get();
    WebView web = Host.web(app);
    SharedPreferences preferences = app.getSharedPreferences("message-notifications", Context.MODE_PRIVATE);

    // No session cookie yet, so this finish must register nothing.
    shadowOf(web).getWebViewClient().onPageFinished(web, BuildConfig.DEFAULT_SERVER);
    assertFalse(preferences.contains("pushBinding"));
    assertTrue(portal.bindings.isEmpty());

    // The cookie on DEFAULT_SERVER is what lets the next page finish register.
    CookieManager.getInstance().setCookie(BuildConfig.DEFAULT_SERVER, "sc_session=sample-session");
    shadowOf(web).getWebViewClient().onPageFinished(web, BuildConfig.DEFAULT_SERVER);
    // Registration runs on the app's own threads, so the test waits for the fingerprint before
    // reading the binding.
    Host.await(() -> preferences.contains("pushFingerprint"));
    JSONObject binding = portal.bindings.get(preferences.getString("pushBinding", ""));
    assertEquals(preferences.getString("fcmDeviceToken", ""), binding.getString("token"));
    assertEquals("Asha Verma", binding.getString("user"));
    assertEquals("Asha Verma", preferences.getString("user", ""));

    MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("SinghApp");
    // The login's own registration may still be finishing, which drops the page's call, so the
    // page asks again until the app has saved a new binding.
    String first = preferences.getString("pushBinding", "");
    // Returns true once the stored binding has changed; otherwise it asks again and keeps waiting,
    // up to Host.await's 15-second limit.
    Host.await(() -> {
      if (!preferences.getString("pushBinding", "").equals(first)) return true;
      page.notifications(true);
      return false;
    });
    // Two bindings: the one made at login and the one the page asked for.
    assertEquals(2, portal.bindings.size());
    page.notifications(false);
    // getBoolean defaults to true here, so a missing key would fail this check; only an explicit
    // false passes.
    assertFalse(preferences.getBoolean("enabled", true));
    assertFalse(preferences.contains("pushBinding"));
  }
}
