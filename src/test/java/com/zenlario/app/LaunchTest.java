/*
 * Launches MainActivity the way a launcher would and checks the first screen. A splash lies over
 * the WebView, which has loaded the site with JavaScript, DOM storage, no cache and a user agent
 * ending in the app's version. Once the clock passes 2.5 s the splash is gone.
 */
package com.zenlario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launch, as a launcher starts MainActivity from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashFadesOutAndTheSiteLoads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view's first child is the activity's root FrameLayout; its child 1 is the
        // splash, drawn above child 0.
        FrameLayout root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup splash = (ViewGroup) root.getChildAt(1);
        ImageView logo = (ImageView) splash.getChildAt(0);
        assertEquals(R.drawable.splash_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, splash.getVisibility());

        WebView web = TestViews.find(root, WebView.class);
        assertEquals("https://webapp.example", shadowOf(web).getLastLoadedUrl());
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, s.getCacheMode());
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertFalse(versionName.isEmpty());
        // The suffix is a space, ZenlaRioApp/ and the version name, which must be non-empty for
        // this check to mean anything.
        assertTrue(s.getUserAgentString().endsWith(" ZenlaRioApp/" + versionName));

        // By 2.5 s the splash has been set to GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.GONE, splash.getVisibility());
    }
}
