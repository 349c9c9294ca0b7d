/*
 * Keeps files shared into the app by send intents in a private share-inbox folder with a JSON
 * index. It then passes them to the hosted web page one at a time, as Base64 inside JavaScript
 * callbacks. capture copies incoming content on one background thread, while command answers the
 * page's requests to list, stream, acknowledge or discard items. items and cursor are guarded by
 * this object's monitor, and the synchronized (this) blocks inside the lambdas take that same
 * lock.
 */
package com.draretra.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedInbox {
    private static final int MAX_FILES = 20;
    private static final long MAX_FILE_BYTES = 8000000L;
    private static final String ORIGIN = "https://customer-portal.example";
    private final Activity activity;
    private final File folder;
    private final File index;
    /**
     * A single thread runs copies and reads in submission order, so one capture's limit check and
     * later add never interleave with another capture.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Index of the next item sendNext delivers; removals before it shift it back so it keeps
     * pointing at the same unsent item.
     */
    private int cursor = 0;

    SharedInbox(Activity activity) {
        this.activity = activity;
        folder = new File(activity.getFilesDir(), "share-inbox");
        folder.mkdirs();
        index = new File(folder, "index.json");
        // Reloads the index and keeps only entries whose 36-character id has an existing file. A
        // missing index leaves the list empty, and a malformed entry stops loading while keeping
        // earlier entries.
        try {
            JSONArray saved = new JSONArray(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject item = saved.getJSONObject(i);
                String id = item.optString("id");
                if (id.matches("[a-f0-9-]{36}") && new File(folder, id).isFile()) items.add(item);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The whole list goes to index.tmp and is synced to disk before it replaces index.json, so a
     * failed write leaves the previous index in place.
     */
    private synchronized void save() {
        try {
            File temporary = new File(folder, "index.tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(new JSONArray(items).toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), index.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    void capture(Intent intent, Runnable ready) {
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) { ready.run(); return; }
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> streamed = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streamed != null) uris.addAll(streamed);
        } else {
            Uri streamed = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (streamed != null) uris.add(streamed);
        }
        // Clip data is read only when the stream extras gave no URIs.
        if (uris.isEmpty() && intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                Uri uri = intent.getClipData().getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        String fallbackType = intent.getType();
        io.execute(() -> {
            int rejected = 0;
            for (Uri uri : uris) {
                File out = null;
                try {
                    // Each rejection is raised as an IOException, so the catch below deletes any
                    // partial file and counts the rejection.
                    if (!"content".equals(uri.getScheme())) throw new IOException();
                    // The limit counts files already stored from earlier shares, not just this
                    // batch, and is checked before any copying.
                    synchronized (this) { if (items.size() >= MAX_FILES) throw new IOException(); }
                    String name = "Shared attachment", type = activity.getContentResolver().getType(uri);
                    if (type == null) type = fallbackType == null ? "application/octet-stream" : fallbackType;
                    try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                    }
                    if (name == null || name.isEmpty()) name = "Shared attachment";
                    String id = UUID.randomUUID().toString();
                    out = new File(folder, id);
                    long size = 0;
                    try (InputStream input = activity.getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(out)) {
                        byte[] buffer = new byte[16384];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            size += count;
                            // The total is checked before writing, so a file over 8000000 bytes is
                            // abandoned and the chunk that crossed the limit is never written.
                            if (size > MAX_FILE_BYTES) throw new IOException();
                            output.write(buffer, 0, count);
                        }
                    }
                    if (size == 0) throw new IOException();
                    JSONObject item = new JSONObject().put("id", id).put("name", name.substring(0, Math.min(name.length(), 150))).put("type", type);
                    // The entry is added and the index saved only after a complete non-empty copy,
                    // so the index never lists a half-written file.
                    synchronized (this) { items.add(item); save(); }
                } catch (Exception ignored) {
                    if (out != null) out.delete();
                    rejected++;
                }
            }
            int count = rejected;
            // ready runs on the UI thread once every URI in the batch has been tried, with a
            // single toast if any were rejected.
            activity.runOnUiThread(() -> {
                if (count > 0) Toast.makeText(activity, "Some attachments could not be added. Maximum 20 files, 8 MB each.", Toast.LENGTH_LONG).show();
                ready.run();
            });
        });
    }

    private void script(WebView web, String code) {
        if (activity.isFinishing() || web == null) return;
        // getPort gives -1 when no port is written, so a page on ORIGIN's host with no explicit
        // port matches; other schemes, hosts or ports get no script.
        Uri url = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
        Uri origin = Uri.parse(ORIGIN);
        if ("https".equals(url.getScheme()) && Objects.equals(url.getHost(), origin.getHost()) && url.getPort() == origin.getPort()) web.evaluateJavascript(code, null);
    }

    /**
     * peek lists the stored items, ready restarts delivery from the first item, next continues it,
     * cancel deletes every file and entry, and done/<id> removes one item by id.
     */
    synchronized void command(String command, WebView web) {
        if (command.equals("peek")) script(web, "window.SinghShareList?.(" + new JSONArray(items).toString() + ")");
        else if (command.equals("ready") || command.equals("next")) { if (command.equals("ready")) cursor = 0; sendNext(web); }
        else if (command.equals("cancel")) {
            for (JSONObject item : items) new File(folder, item.optString("id")).delete();
            items.clear(); cursor = 0; save();
        } else if (command.startsWith("done/")) {
            String id = command.substring(5);
            // With items A, B, C and cursor 2, done/A removes index 0 and lowers cursor to 1,
            // which still points at C.
            for (int i = 0; i < items.size(); i++) if (items.get(i).optString("id").equals(id)) { items.remove(i); if (i < cursor) cursor--; new File(folder, id).delete(); save(); break; }
        }
    }

    private synchronized void sendNext(WebView web) {
        if (cursor >= items.size()) { script(web, "window.SinghShareLoaded?.()"); return; }
        // The cursor advances before the read, so an item whose file cannot be read is skipped by
        // later next calls until ready resets it.
        JSONObject item = items.get(cursor++);
        io.execute(() -> {
            try {
                byte[] bytes = Files.readAllBytes(new File(folder, item.getString("id")).toPath());
                if (bytes.length > MAX_FILE_BYTES) throw new IOException();
                // The data goes into a copy of the item, so the Base64 payload never enters the
                // stored list or the index.
                JSONObject message = new JSONObject(item.toString()).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                activity.runOnUiThread(() -> script(web, "window.SinghShareReceive?.(" + message.toString() + ")"));
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "Shared file unavailable. Please share it again.", Toast.LENGTH_LONG).show());
            }
        });
    }

    void close() { io.shutdown(); }
}
