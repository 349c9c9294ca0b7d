package com.draretra.app;

import android.app.Activity;
import android.view.View;

import com.draretra.portal.Portal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the app under Robolectric, its host here, against the portal
 * stand-in on the sample data, and prints what the screen shows. Not named as a test, so the test
 * run leaves it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    Portal.start(Host.SAMPLE);
    Activity app = Host.launch().get();
    View panel = Host.panel(app);
    Host.await(() -> panel.getVisibility() != View.VISIBLE || !Host.texts(panel).contains("Checking for updates…"));
    System.out.println("Page: " + Host.web(app).getUrl());
    System.out.println(panel.getVisibility() == View.VISIBLE ? "Update panel: up, showing " + Host.texts(panel) : "Update panel: down");
  }
}
