/*
 * Checks that NotificationImages.fetch returns a bitmap only for a plain media path. Adding a
 * query string or passing an empty path yields null, and a large image is decoded at reduced size.
 */
package com.draretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.draretra.portal.Portal;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationImagesTest {
  private static final String MEDIA = "/api/notifications/media/3f2b8c1e-5d4a-4e7b-9c6f-1a2b3c4d5e6f";

  @Test public void onlyMediaPathsAreFetched() throws Exception {
    Host.portal();
    String token = Host.token();
    assertNotNull(NotificationImages.fetch(MEDIA, token, 64));
    // The same path with a query string appended is refused.
    assertNull(NotificationImages.fetch(MEDIA + "?size=64", token, 64));
    assertNull(NotificationImages.fetch("", token, 64));
  }

  @Test public void largeImagesAreSampledDownToTwiceTheSize() throws Exception {
    Portal portal = Host.portal();
    String id = "4a2b8c1e-5d4a-4e7b-9c6f-1a2b3c4d5e6f";
    ImageIO.write(new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB), "png", new File(portal.data, "media/" + id));
    // A 1000×600 image at size 100 must come back 125×75, a sample factor of 8 (1000/8 = 125,
    // 600/8 = 75).
    Bitmap image = NotificationImages.fetch("/api/notifications/media/" + id, Host.token(), 100);
    assertEquals(125, image.getWidth());
    assertEquals(75, image.getHeight());
  }
}
