/*
 * Builds fake WebResourceRequests for WebViewClient tests: a GET to the given URL, marked
 * main-frame or not, with a user gesture, no redirect and no headers.
 */
package com.zenlario.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A GET request as the WebView hands it to a WebViewClient. */
final class TestRequests {
    private TestRequests() {}

    static WebResourceRequest get(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // This flag is what separates a page load from a subresource in the error test.
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
