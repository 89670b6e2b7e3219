package com.dravaren.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.PageWebView.class, MainActivityTest.ChooserResult.class})
public class MainActivityTest {
    static final String ROOT = "https://appassets.androidplatform.net/";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    /** Test shadow: plays the page's side by keeping the messages the app posts to it. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<WebMessage> posted = new ArrayList<>();

        @Implementation
        protected void postWebMessage(WebMessage message, Uri origin) { posted.add(message); }
    }

    /** Test shadow: the host has no WebView provider, so it reads the chooser's result as WebView does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int code, Intent data) {
            return code == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebResourceRequest request(String url, String method, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) { in.transferTo(out); }
        return out.toString("UTF-8");
    }

    /** Runs the main looper until the app's worker threads have reported back. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = web(activity);
    }

    /** Plays a finished page load and returns the page's end of the named channel. */
    RoboWebMessagePort load(String channel) {
        shadowOf(web).getWebViewClient().onPageFinished(web, ROOT);
        PageWebView shadow = Shadow.extract(web);
        for (int i = shadow.posted.size() - 1; i >= 0; i--) {
            WebMessage message = shadow.posted.get(i);
            if (channel.equals(message.getData())) return (RoboWebMessagePort) message.getPorts()[0];
        }
        throw new AssertionError("no " + channel);
    }

