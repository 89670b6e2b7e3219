/*
 * Takes a file from the web page in pieces over a message channel, stages it in the app cache,
 * then asks the user where to save it and copies it there on a background thread. connect() sets
 * up the channel and receive() runs the start, chunk and finish sequence. The owning activity must
 * pass the document picker result to result() before the copy can begin. Each session ends with a
 * single status string sent back to the page: error, cancelled or saved.
 */
package com.dravaren.preview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

final class AndroidExport {
    /**
     * Request code for the document picker; MainActivity routes results with this code to
     * result(), so it must differ from the activity's file-chooser code.
     */
    static final int REQUEST = 32;
    /**
     * Upper bound on the declared export size, 10 * 1024 * 1024 = 10485760 bytes.
     */
    private static final int LIMIT = 10 * 1024 * 1024;
    private final Activity owner;
    private WebMessagePort port;
    private File staging;
    private FileOutputStream stream;
    private String name;
    private String mime;
    /**
     * Byte count declared by start; finish is accepted only when received equals it exactly.
     */
    private int expected;
    private int received;
    /**
     * True while the picker is open; receive() drops every message during that time, and
     * clearFile() resets it.
     */
    private boolean choosing;

    AndroidExport(Activity owner) {
        this.owner = owner;
    }

    void connect(WebView view, Uri origin) {
        // Releases any earlier port and staged file, so each page load starts a fresh export
        // session.
        close();
        WebMessagePort[] ports = view.createWebMessageChannel();
        port = ports[0];
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort from, WebMessage message) {
                // Ignores callbacks from a port that has since been replaced by a newer connect().
                if (from != port) return;
                try {
                    String data = message.getData();
                    // Caps the raw message at 70000 chars, which leaves room for the JSON wrapper
                    // around a chunk of up to 65536 chars.
                    if (data == null || data.length() > 70000) throw new IOException("Invalid export message");
                    receive(new JSONObject(data));
                } catch (Exception ignored) {
                    clearFile();
                    reply("error");
                }
            }
        });
        // Hands the other end of the channel to the page; WebView delivers it only if the loaded
        // page matches origin.
        view.postWebMessage(new WebMessage("khorram-android-export", new WebMessagePort[]{ports[1]}), origin);
    }

    // Export protocol: "start" opens a staging file, "chunk" appends Base64 data, "finish" asks for a target document.
    private void receive(JSONObject value) throws Exception {
        String action = value.getString("action");
        // While the picker is open, messages are dropped without any reply.
        if (choosing) return;
        if ("start".equals(action)) {
            clearFile();
            name = value.getString("name");
            mime = value.getString("type");
            expected = value.getInt("size");
            // Only these three fixed name and MIME pairs are accepted, so the picker title and
            // type always come from this list.
            boolean allowed = ("khorram-agenda.ics".equals(name) && "text/calendar".equals(mime))
                || ("khorram-agenda-encrypted.json".equals(name) && "application/json".equals(mime))
                || ("khorram-building-statement.csv".equals(name) && "text/csv".equals(mime));
            // For example, a declared size of 0 or 10485761 is rejected before any file is
            // created.
            if (!allowed || expected < 1 || expected > LIMIT) throw new IOException("Invalid export constraints");
            staging = File.createTempFile("agenda-export-", ".tmp", owner.getCacheDir());
            stream = new FileOutputStream(staging);
        } else if ("chunk".equals(action) && stream != null) {
            String encoded = value.getString("data");
            // A 65536-char Base64 chunk decodes to at most 49152 bytes.
            if (encoded.length() > 65536) throw new IOException("Export chunk too large");
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            received += bytes.length;
            // The total is checked before writing: with expected 100, chunks of 60 and 50 bytes
            // fail on the second one, and it is never written.
            if (received > expected) throw new IOException("Export size mismatch");
            stream.write(bytes);
        } else if ("finish".equals(action) && stream != null && received == expected) {
            // The stream is closed before the picker opens, so the staged file is complete when
            // result() copies it.
            stream.close();
            stream = null;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE, name);
            choosing = true;
            owner.startActivityForResult(intent, REQUEST);
        } else {
            throw new IOException("Invalid export message");
        }
    }

    void result(int code, Intent intent) {
        // Ignores stray results, and results that arrive after clearFile() has reset the session.
        if (!choosing || staging == null) return;
        choosing = false;
        if (code != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            clearFile();
            reply("cancelled");
            return;
        }
        Uri target = intent.getData();
        // Hands the staged file and the current port to the copy thread as locals, then clears the
        // fields so a later start or clearFile() cannot delete the file mid-copy.
        File source = staging;
        WebMessagePort destination = port;
        staging = null;
        received = 0;
        new Thread(() -> {
            String status;
            try (FileInputStream input = new FileInputStream(source);
                 OutputStream output = owner.getContentResolver().openOutputStream(target, "w")) {
                if (output == null) throw new IOException("Missing export target");
                byte[] buffer = new byte[16384];
                int length;
                while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
                status = "saved";
            } catch (Exception ignored) {
                status = "error";
            } finally {
                // The staged copy is deleted whatever the outcome.
                source.delete();
            }
            String outcome = status;
            owner.runOnUiThread(() -> {
                // Replies only if the channel is still the one that began this export; after a
                // reload the outcome is dropped.
                if (destination == port) reply(outcome);
            });
        }, "khorram-export").start();
    }

    private void reply(String status) {
        if (port != null) port.postMessage(new WebMessage(status));
    }

    private void clearFile() {
        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) { }
        }
        stream = null;
        if (staging != null) staging.delete();
        staging = null;
        received = 0;
        // Resetting choosing here makes result() ignore a picker result that arrives later.
        choosing = false;
    }

    void close() {
        clearFile();
        if (port != null) port.close();
        port = null;
    }
}
