/*
 * Drives MainActivity's WebView hooks directly under Robolectric: the chrome client for file
 * picking, geolocation and camera or microphone requests, the download listener for plain, blob
 * and APK downloads, and the KBAndroid bridge for saving bytes. Each test launches a fresh
 * activity in launch(), calls a hook the way the page would, then plays back what Android would
 * return. Chooser and permission answers go through receiveResult, and timed work runs by
 * advancing the main looper. The UiThreadWebView shadow makes getUrl fail off the main thread, so
 * a bridge call that touches the WebView from the JS thread shows up as a failure.
 */
package com.zenlario.app;

import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 5 to 10: what the page asks of MainActivity through its chrome client, download listener and KBAndroid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileJobsTest.UiThreadWebView.class)
public class FileJobsTest {
    private static final String SITE = "https://webapp.example";
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private MainActivity activity;
    private WebView web;
    private WebChromeClient chrome;
    /**
     * Collects each value the activity passes to a file chooser callback, in call order, so a null
     * entry records a cancelled chooser.
     */
    private final List<Uri[]> chosen = new ArrayList<>();

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the WebView and its clients exist before any
        // test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = TestViews.find(activity.getWindow().getDecorView(), WebView.class);
        // The chrome client under test is whatever the activity installed on that WebView.
        chrome = shadowOf(web).getWebChromeClient();
    }

    // ===== job 5: file upload =====

    @Test
    public void fileChooserHandsThePickedUriToThePage() {
        Intent chooser = showFileChooser();
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri picked = Uri.parse("content://docs/1");
        // A single pick comes back as the result Intent's data, and the page receives it as a
        // one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen.get(0));
    }

    @Test
    public void fileChooserGivesSeveralUrisNullWhenCancelledAndASecondChooserCancelsThePending() {
        Intent chooser = showFileChooser();
        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        // Several picks come back in ClipData instead of data, and the page gets them in clip
        // order, a then b.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{a, b}, chosen.get(0));

        chooser = showFileChooser();
        // A cancel with no result Intent gives the page null rather than an empty array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(1));

        // Opening a second chooser while one is pending answers the first callback with null at
        // once, so after two opens only three values exist and the third is null; the newest
        // chooser stays pending.
        showFileChooser();
        showFileChooser();
        assertEquals(3, chosen.size());
        assertNull(chosen.get(2));
    }

    private Intent showFileChooser() {
        // Null params are accepted; true means the activity kept the callback and will answer it
        // later.
        assertTrue(chrome.onShowFileChooser(web, chosen::add, null));
        // Robolectric records each startActivityForResult; the test returns that exact intent so
        // receiveResult can answer this request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent;
    }

    // ===== job 6: geolocation =====

    @Test
    public void geolocationIsGrantedWhenHeldElseAskedForAndRefused() {
        List<Boolean> answers = new ArrayList<>();
        // Without ACCESS_FINE_LOCATION the callback is answered false straight away, while the
        // activity also asks for the permission, which is never answered here.
        chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answers.add(allow));
        assertEquals(Arrays.asList(false), answers);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Once the permission is held, a new prompt is allowed with no request shown.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answers.add(allow));
        assertEquals(Arrays.asList(false, true), answers);
    }

    // ===== job 7: camera and microphone =====

    @Test
    public void cameraAndMicrophoneAreGrantedWhenHeld() {
        // With both permissions held, the page's request is granted with its own resource array
        // and no runtime request is made.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PageRequest request = new PageRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(request);
        assertArrayEquals(request.getResources(), request.granted);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aCameraOnlyRequestAsksForTheCameraAlone() {
        PageRequest camera = new PageRequest(RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        // Only the permission matching the one requested resource is asked for.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The request is granted only when this answer comes back, with the resources exactly as
        // the page asked.
        answerPermissions(GRANTED);
        assertArrayEquals(camera.getResources(), camera.granted);
    }

    @Test
    public void cameraAndMicrophoneFollowTheUsersAnswer() {
        PageRequest refused = new PageRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(refused);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Results line up with the requested names, so here camera is granted and microphone
        // denied; one denial makes the whole request denied and nothing granted.
        answerPermissions(GRANTED, DENIED);
        assertTrue(refused.denied);
        assertNull(refused.granted);

        PageRequest request = new PageRequest(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(request);
        // While the answer is pending the request is neither granted nor denied.
        assertNull(request.granted);
        answerPermissions(GRANTED, GRANTED);
        assertArrayEquals(request.getResources(), request.granted);
    }

    /** The user's answer to the last permission request, handed back the way Android does. */
    private void answerPermissions(int... results) {
        // The permission request was started as an activity for result; answering that intent with
        // the names and results extras delivers it to the activity's permission result handler.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
    }

    /** The page's side of a camera and microphone request. */
    private static final class PageRequest extends PermissionRequest {
        final String[] resources;
        /**
         * Stays null until grant is called, so null means nothing was granted.
         */
        String[] granted;
        /**
         * Set once deny is called, and never cleared.
         */
        boolean denied;

        PageRequest(String... resources) { this.resources = resources; }

        @Override public Uri getOrigin() { return Uri.parse(SITE); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    // ===== job 8: downloads =====

    @Test
    public void plainFileGoesToTheDownloadManagerWithTheSitesCookie() {
        String url = "https://files.example/report.pdf";
        // The cookie set for the file's URL must reach the DownloadManager request as a header.
        CookieManager.getInstance().setCookie(url, "sid=42");
        // The file name comes from the Content-Disposition filename, giving a destination under
        // Download.
        downloads().onDownloadStart(url, "ua", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager.Request request = downloadManager().getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/report.pdf"));
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("sid=42"));
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobUrlRunsTheJsThatHandsItToKBAndroidUnderTheDispositionsName() {
        // A blob URL lives only inside the page, so the activity runs JS there that fetches it and
        // passes the data to KBAndroid.save under the disposition's name, space kept.
        downloads().onDownloadStart("blob:https://webapp.example/1", "ua", "attachment; filename=\"a b.txt\"", "text/plain", 3);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js.contains("fetch('blob:https://webapp.example/1')"));
        assertTrue(js.contains("KBAndroid.save('a b.txt',"));

        // A filename* value is percent-decoded as UTF-8 to give the name the assertion shows.
        downloads().onDownloadStart("blob:x", "ua", "attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.txt", "text/plain", 3);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("KBAndroid.save('报告.txt',"));

        // With no disposition the name falls back to zenlario_ followed by digits.
        downloads().onDownloadStart("blob:y", "ua", null, "text/plain", 3);
        // (?s) lets . match line breaks, since the evaluated JS may span several lines.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().matches("(?s).*KBAndroid\\.save\\('zenlario_\\d+',.*"));
    }

    // ===== job 9: KBAndroid.save =====

    @Test
    public void kbAndroidSaveWritesTheBytesToDownloads() throws Exception {
        // Must run before save so the stream for the inserted row is in place.
        ByteArrayOutputStream written = catchDownloadsInsert();
        save("hello.txt", Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("hello.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // RELATIVE_PATH "Download" puts the row in the public Downloads collection.
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("hello", written.toString("UTF-8"));
        assertEquals("已保存到 下载/hello.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kbAndroidSaveCleansTheNameAndIgnoresOtherSites() throws Exception {
        catchDownloadsInsert();
        String data = Base64.encodeToString(new byte[]{1}, Base64.DEFAULT);
        // Everything up to the last / or \ is dropped, leaving ..a:b*c?d"e<f>g|h; the leading ..
        // gives one _ and each of : * ? " < > | becomes _, so the name is _a_b_c_d_e_f_g_h.
        save("../x/y\\..a:b*c?d\"e<f>g|h", data);
        // Nothing follows the last slash, so the name falls back to zenlario_ and digits.
        save("dir/", data);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals("_a_b_c_d_e_f_g_h", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(inserts.get(1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("zenlario_\\d+"));

        // After the WebView moves to another host, save writes nothing, so the count stays at the
        // two earlier inserts.
        web.loadUrl("https://other.example/");
        save("other.txt", data);
        assertEquals(2, inserts.size());
    }

    private ByteArrayOutputStream catchDownloadsInsert() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes written through row 1 under Downloads land in out, and that is the row the first
        // save inserts.
        Uri first = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        shadowOf(activity.getContentResolver()).registerOutputStream(first, out);
        return out;
    }

    /** Calls KBAndroid.save on a thread of its own, as the page's JS bridge does, while the UI thread runs. */
    private void save(String name, String base64) throws Exception {
        // The bridge is the object the activity exposed to the page under the name KBAndroid.
        Object bridge = shadowOf(web).getJavascriptInterface("KBAndroid");
        Method save = bridge.getClass().getMethod("save", String.class, String.class);
        // setAccessible lets invoke succeed whatever access the bridge class itself has.
        save.setAccessible(true);
        List<Exception> failed = new ArrayList<>();
        Thread jsThread = new Thread(() -> {
            // invoke wraps anything save throws, so a failure such as the UiThreadWebView
            // exception is collected and checked after the thread ends.
            try { save.invoke(bridge, name, base64); } catch (Exception e) { failed.add(e); }
        });
        jsThread.start();
        // The main looper is drained while the JS thread runs, because a save that waits on work
        // posted to the UI thread would otherwise never finish; join(10) bounds each wait.
        while (jsThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            jsThread.join(10);
        }
        // One last drain runs anything save posted just before it returned, such as its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.isEmpty());
    }

    /** A device WebView throws when called off the UI thread; Robolectric's does not check, this does. */
    @Implements(WebView.class)
    public static class UiThreadWebView extends ShadowWebView {
        @Implementation
        @Override
        protected String getUrl() {
            // Only getUrl gets this thread check; other WebView methods pass through unchecked.
            if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("WebView called off the UI thread");
            return super.getUrl();
        }
    }

    // ===== job 10: in-app APK update =====

    @Test
    public void siteApkDownloadsWithProgressThenOpensTheInstaller() {
        AlertDialog dialog = startApkUpdate();
        // Advancing the clock 600 ms lets the activity's timed progress check update the dialog
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("已下载 "));

        // Marking the enqueued request successful makes the next check open the installer and
        // dismiss the dialog.
        shadowOf(downloadManager().getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void apkUpdateFailureToastsAndCancelRemovesTheDownload() {
        AlertDialog dialog = startApkUpdate();
        // A failed status makes the next check show the toast and close the dialog.
        shadowOf(downloadManager().getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("下载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        dialog = startApkUpdate();
        // Cancelling the second dialog removes its download, id 1 because it was enqueued second,
        // and later checks start nothing.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(downloadManager().getRequest(1));
        assertEquals("已取消下载", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void apkElsewhereOrOverPlainHttpIsAPlainDownload() {
        // Only an HTTPS APK on the site's own host gets the progress dialog; another host or plain
        // HTTP falls through to a normal download.
        downloads().onDownloadStart("https://other.example/app.apk", "ua", null, "application/octet-stream", 1);
        downloads().onDownloadStart("http://webapp.example/app.apk", "ua", null, "application/octet-stream", 1);
        assertEquals(2, downloadManager().getRequestCount());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog startApkUpdate() {
        // The cookie for SITE must ride on the APK request like on any download.
        CookieManager.getInstance().setCookie(SITE, "sid=7");
        downloads().onDownloadStart(SITE + "/dl/zenlario.apk", "ua", null, "application/vnd.android.package-archive", 1);
        // Requests are numbered from 0 in enqueue order, so the latest one is the count minus one.
        long id = downloadManager().getRequestCount() - 1;
        DownloadManager.Request request = downloadManager().getRequest(id);
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("sid=7"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private DownloadListener downloads() {
        return shadowOf(web).getDownloadListener();
    }

    private ShadowDownloadManager downloadManager() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
