/*
 * Tests MainActivity's own WebViewClient and WebChromeClient, its back key and pull-to-refresh,
 * calling each hook as the WebView would and reading the outcome from Robolectric shadows. Site
 * links stay in the WebView, and other hosts go to an ACTION_VIEW intent, including links from a
 * window.open popup. Only a main-frame error replaces the page. The blank-page tests draw real
 * pixels and walk the activity's recovery steps: reload, software rendering, another reload, then
 * a diagnostics dialog. The software choice is kept in preferences for the next launch.
 */
package com.zenlario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2, 3, 4, 11, 12 and 13: the page as the WebView hands it to MainActivity's own clients. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    private static final String SITE = "https://webapp.example";

    private MainActivity activity;
    private FrameLayout root;
    private WebView web;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 0 of the content view is the activity's root; its child 2 is the mask used by the
        // blank-page test.
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = TestViews.find(root, WebView.class);
    }

    @Test
    public void siteLinksStayAndOtherHostsOpenTheBrowser() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load a same-site link itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(web, TestRequests.get(SITE + "/chat", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // true means the activity took the link and handed it to the browser instead.
        assertTrue(client.shouldOverrideUrlLoading(web, TestRequests.get("https://other.example/a", true)));
        assertViewIntent("https://other.example/a");
    }

    @Test
    public void onlyAMainFrameErrorShowsTheErrorPage() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failed subresource such as an image leaves the page as it is; a null error is passed
        // because only the request decides the case.
        client.onReceivedError(web, TestRequests.get(SITE + "/logo.png", false), null);
        assertNull(shownPage());

        client.onReceivedError(web, TestRequests.get(SITE, true), null);
        String page = shownPage();
        assertTrue(page.contains("background:#101735"));
        assertTrue(page.contains("加载失败"));
        // The error page links back to SITE, so a tap reloads the site.
        assertTrue(page.endsWith("<a href='" + SITE + "'>重新加载</a></body></html>"));
    }

    /** The HTML a device WebView shows: loadData's data: URL ends at the first '#'. */
    private String shownPage() {
        ShadowWebView.LoadDataWithBaseURL withBase = shadowOf(web).getLastLoadDataWithBaseURL();
        // Text loaded with a base URL is shown whole.
        if (withBase != null) return withBase.data;
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        // Through loadData, "background:#101735" would lose everything from its '#', so the color
        // check passes only for a page loaded with a base URL.
        return data == null ? null : data.data.split("#")[0];
    }

    @Test
    public void windowOpenSendsSiteUrlsToTheMainWebViewAndOthersToTheBrowser() {
        // The transport in the message carries the popup WebView back from the activity; the
        // message targets the main looper.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
        WebView popup = transport.getWebView();
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();

        // A site URL opened in the popup is loaded in the main WebView instead, and no intent
        // starts.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, TestRequests.get(SITE + "/room/7", true)));
        assertEquals(SITE + "/room/7", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(popupClient.shouldOverrideUrlLoading(popup, TestRequests.get("https://other.example/b", true)));
        assertViewIntent("https://other.example/b");
        // A foreign link from the popup leaves the main WebView's URL unchanged.
        assertEquals(SITE + "/room/7", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        SwipeRefreshLayout refresh = TestViews.find(root, SwipeRefreshLayout.class);
        // SwipeRefreshLayout has no getter for its listener, so reflection reads mListener to fire
        // a refresh as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryElseTwoPressesWithinTwoSecondsExit() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(web).setCanGoBack(true);
        // With history, back is consumed by goBack and the activity stays.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        // Without history, the first press only shows a toast; the second press comes at once
        // here, so within two seconds, and finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        // The count is still 1, so exit presses never call goBack.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contentPageIsNotTakenForBlank() throws Exception {
        // Dark gray counts as content: there is no reload and no diagnostics script.
        pageFinishedAndChecked(Color.DKGRAY);
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void blankPageReloadsThenRendersInSoftwareThenShowsDiagnostics() throws Exception {
        View mask = root.getChildAt(2);
        // First blank check: reload with an ?r= query and show the mask over the page.
        pageFinishedAndChecked(Color.WHITE);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(SITE + "?r="));
        assertEquals(View.VISIBLE, mask.getVisibility());

        // Second: switch the WebView to a software layer and reload with ?sw=.
        pageFinishedAndChecked(Color.WHITE);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(SITE + "?sw="));
        assertEquals(View.LAYER_TYPE_SOFTWARE, web.getLayerType());

        // Third: keep software rendering, record sw_render in preferences and reload with ?r=
        // again, still with no script.
        pageFinishedAndChecked(Color.WHITE);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(SITE + "?r="));
        assertTrue(activity.getSharedPreferences("zenlario", Context.MODE_PRIVATE).getBoolean("sw_render", false));
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        // Fourth: hide the mask and run the diagnostics script in the page.
        pageFinishedAndChecked(Color.WHITE);
        assertEquals(View.GONE, mask.getVisibility());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getBoundingClientRect"));
        // The script's result arrives as a JSON string, so the quotes and the escaped \n are
        // decoded before the text is shown.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"url=https://webapp.example\\nready=complete\"");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView text = TestViews.find(dialog.findViewById(android.R.id.custom), TextView.class);
        String shown = text.getText().toString();
        assertTrue(shown.contains("url=https://webapp.example\nready=complete"));
        // The activity appends its own layer and software-tried state after the page's report.
        assertTrue(shown.endsWith("layer=software swTried=true"));
        // The neutral button copies exactly the text shown in the dialog to the clipboard.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A new launch reads sw_render and starts with a software layer.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.LAYER_TYPE_SOFTWARE, TestViews.find(next.getWindow().getDecorView(), WebView.class).getLayerType());
    }

    /** A page that finishes loading and shows pageColor; then the 5 s blank check runs. */
    private void pageFinishedAndChecked(int pageColor) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)); // the splash is gone
        // WebView.setFrame goes to its provider, a fake here, so the WebView keeps a 0x0 frame:
        // give it its parent's size, as layout would on a device.
        View parent = (View) web.getParent();
        setField(web, "mRight", parent.getWidth());
        setField(web, "mBottom", parent.getHeight());
        // the WebView draws nothing here: what shows behind it is what the page shows
        parent.setBackgroundColor(pageColor);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // 5.1 s passes the 5 s delay of the check with a 100 ms margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    }

    private static void setField(View v, String name, int value) throws Exception {
        // mRight and mBottom are View's own fields, so they are looked up on View rather than on
        // WebView.
        Field f = View.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(v, value);
    }

    private void assertViewIntent(String url) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }
}