    boolean tap(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, "GET", true));
    }

    ShadowActivity screen() { return shadowOf(activity); }

    @Test
    public void startServesBundledPage() throws Exception {
        ShadowWebView shadow = shadowOf(web);
        assertEquals(ROOT, shadow.getLastLoadedUrl());

        WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(web, request(ROOT, "GET", false));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        assertTrue(body(page).contains("src=\"app.js\""));
        WebResourceResponse script = shadow.getWebViewClient().shouldInterceptRequest(web, request(ROOT + "app.js", "GET", false));
        assertEquals(200, script.getStatusCode());
        assertTrue(body(script).contains("khorram-android-export"));
        System.out.println("Served " + ROOT + " as index.html and app.js");

        for (WebResourceRequest missing : new WebResourceRequest[]{request(ROOT + "img/a.png", "GET", false),
                request(ROOT + "missing.js", "GET", false), request(ROOT, "POST", false),
                request("https://example.com/", "GET", false)}) {
            WebResourceResponse response = shadow.getWebViewClient().shouldInterceptRequest(web, missing);
            assertEquals(404, response.getStatusCode());
            assertEquals("", body(response));
        }

        // A recreated activity restores the WebView's state instead of loading again; the host's
        // WebView keeps no history of its own, so the test records the pages it showed.
        shadow.pushEntryToHistory(ROOT);
        shadow.pushEntryToHistory(ROOT + "#agenda");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals(ROOT + "#agenda", shadowOf(web(again)).getLastLoadedUrl());
    }

    static WebMessage json(String text) { return new WebMessage(text); }

    static String chunk(String text) {
        return "{\"action\":\"chunk\",\"data\":\"" + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP) + "\"}";
    }

    @Test
    public void exportSavesPickedFile() throws Exception {
        RoboWebMessagePort page = load("khorram-android-export");
        page.postMessage(json("{\"action\":\"start\",\"name\":\"khorram-agenda.ics\",\"type\":\"text/calendar\",\"size\":10}"));
        page.postMessage(json(chunk("BEGIN:")));
        page.postMessage(json(chunk("VCAL")));
        page.postMessage(json("{\"action\":\"finish\"}"));
        ShadowActivity.IntentForResult picker = screen().getNextStartedActivityForResult();
        assertEquals(32, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("khorram-agenda.ics", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/calendar", picker.intent.getType());

        Uri target = Uri.parse("content://documents/khorram-agenda.ics");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        screen().receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
        until(() -> page.getReceivedMessages().contains("saved"));
        assertArrayEquals("BEGIN:VCAL".getBytes(), written.toByteArray());
    }

    @Test
    public void exportRepliesCancelledAndError() throws Exception {
        RoboWebMessagePort page = load("khorram-android-export");
        String start = "{\"action\":\"start\",\"name\":\"khorram-building-statement.csv\",\"type\":\"text/csv\",\"size\":";
        page.postMessage(json(start + "3}"));
        page.postMessage(json(chunk("a;b")));
        page.postMessage(json("{\"action\":\"finish\"}"));
        ShadowActivity.IntentForResult picker = screen().getNextStartedActivityForResult();
        screen().receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("cancelled"), page.getReceivedMessages());

        page.postMessage(json(start + "0}"));
        page.postMessage(json("{\"action\":\"start\",\"name\":\"khorram-agenda.ics\",\"type\":\"text/csv\",\"size\":3}"));
        page.postMessage(json(start + "3}"));
        page.postMessage(json(chunk("a;b;c")));
        assertEquals(List.of("cancelled", "error", "error", "error"), page.getReceivedMessages());
        assertNull(screen().getNextStartedActivityForResult());
    }

    @Test
    public void keepScreenOnOnlyWhileResumed() {
        RoboWebMessagePort page = load("khorram-lesson-screen");
        page.postMessage(json("keep"));
        assertTrue(web.getKeepScreenOn());
        page.postMessage(json("release"));
        assertFalse(web.getKeepScreenOn());
        page.postMessage(json("keep"));
        controller.pause();
        assertFalse(web.getKeepScreenOn());
        page.postMessage(json("keep"));
        assertFalse(web.getKeepScreenOn());
    }

    @Test
    public void invoiceSmsDraftFromTappedLink() {
        assertTrue(tap(ROOT + "android-invoice-sms?number=%2B98912345678&body=%D9%81%D8%A7%DA%A9%D8%AA%D9%88%D8%B1"));
        Intent draft = screen().getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, draft.getAction());
        assertEquals("smsto", draft.getData().getScheme());
        assertEquals("+98912345678", draft.getData().getSchemeSpecificPart());
        assertEquals("فاکتور", draft.getStringExtra("sms_body"));

        assertTrue(tap(ROOT + "android-invoice-sms?number=12-34&body=x"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                request(ROOT + "android-invoice-sms?number=98912345678&body=x", "GET", false)));
        assertNull(screen().getNextStartedActivity());
    }

    @Test
    public void agendaShareOpensChooser() {
        assertTrue(tap(ROOT + "android-agenda-share?title=Meeting&text=Room%201"));
        Intent chooser = screen().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Meeting", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Meeting\nRoom 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(tap(ROOT + "android-agenda-share?title=&text=Room"));
        assertNull(screen().getNextStartedActivity());
    }

    @Test
    public void externalLinksOpenElsewhere() {
        assertTrue(tap("https://www.example.com/"));
        Intent view = screen().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/", view.getDataString());

        assertTrue(tap("http://www.example.com/"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.example.com/", "GET", false)));
        assertNull(screen().getNextStartedActivity());
        assertFalse(tap(ROOT + "index.html"));

        shadowOf(web).getDownloadListener().onDownloadStart("https://www.example.com/a.zip", "", "", "application/zip", 1);
        assertEquals("دریافت فایل در این نسخه از مرورگر وب انجام می\u200cشود.", ShadowToast.getTextOfLatestToast());
    }

    static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test
    public void fileChooserAnswersPage() {
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        ValueCallback<Uri[]> firstCallback = first::add;
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        assertTrue(client.onShowFileChooser(web, firstCallback, chooser()));
        assertTrue(client.onShowFileChooser(web, second::add, chooser()));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        screen().getNextStartedActivityForResult();
        ShadowActivity.IntentForResult picker = screen().getNextStartedActivityForResult();
        assertEquals(31, picker.requestCode);
        Uri picked = Uri.parse("content://documents/photo.png");
        screen().receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, second.get(0));

        client.onShowFileChooser(web, firstCallback, chooser());
        controller.pause().stop().destroy();
        assertEquals(2, first.size());
        assertNull(first.get(1));
    }
}
