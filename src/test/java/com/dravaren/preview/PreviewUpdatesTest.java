package com.dravaren.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

/** Runs jobs 8 to 10 against the update channel stand-in in stubs/, started here on a free port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreviewUpdatesTest.ArchiveSigners.class)
public class PreviewUpdatesTest {
    static final File SERVED = new File("target/update-channel");
    static Process server;
    static String base;
    static byte[] signerCertificate;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    /**
     * Test shadow: the host's StrictJarFile has no native zip code, so an archive's signers come
     * back empty; here they are read and verified with the JDK's JarFile instead.
     */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class ArchiveSigners extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
            List<Signature> signers = new ArrayList<>();
            try (JarFile archive = new JarFile(path, true)) {
                for (JarEntry entry : Collections.list(archive.entries())) {
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                    try (InputStream content = archive.getInputStream(entry)) { content.readAllBytes(); }
                    if (entry.getCertificates() == null) return null;
                    signers.clear();
                    for (Certificate certificate : entry.getCertificates()) signers.add(new Signature(certificate.getEncoded()));
                }
            } catch (Exception unreadable) {
                return null;
            }
            info.signingInfo = signing(signers.toArray(new Signature[0]));
            return info;
        }
    }

    static SigningInfo signing(Signature[] signers) {
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(signers);
        return signing;
    }

    @BeforeClass
    public static void startChannel() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        server = new ProcessBuilder("sh", "stubs/update-channel.sh", String.valueOf(port), SERVED.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/update-channel.log")).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", port)) { break; }
            catch (Exception notYet) { if (i > 300 || !server.isAlive()) throw notYet; Thread.sleep(100); }
        }
        base = "https://localhost:" + port + "/";
        String json = Files.readString(new File(SERVED, "latest-preview.json").toPath());
        Files.writeString(new File(SERVED, "tampered.json").toPath(), json.replaceAll("\"sha256\":\"[0-9a-f]+\"", "\"sha256\":\"" + "0".repeat(64) + "\""));

        // The JVM trusts the stand-in's self-signed certificate, as a device would trust its CA.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (FileInputStream pem = new FileInputStream(new File(SERVED, "cert.pem"))) {
            trusted.setCertificateEntry("channel", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        KeyStore signer = KeyStore.getInstance("PKCS12");
        try (FileInputStream key = new FileInputStream(new File(SERVED, "signer.p12"))) { signer.load(key, "preview".toCharArray()); }
        signerCertificate = signer.getCertificate("preview").getEncoded();
    }

    @AfterClass
    public static void stopChannel() throws Exception {
        server.destroy();
        server.waitFor(10, TimeUnit.SECONDS);
    }

    @Before
    public void device() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = MainActivityTest.web(activity);
        // The installed app carries the stand-in's signer and may request installs.
        installed().signingInfo = signing(new Signature[]{new Signature(signerCertificate)});
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    PackageInfo installed() {
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    SharedPreferences preferences() { return activity.getSharedPreferences("preview-updates", 0); }

    AlertDialog openUpdates() {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                MainActivityTest.request(MainActivityTest.ROOT + "android-updates", "GET", true));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    void saveChannel(String url) {
        AlertDialog dialog = openUpdates();
        if (shadowOf(dialog).getView() == null) {
            click(dialog, AlertDialog.BUTTON_NEUTRAL);
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        }
        ((EditText) shadowOf(dialog).getView()).setText(url);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps a dialog button; AlertDialog hands the tap on through the main looper. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog newVersionDialog() throws InterruptedException {
        MainActivityTest.until(() -> ShadowAlertDialog.getLatestDialog() != null
                && "نسخهٔ جدید خرم سوئیت".equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void channelSettingsSaveOnlyPlainHttps() {
        assertTrue(shadowOf(openUpdates()).getView() instanceof EditText);
        for (String bad : new String[]{"http://localhost/latest-preview.json", "https://user:secret@localhost/latest-preview.json",
                "https://localhost/latest-preview.json?v=1"}) {
            saveChannel(bad);
            assertEquals("نشانی کانال معتبر نیست.", ShadowToast.getTextOfLatestToast());
            assertEquals("", preferences().getString("channel", ""));
        }
        preferences().edit().putString("channel", base + "latest-preview.json").apply();
        AlertDialog menu = openUpdates();
        assertEquals("تنظیمات کانال", menu.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(menu, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(settings).getView()).setText("");
        click(settings, AlertDialog.BUTTON_POSITIVE);
        assertEquals("", preferences().getString("channel", null));
        assertEquals("کانال به‌روزرسانی غیرفعال است.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkOffersOnlyNewerVersionAndThrottlesAutomaticChecks() throws Exception {
        installed().setLongVersionCode(2);
        preferences().edit().putString("channel", base + "latest-preview.json").apply();
        click(openUpdates(), AlertDialog.BUTTON_POSITIVE);
        MainActivityTest.until(() -> "نسخهٔ جدیدتری پیدا نشد.".equals(ShadowToast.getTextOfLatestToast()));

        long checkedAt = preferences().getLong("checkedAt", 0);
        controller.pause().resume();
        assertEquals(checkedAt, preferences().getLong("checkedAt", 0));
        installed().setLongVersionCode(1);
        preferences().edit().putLong("checkedAt", checkedAt - 60_000).apply();
        controller.pause().resume();
        assertTrue(shadowOf(newVersionDialog()).getMessage().toString().contains("نسخهٔ 2"));
    }

    @Test
    public void downloadVerifiesStagesAndStartsInstaller() throws Exception {
        saveChannel(base + "latest-preview.json");
        click(newVersionDialog(), AlertDialog.BUTTON_POSITIVE);
        MainActivityTest.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        Uri staged = Uri.parse("content://com.dravaren.preview.updates/preview.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(staged, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        String apk = new org.json.JSONObject(Files.readString(new File(SERVED, "latest-preview.json").toPath())).getString("file");
        byte[] served = Files.readAllBytes(new File(SERVED, apk).toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(activity.getCacheDir(), "verified-preview.apk").toPath()));
        try (ParcelFileDescriptor file = activity.getContentResolver().openFileDescriptor(staged, "r")) {
            assertEquals(served.length, file.getStatSize());
        }
        try (Cursor row = activity.getContentResolver().query(staged, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("preview.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(served.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        for (String[] refused : new String[][]{{"content://com.dravaren.preview.updates/other.apk", "r"}, {staged.toString(), "w"}}) {
            try {
                activity.getContentResolver().openFileDescriptor(Uri.parse(refused[0]), refused[1]).close();
                throw new AssertionError("opened " + refused[0] + " " + refused[1]);
            } catch (FileNotFoundException expected) { }
        }
    }

    @Test
    public void downloadNeedsPermissionAndMatchingChecksum() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        saveChannel(base + "latest-preview.json");
        click(newVersionDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:com.dravaren.preview", setting.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowAlertDialog.reset();
        saveChannel(base + "tampered.json");
        click(newVersionDialog(), AlertDialog.BUTTON_POSITIVE);
        MainActivityTest.until(() -> "دریافت یا اعتبارسنجی نسخه کامل نشد.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(activity.getCacheDir(), "verified-preview.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
