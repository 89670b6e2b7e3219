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
@Config(shadows = MainActivityTest.PageWebView.class)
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

        // A recreated activity restores the WebView's state instead of loading again.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals(ROOT, shadowOf(web(again)).getLastLoadedUrl());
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
}
