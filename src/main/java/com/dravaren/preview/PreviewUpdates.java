/*
 * Checks an HTTPS channel for a newer build of the running app, downloads that build, verifies it
 * and hands it to the system installer. While the activity is in the foreground, a main-thread
 * Handler re-runs check every minute. The channel URL and the time of the last check persist in
 * private preferences. check fetches JSON metadata on a worker thread, validates it and offers a
 * dialog. download streams the APK into the cache, compares its SHA-256, package, version and
 * signers with the installed app, then stages it for UpdateFileProvider. Each worker ends through
 * finish, which clears busy on the UI thread.
 */
package com.dravaren.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PreviewUpdates {
    static final String APK = "verified-preview.apk";
    private static final String CHANNEL = "channel";
    /**
     * Download cap of 48 MiB (50,331,648 bytes); copy aborts as soon as the running total passes
     * it.
     */
    private static final int APK_LIMIT = 48 * 1024 * 1024;
    /**
     * Serves both as the repost delay of periodicCheck and as the minimum gap between automatic
     * checks.
     */
    private static final long CHECK_INTERVAL = 60_000L;
    private final Activity owner;
    private final SharedPreferences preferences;
    private final Handler scheduler = new Handler(Looper.getMainLooper());
    /**
     * Set before a worker thread starts and cleared only in finish, so a second check or download
     * cannot begin while one is running.
     */
    private boolean busy;
    private boolean foreground;
    /**
     * Highest version already shown in a prompt, kept only in memory; it is reset to 0 when the
     * channel changes so the new channel can announce again.
     */
    private int announcedVersion;
    /**
     * Reposts itself after each run until pause clears foreground and removes pending callbacks.
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            if (!foreground) return;
            check(false);
            scheduler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    PreviewUpdates(Activity owner) {
        this.owner = owner;
        preferences = owner.getSharedPreferences("preview-updates", Activity.MODE_PRIVATE);
    }

    /**
     * Removing pending callbacks first keeps repeated resume calls from stacking two reposting
     * loops; the immediate run may still be skipped by the checkedAt throttle.
     */
    void resume() {
        foreground = true;
        scheduler.removeCallbacks(periodicCheck);
        periodicCheck.run();
    }

    void pause() { foreground = false; scheduler.removeCallbacks(periodicCheck); }

    void open() {
        // With no channel saved, the configuration dialog is shown instead of the menu.
        if (preferences.getString(CHANNEL, "").isEmpty()) {
            configure();
            return;
        }
        new AlertDialog.Builder(owner)
                .setTitle("به‌روزرسانی اندروید")
                .setNegativeButton("بستن", null)
                .setNeutralButton("تنظیمات کانال", (d, w) -> configure())
                .setPositiveButton("بررسی نسخهٔ جدید", (d, w) -> check(true))
                .show();
    }

    private void configure() {
        EditText input = new EditText(owner);
        input.setSingleLine();
        input.setHint("https://…/latest-preview.json");
        input.setText(preferences.getString(CHANNEL, ""));
        new AlertDialog.Builder(owner)
                .setTitle("به‌روزرسانی اندروید")
                .setMessage("نشانی HTTPS کانال آزمایشی را وارد کنید. برای غیرفعال‌کردن بررسی، آن را خالی بگذارید.")
                .setView(input)
                .setNegativeButton("بستن", null)
                .setPositiveButton("ذخیره و بررسی", (d, w) -> {
                    String channel = input.getText().toString().trim();
                    try {
                        // An empty value is allowed and disables checking; a non-empty one must
                        // pass requireHttps, otherwise the catch shows a toast and nothing is
                        // saved.
                        if (!channel.isEmpty()) requireHttps(channel);
                        if (!channel.equals(preferences.getString(CHANNEL, ""))) announcedVersion = 0;
                        // Dropping checkedAt lets the next automatic check run at once against the
                        // new value.
                        preferences.edit().putString(CHANNEL, channel).remove("checkedAt").apply();
                        check(true);
                    } catch (Exception error) {
                        toast("نشانی کانال معتبر نیست.");
                    }
                })
                .show();
    }

    void check(boolean manual) {
        String channel = preferences.getString(CHANNEL, "");
        // A check or download in flight turns this into a silent no-op, even for manual requests.
        if (busy) return;
        if (channel.isEmpty()) { if (manual) toast("کانال به‌روزرسانی غیرفعال است."); return; }
        long lastCheck = preferences.getLong("checkedAt", 0);
        long now = System.currentTimeMillis();
        // Automatic checks are throttled; a clock set backwards allows an immediate check.
        if (!manual && now >= lastCheck && now - lastCheck < CHECK_INTERVAL) return;
        busy = true;
        // Stored before the request starts, so a failing channel is still retried no sooner than a
        // minute later by automatic checks.
        preferences.edit().putLong("checkedAt", now).apply();
        new Thread(() -> {
            try {
                URI source = requireHttps(channel);
                JSONObject metadata = metadata(source);
                PackageInfo current = installed();
                int remoteVersion = metadata.getInt("versionCode");
                String fileName = metadata.getString("file");
                String expectedSha256 = metadata.getString("sha256");
                // The metadata must name this app's package, a file name such as
                // khorram-suite-preview-1.2.3.apk and a 64-digit lowercase hex SHA-256; any other
                // value or a missing key ends up in the catch.
                if (!owner.getPackageName().equals(metadata.getString("applicationId"))
                        || !fileName.matches("khorram-suite-preview-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk")
                        || !expectedSha256.matches("[0-9a-f]{64}")) throw new IOException("Invalid channel");
                // Equal or older remote versions end the check, and only a manual check reports
                // it.
                if (remoteVersion <= versionOf(current)) { finish(() -> { if (manual) toast("نسخهٔ جدیدتری پیدا نشد."); }); return; }
                finish(() -> {
                    // The result is dropped if the activity went to the background or the channel
                    // changed during the request; with announcedVersion 12, an automatic check
                    // that finds 12 stays silent, while a manual one shows the dialog.
                    if (!foreground || !channel.equals(preferences.getString(CHANNEL, "")) || !manual && remoteVersion <= announcedVersion) return;
                    announcedVersion = remoteVersion;
                    // The APK location is the metadata file name resolved against the channel URL,
                    // so it sits beside the metadata document.
                    new AlertDialog.Builder(owner)
                            .setTitle("نسخهٔ جدید خرم سوئیت")
                            .setMessage("نسخهٔ " + remoteVersion + " برای دریافت آماده است. نصب با تأیید شما انجام می‌شود.")
                            .setNegativeButton("بعداً", null)
                            .setPositiveButton("دریافت و بررسی", (d, w) -> download(source.resolve(fileName), expectedSha256, remoteVersion))
                            .show();
                });
            } catch (Exception error) { finish(() -> { if (manual) toast("کانال به‌روزرسانی در دسترس نیست یا دادهٔ آن معتبر نیست."); }); }
        }, "khorram-update-check").start();
    }

    private void download(URI source, String expectedSha256, int expectedVersion) {
        if (busy) return;
        // Without install permission the user is sent to the per-app unknown-sources setting and
        // must check again afterward; busy stays unset on this path.
        if (!owner.getPackageManager().canRequestPackageInstalls()) {
            toast("اجازهٔ نصب برای خرم سوئیت را فعال کنید و دوباره بررسی کنید.");
            try { owner.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + owner.getPackageName()))); }
            catch (Exception ignored) { toast("تنظیمات نصب روی این دستگاه در دسترس نیست."); }
            return;
        }
        busy = true;
        new Thread(() -> {
            File temporary = null;
            try {
                // The random temporary file is deleted in the finally block; after a successful
                // rename nothing remains at its path, so the staged copy survives.
                temporary = File.createTempFile("update-", ".apk", owner.getCacheDir());
                HttpsURLConnection connection = connect(source);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temporary)) {
                    // The digest sees exactly the bytes written to disk, so the hash covers the
                    // stored file.
                    copy(input, output, digest, APK_LIMIT);
                } finally { connection.disconnect(); }
                // Decode the hex checksum from the channel metadata.
                byte[] expected = new byte[32];
                // The regex in check already guaranteed 64 hex digits, so parsing succeeds; the
                // byte cast wraps large values, e.g. "ff" gives 255 and then -1.
                for (int i = 0; i < expected.length; i++) expected[i] = (byte) Integer.parseInt(expectedSha256.substring(i * 2, i * 2 + 2), 16);
                if (!MessageDigest.isEqual(digest.digest(), expected)) throw new IOException("Checksum mismatch");
                PackageInfo update = owner.getPackageManager().getPackageArchiveInfo(temporary.getPath(), signingFlag());
                PackageInfo installedPackage = installed();
                // The archive must declare this package and exactly the announced version, be
                // newer than what is installed, and carry the same signer list as the installed
                // app.
                if (update == null || !owner.getPackageName().equals(update.packageName)
                        || versionOf(update) != expectedVersion || expectedVersion <= versionOf(installedPackage)
                        || signatures(installedPackage) == null || signatures(update) == null
                        || !Arrays.equals(signatures(installedPackage), signatures(update))) throw new IOException("APK identity mismatch");
                File staged = new File(owner.getCacheDir(), APK);
                // Staging under the fixed APK name is what makes the file reachable through
                // UpdateFileProvider.
                if (!temporary.renameTo(staged)) throw new IOException("Could not stage update");
                finish(() -> {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // The path /preview.apk is the single path UpdateFileProvider.file accepts;
                    // the read grant lets the installer open it.
                    install.setDataAndType(Uri.parse("content://" + owner.getPackageName() + ".updates/preview.apk"), "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try { owner.startActivity(install); }
                    catch (Exception ignored) { toast("نصب‌کنندهٔ اندروید در دسترس نیست."); }
                });
            } catch (Exception error) {
                finish(() -> toast("دریافت یا اعتبارسنجی نسخه کامل نشد."));
            } finally { if (temporary != null) temporary.delete(); }
        }, "khorram-update-download").start();
    }

    /**
     * Throws NameNotFoundException, which the callers' catch blocks report as a failed check or
     * download.
     */
    private PackageInfo installed() throws PackageManager.NameNotFoundException {
        return owner.getPackageManager().getPackageInfo(owner.getPackageName(), signingFlag());
    }

    /**
     * Picks the flag that fills the field read by signatures on the same API level.
     */
    private static int signingFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signatures(PackageInfo info) {
        // From P on, a null signingInfo yields null, which download treats as an identity
        // mismatch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return info.signatures;
        return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
    }

    @SuppressWarnings("deprecation")
    private static long versionOf(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static URI requireHttps(String value) throws Exception {
        URI uri = new URI(value);
        // Rejects other schemes, host-less URIs, embedded credentials, fragments and queries; a
        // malformed string throws URISyntaxException from the constructor.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null || uri.getQuery() != null)
            throw new IOException("Invalid HTTPS URI");
        return uri;
    }

    private static HttpsURLConnection connect(URI uri) throws Exception {
        // Re-validates the URI because download passes one resolved from metadata; with redirects
        // off, any 3xx response fails the 200 check.
        HttpsURLConnection connection = (HttpsURLConnection) requireHttps(uri.toString()).toURL().openConnection();
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(8_000);
        connection.setInstanceFollowRedirects(false);
        // getResponseCode already sends the request; callers receive an open connection and must
        // disconnect it.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) { connection.disconnect(); throw new IOException("Invalid response"); }
        return connection;
    }

    private static JSONObject metadata(URI uri) throws Exception {
        HttpsURLConnection connection = connect(uri);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Metadata bodies are capped at 16 KiB (16,384 bytes).
            copy(input, output, null, 16 * 1024);
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }

    private static void copy(InputStream input, OutputStream output, MessageDigest digest, int limit) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        // The total is checked before each write; with a limit of 16,384, two full 8,192-byte
        // reads pass, and any further byte throws.
        for (int read; (read = input.read(buffer)) != -1;) {
            total += read;
            if (total > limit) throw new IOException("Download too large");
            output.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
        }
    }

    /**
     * Every worker path ends here; busy is cleared even when the activity is finishing, but the
     * action is then skipped.
     */
    private void finish(Runnable action) {
        owner.runOnUiThread(() -> {
            busy = false;
            if (!owner.isFinishing() && !owner.isDestroyed()) action.run();
        });
    }

    /**
     * Must run on the UI thread; worker threads reach it only through finish.
     */
    private void toast(String message) { Toast.makeText(owner, message, Toast.LENGTH_LONG).show(); }
}
