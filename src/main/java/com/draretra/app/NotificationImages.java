/*
 * Supplies the bitmaps and extras that push notifications use. fetch downloads notification media
 * with a bearer token and a size limit, decodes it at reduced resolution and keeps it in a shared
 * in-memory cache. logo returns a bundled app icon and person draws a placeholder silhouette.
 * fetch returns null instead of throwing on any failure, so callers can fall back to another
 * image.
 */
package com.draretra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class NotificationImages {
    private static final String ORIGIN = "https://customer-portal.example";
    /**
     * Capacity is counted in bytes, about 4 MiB, because sizeOf reports each bitmap's byte count
     * instead of one unit per entry.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    static Bundle branding() {
        Bundle extras = new Bundle();
        extras.putBoolean("android.app.preferSmallIcon", false);
        return extras;
    }

    static Bitmap fetch(String path, String token, int size) {
        // Only media paths ending in a 36-character hex-and-dash id are fetched; anything else,
        // including an empty string, yields null without a request.
        if (!path.matches("/api/notifications/media/[a-f0-9-]{36}")) return null;
        // The target size is part of the key, so the same media fetched at 128 and at 720 is
        // cached as two separate bitmaps.
        String key = path + ":" + size;
        Bitmap cached = cache.get(key);
        if (cached != null) return cached;
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setInstanceFollowRedirects(false);
        } catch (Exception e) { return null; }
        try {
            // A declared length over 8000000 is rejected before reading; an unknown length (-1)
            // passes and is capped by the loop below.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > 8000000L) return null;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                    if (bytes.size() > 8000000) return null;
                }
                byte[] data = bytes.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (options.outWidth <= 0 || options.outHeight <= 0) return null;
                int sample = 1;
                while (Math.max(options.outWidth, options.outHeight) / sample > size * 2) sample *= 2;
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                // RGB_565 stores two bytes per pixel and no alpha, so cached bitmaps take half the
                // memory of ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (result != null) cache.put(key, result);
                return result;
            }
        } catch (Exception e) { return null; }
        finally { connection.disconnect(); }
    }

    static Bitmap logo(Context context) { return BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon); }

    /**
     * Draws a 128x128 placeholder: a pale disc, a darker head circle and a body oval whose bottom
     * runs past the canvas edge and is clipped.
     */
    static Bitmap person() {
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffeeeae5);
        canvas.drawCircle(64, 64, 64, paint);
        paint.setColor(0xffa7a19a);
        canvas.drawCircle(64, 43, 23, paint);
        canvas.drawOval(22, 71, 106, 139, paint);
        return bitmap;
    }
}
