/*
 * Hosts a single WebView that loads bundled assets under a fixed https host, serving them through
 * shouldInterceptRequest and answering every other request with 404. Navigations to three reserved
 * paths start native actions (updates, SMS draft, share sheet) only when the user tapped in the
 * main frame. Other external https links go to another app, and everything else is blocked. After
 * each internal page load, two message channels are handed to the page: one for file export
 * through AndroidExport and one that toggles keep-screen-on. Activity results are split by request
 * code between the export picker and the WebView file chooser, and the lifecycle methods keep the
 * visibility flag, updates and channels in step.
 */
package com.dravaren.preview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
    private static final String HOST = "appassets.androidplatform.net";
    private static final int PICK_FILE = 31;
    /**
     * Paths must be a single top-level segment that starts with a lowercase letter and ends in a
     * listed extension, e.g. "/app.js" matches but "/img/a.png" and "/App.js" do not.
     */
    private static final Pattern ASSET = Pattern.compile("/[a-z][a-z0-9.-]*\\.(html|mjs|js|css|png|mp3|webmanifest)");
    private WebView web;
    /**
     * Page-facing end of the keep-screen-on channel; it is replaced on every internal page load.
     */
    private WebMessagePort lessonScreenPort;
    /**
     * WebView callback for the chooser still awaiting a result; it is answered once and then
     * cleared.
     */
    private ValueCallback<Uri[]> pendingFile;
    private PreviewUpdates updates;
    /**
     * Set in onResume and cleared in onPause, so a keep request from the page has no effect while
     * the activity is in the background.
     */
    private boolean activityVisible;
    private AndroidExport exports;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        updates = new PreviewUpdates(this);
        exports = new AndroidExport(this);
        web = new WebView(this);
        setContentView(web);
        // Pads the WebView by the system window insets so page content stays clear of the status
        // and navigation bars.
        web.setOnApplyWindowInsetsListener((target, insets) -> {
            target.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        web.requestApplyInsets();
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(settings.getUserAgentString() + " DravaRenAndroid");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView target, String url) {
                // Channels are offered only to the bundled pages, and each load replaces the
                // previous ones.
                if (internal(Uri.parse(url))) {
                    Uri origin = Uri.parse("https://" + HOST);
                    exports.connect(target, origin);
                    if (lessonScreenPort != null) lessonScreenPort.close();
                    // Clears any keep-screen-on state left from the previous page until the new
                    // page asks again.
                    target.setKeepScreenOn(false);
                    WebMessagePort[] ports = target.createWebMessageChannel();
                    lessonScreenPort = ports[0];
                    lessonScreenPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                        @Override
                        public void onMessage(WebMessagePort from, WebMessage message) {
                            if (from == lessonScreenPort) {
                                // Any message other than "keep" turns the flag off.
                                target.setKeepScreenOn(activityVisible && "keep".equals(message.getData()));
                            }
                        }
                    });
                    target.postWebMessage(new WebMessage("khorram-lesson-screen", new WebMessagePort[]{ports[1]}), origin);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView target, WebResourceRequest request) {
                Uri url = request.getUrl();
                String path = url.getPath();
                // Anything other than a GET to the internal host is answered with an empty 404 and
                // never reaches the network.
                if (!internal(url) || !"GET".equals(request.getMethod()) || path == null) return missing();
                if ("/".equals(path)) path = "/index.html";
                if (!ASSET.matcher(path).matches()) return missing();
                try {
                    String type = mimeType(path);
                    // Binary types get no charset; text types are declared UTF-8.
                    String encoding = type.startsWith("image/") || type.startsWith("audio/") ? null : "UTF-8";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Content-Type-Options", "nosniff");
                    // The policy limits scripts, styles and media to the same host, with blob: for
                    // media and images and data: for images only.
                    headers.put("Content-Security-Policy",
                            "default-src 'self'; frame-src 'none'; base-uri 'none'; media-src 'self' blob:; img-src 'self' blob: data:;");
                    // substring(1) strips the leading slash, because AssetManager paths are
                    // relative, e.g. "/index.html" opens "index.html".
                    return new WebResourceResponse(type, encoding, 200, "OK", headers, getAssets().open(path.substring(1)));
                } catch (IOException ignored) {
                    return missing();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView target, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (internal(url) && "/android-updates".equals(url.getPath())) {
                    // Returning true whether or not there was a gesture keeps the page from ever
                    // navigating to a reserved path.
                    if (request.isForMainFrame() && request.hasGesture()) updates.open();
                    return true;
                }
                if (internal(url) && "/android-invoice-sms".equals(url.getPath())) {
                    if (request.isForMainFrame() && request.hasGesture()) openSmsDraft(url);
                    return true;
                }
                if (internal(url) && "/android-agenda-share".equals(url.getPath())) {
                    if (request.isForMainFrame() && request.hasGesture()) shareAgenda(url);
                    return true;
                }
                // Internal paths load in place and are served by shouldInterceptRequest.
                if (internal(url)) return false;
                // External https links open in another app only after a user tap in the main
                // frame; other schemes and untapped navigations are swallowed.
                if (request.isForMainFrame() && request.hasGesture() && "https".equals(url.getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (ActivityNotFoundException ignored) { }
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView target, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // WebView expects each chooser callback to be answered, so an older pending one
                // gets null before it is replaced.
                if (pendingFile != null) pendingFile.onReceiveValue(null);
                pendingFile = callback;
                try { startActivityForResult(params.createIntent(), PICK_FILE); }
                catch (ActivityNotFoundException ignored) { cancelFile(); }
                return true;
            }
        });
        web.setDownloadListener((url, agent, disposition, mime, length) ->
                Toast.makeText(this, "دریافت فایل در این نسخه از مرورگر وب انجام می\u200cشود.", Toast.LENGTH_LONG).show());
        // A fresh load happens on a first start, or when the saved state cannot be restored.
        if (state == null || web.restoreState(state) == null) web.loadUrl("https://" + HOST + "/");
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        if (updates != null) updates.resume();
    }

    @Override
    protected void onPause() {
        activityVisible = false;
        // Drops the screen-on flag as soon as the activity leaves the foreground.
        if (web != null) web.setKeepScreenOn(false);
        if (updates != null) updates.pause();
        super.onPause();
    }

    private void shareAgenda(Uri request) {
        String title = request.getQueryParameter("title");
        String text = request.getQueryParameter("text");
        // Both fields must be present and non-empty, with a title of at most 200 and text of at
        // most 8000 chars; otherwise the request is ignored.
        if (title == null || title.isEmpty() || title.length() > 200
                || text == null || text.isEmpty() || text.length() > 8_000) return;
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shared.putExtra(Intent.EXTRA_SUBJECT, title);
        // The title is repeated as the first line of the text, because many targets ignore the
        // subject.
        shared.putExtra(Intent.EXTRA_TEXT, title + "\n" + text);
        try { startActivity(Intent.createChooser(shared, null)); }
        catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "اشتراک\u200cگذاری روی این دستگاه در دسترس نیست.", Toast.LENGTH_LONG).show();
        }
    }

    private void openSmsDraft(Uri request) {
        String number = request.getQueryParameter("number");
        String body = request.getQueryParameter("body");
        // The number must be 5 to 15 digits with an optional leading plus, e.g. "+12345" passes
        // and "12-34" fails; the body may be empty but not longer than 500 chars.
        if (number == null || !number.matches("\\+?[0-9]{5,15}") || body == null || body.length() > 500) return;
        Intent message = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
        message.putExtra("sms_body", body);
        try { startActivity(message); }
        catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "برنامه\u0654 پیامک در دسترس نیست.", Toast.LENGTH_LONG).show();
        }
    }

    private static boolean internal(Uri uri) {
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getPort() == -1;
    }

    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    private static String mimeType(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".webmanifest")) return "application/manifest+json";
        // Fallback for .js and .mjs, the only other extensions the asset pattern allows.
        return "text/javascript";
    }

    private void cancelFile() {
        if (pendingFile != null) pendingFile.onReceiveValue(null);
        pendingFile = null;
    }

    @Override
    protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // Export results are handled first, so they never reach the file-chooser callback.
        if (request == AndroidExport.REQUEST) {
            exports.result(code, data);
            return;
        }
        if (request != PICK_FILE || pendingFile == null) return;
        // pendingFile is cleared before the callback runs, so a chooser opened from inside that
        // callback is not lost.
        ValueCallback<Uri[]> callback = pendingFile;
        pendingFile = null;
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(code, data));
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        web.saveState(state);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // Closes both channels and answers any open chooser before the WebView is destroyed.
        if (lessonScreenPort != null) lessonScreenPort.close();
        cancelFile();
        exports.close();
        web.destroy();
        super.onDestroy();
    }
}
