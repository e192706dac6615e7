/*
 * Hosts the site full-screen in a WebView behind a refresh-on-pull wrapper, with a timed splash
 * screen and a loading mask layered on top. onCreate builds the views, sets up the WebView
 * clients, the download listener and the "KBAndroid" JS bridge, then loads SITE_URL. Every
 * finished page load schedules a blank-screen check, which climbs a ladder of reload, software
 * rendering, reload, and finally a diagnostic dialog. Downloads are routed three ways: blob URLs
 * round-trip through page JS into saveToDownloads, APKs from the site get a polled progress dialog
 * and install intent, and anything else goes to DownloadManager. Pending file-chooser, permission
 * and save requests are parked in fields until onActivityResult or onRequestPermissionsResult
 * resolves them.
 */
package com.zenlario.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Single activity holding all state; most fields are touched only on the main thread, except that
 * the JS bridge's save() and the save path it calls run on the WebView's bridge thread.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * SITE_URL is the prefix the JS bridge checks the caller's page URL against; SITE_HOST is
     * compared to a URI's host to decide between staying in the WebView and handing the URL to
     * another app.
     */
    private static final String SITE_URL = "https://webapp.example";
    private static final String SITE_HOST = "webapp.example";
    private static final int REQ_FILE_CHOOSER = 1001;
    private static final int REQ_PERMS = 1002;

    /**
     * Request code for the storage permission asked for only on pre-Q devices before writing a
     * download with the legacy file API.
     */
    private static final int REQ_SAVE_PERM = 1003;

    private WebView web;
    private SwipeRefreshLayout refresh;
    /**
     * Callback handed over by onShowFileChooser; it must receive exactly one value (a Uri array or
     * null), which onActivityResult or a newer chooser request delivers before clearing it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Only one page media request can wait at a time; a second request that needs permissions
     * replaces this one before the first is answered.
     */
    private PermissionRequest pendingPerm;
    /**
     * Time of the last back press that was not consumed by WebView history, used for the 2-second
     * double-press exit.
     */
    private long lastBack = 0;

    // 待保存的下载文件
    private String pendingSaveName;
    /**
     * Name and bytes held while the pre-Q storage permission dialog is open;
     * onRequestPermissionsResult writes them on grant and then clears both.
     */
    private byte[] pendingSaveBytes;

    // ===== 加载遮罩(空白自动重载时显示) =====
    private LinearLayout loadingMask;
    // ===== 空白检测/自动恢复 =====
    private boolean pageLoaded = false;     // 主框架是否已加载完成(onPageFinished)
    private boolean blankRetried = false;   // 是否已重试过(避免死循环)
    private boolean swRepairTried = false;  // 是否已切软件渲染重试过,只试一次
    /**
     * Wrapped once as a field so the same Runnable instance can be removed from the WebView's
     * queue before a new 5-second check is posted.
     */
    private final Runnable blankCheckRun = new Runnable() {
        @Override public void run() { checkBlank(); }
    };

    // ===== APK 应用内更新:进度条 + 主动轮询 + 取消 =====
    private ProgressBar apkBar;
    private AlertDialog apkDlg;
    /**
     * DownloadManager id of the in-progress APK download, or -1 when none; apkPoll queries by it
     * and cancelApkDownload removes it.
     */
    private long apkId = -1;
    /**
     * Polls the APK download every 500 ms on the main thread, updating the bar and message until
     * the download succeeds, fails or its row disappears; any exception just closes the dialog.
     */
    private final Runnable apkPoll = new Runnable() {
        @Override public void run() { try {
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(apkId));
            // No row for the id (for example after the download was removed) ends polling and
            // closes the dialog without a message.
            if (c == null || !c.moveToFirst()) { if (c != null) c.close(); finishApkDialog(); return; }
            int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            int done = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int total = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            c.close();
            if (apkDlg != null && apkBar != null) {
                if (total > 0) {
                    // Multiplying by 100L first keeps the product in long range; e.g. 3,000,000 of
                    // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25%.
                    int pct = (int) (done * 100L / total);
                    apkBar.setProgress(pct);
                    apkDlg.setMessage("已下载 " + fmtMb(done) + " / " + fmtMb(total) + "（" + pct + "%）");
                } else {
                    apkDlg.setMessage("已下载 " + fmtMb(done));
                }
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                finishApkDialog();
                Toast.makeText(MainActivity.this, "下载完成，正在打开安装…", Toast.LENGTH_SHORT).show();
                installApk(dm.getUriForDownloadedFile(apkId));
            } else if (status == DownloadManager.STATUS_FAILED) {
                finishApkDialog();
                Toast.makeText(MainActivity.this, "下载失败，请检查网络后重试", Toast.LENGTH_LONG).show();
            } else {
                // Any status other than success or failure (pending, running, paused) reschedules
                // the same Runnable, so polling stops only through these branches, an exception,
                // or cancelApkDownload removing the callback.
                web.postDelayed(apkPoll, 500);
            }
        } catch (Throwable ignored) { finishApkDialog(); } }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WebView 套下拉刷新
        refresh = new SwipeRefreshLayout(this);
        web = new WebView(this);
        refresh.addView(web);
        // 默认硬件加速;仅当此前空白检测保存过 sw_render 开关时,才直接走软件渲染
        try {
            // The "sw_render" flag is written only by judgeBlank when a page still looked blank
            // under software rendering, so later launches skip straight to the software layer.
            if (getSharedPreferences("zenlario", MODE_PRIVATE).getBoolean("sw_render", false))
                web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Throwable ignored) {}

        // Density rounded to a whole pixel factor, e.g. 2.75 becomes 3; later sizes use it as a
        // multiplier, so they differ slightly from the dp() helper, which rounds after
        // multiplying.
        int dp = (int) (getResources().getDisplayMetrics().density + 0.5f);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Logo edge is 52% of the shorter screen side, e.g. 1080 x 2340 gives 1080 * 52 / 100 =
        // 561 px square.
        int logoPx = Math.min(dm.widthPixels, dm.heightPixels) * 52 / 100;

        // ===== 顶层容器:WebView + 启动画面覆盖层 =====
        FrameLayout root = new FrameLayout(this);
        root.addView(refresh, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ===== 启动画面:深蓝底 + logo 居中 + 进度条(底部) =====
        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(0xFF0A1233); // 深蓝底

        ImageView splLogo = new ImageView(this);
        splLogo.setImageResource(R.drawable.splash_logo);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(logoPx, logoPx);
        lp.gravity = Gravity.CENTER;
        // With CENTER gravity a bottom margin shifts the logo upward by half of it, lifting it a
        // little away from the progress track below.
        lp.bottomMargin = 18 * dp; // 整体微上移,给底部进度条留白
        splLogo.setLayoutParams(lp);
        splash.addView(splLogo);
        AlphaAnimation in = new AlphaAnimation(0f, 1f);
        in.setDuration(600);
        splLogo.startAnimation(in);

        // 进度条:细长圆角轨道置于底部,绿色短条在轨道内循环滑过
        FrameLayout track = new FrameLayout(this);
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setColor(0x22FFFFFF);
        float radius = dp * 2;
        trackBg.setCornerRadius(radius);
        track.setBackground(trackBg);
        int trackW = dp * 180, trackH = dp * 3;
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(trackW, trackH);
        tlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        tlp.bottomMargin = 68 * dp;
        track.setLayoutParams(tlp);
        splash.addView(track);
        View slider = new View(this);
        GradientDrawable sliderBg = new GradientDrawable();
        sliderBg.setColor(0xFF07C160); // 绿色
        sliderBg.setCornerRadius(radius);
        slider.setBackground(sliderBg);
        slider.setLayoutParams(new FrameLayout.LayoutParams(dp * 64, trackH));
        track.addView(slider);
        // The slider starts fully left of the track (-64 dp) and moves to x = trackW, just past
        // the right edge, so each 1150 ms pass carries it entirely across the 180 dp track before
        // restarting.
        TranslateAnimation slide = new TranslateAnimation(Animation.ABSOLUTE, -dp * 64, Animation.ABSOLUTE, trackW,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        slide.setDuration(1150);
        slide.setRepeatCount(Animation.INFINITE);
        slider.startAnimation(slide);

        root.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 启动画面之上:加载遮罩(默认隐藏,空白自动重载时显示)
        buildLoadingMask(root);
        setContentView(root);

        // 2 秒后淡出启动画面
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            AlphaAnimation out = new AlphaAnimation(1f, 0f);
            out.setDuration(400);
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation a) {}
                @Override public void onAnimationRepeat(Animation a) {}
                @Override public void onAnimationEnd(Animation a) { splash.setVisibility(View.GONE); }
            });
            splash.startAnimation(out);
        }, 2000);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);  // 媒体自动播放
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setAllowFileAccess(false);                   // 不访问本地文件(安全)
        // Set here and again on pull-to-refresh, so loads always go to the network rather than the
        // WebView cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);      // 禁用缓存：每次都从网络拉取最新内容
        // If the package lookup throws, the user agent gets "?" as its version suffix.
        String vn = "?"; try { vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { /* ignore */ }
        s.setUserAgentString(s.getUserAgentString() + " ZenlaRioApp/" + vn); // 末尾追加版本号
        s.setSupportMultipleWindows(true);             // 支持 window.open 新窗口
        s.setJavaScriptCanOpenWindowsAutomatically(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // 站内跳转留在 WebView，站外用系统浏览器
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Exact, case-sensitive host match; subdomains and URIs with no host (such as tel:
                // or mailto:) fall through to an ACTION_VIEW intent, and true is returned even if
                // no app can handle it.
                if (SITE_HOST.equals(u.getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) { /* ignore */ }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // 仅主框架加载失败时显示友好页面
                if (req.isForMainFrame()) {
                    // Only a failed main-frame load is replaced by the local error page; failures
                    // of subresources are left to the page.
                    view.loadDataWithBaseURL(null, errorPage(), "text/html", "utf-8", null);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the pull-to-refresh spinner and hides the recovery mask for any finished
                // load, whether started by the user or by the blank-recovery ladder.
                refresh.setRefreshing(false);
                hideLoadingMask();
                pageLoaded = true;
                // 每次加载完成后重新挂 5s 空白检测
                web.removeCallbacks(blankCheckRun);
                web.postDelayed(blankCheckRun, 5000);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // 新窗口:网页用 window.open(url,'_blank',...) 时建一个临时 WebView 收 URL 再跳站内/系统浏览器
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                try {
                    // The popup WebView is never attached to the layout; it exists only so the new
                    // window's first navigation reaches its client, which forwards site URLs to
                    // the main WebView and others to an external app.
                    WebView popup = new WebView(view.getContext());
                    popup.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                            Uri u = req.getUrl();
                            if (SITE_HOST.equals(u.getHost())) web.loadUrl(u.toString());
                            else try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) { /* ignore */ }
                            return true;
                        }
                    });
                    ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                    resultMsg.sendToTarget();
                    return true;
                } catch (Exception e) { return false; }
            }

            // 文件选择
            @Override
            public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier chooser still awaiting a result gets null, so the page's previous
                // file input is completed before the new callback takes its place.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                // Multiple selection is allowed, so onActivityResult reads ClipData for several
                // files and getData for one.
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                try {
                    startActivityForResult(Intent.createChooser(i, "选择文件"), REQ_FILE_CHOOSER);
                    return true;
                } catch (Exception e) {
                    fileCallback = null;
                    return false;
                }
            }

            // 定位权限
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                boolean granted = ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // Arguments are origin, allow, retain; retain false means the decision is not
                    // remembered and the prompt repeats on the next request.
                    callback.invoke(origin, true, false);
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_PERMS);
                    // While the system dialog is shown the page is denied immediately; granting
                    // only helps a later location request, since pendingPerm is null for this
                    // request code.
                    callback.invoke(origin, false, false);
                }
            }

            // 摄像头 / 麦克风权限
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(() -> {
                    List<String> needed = new ArrayList<>();
                    // Only camera and microphone resources map to runtime permissions; any other
                    // requested resource adds nothing to the needed list.
                    for (String r : request.getResources()) {
                        // 网页请求的资源对应到系统运行时权限
                        String perm = null;
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) perm = Manifest.permission.CAMERA;
                        else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) perm = Manifest.permission.RECORD_AUDIO;
                        if (perm != null && ContextCompat.checkSelfPermission(MainActivity.this, perm)
                                != PackageManager.PERMISSION_GRANTED) needed.add(perm);
                    }
                    if (!needed.isEmpty()) {
                        pendingPerm = request;
                        ActivityCompat.requestPermissions(MainActivity.this,
                                needed.toArray(new String[0]), REQ_PERMS);
                    } else {
                        // Grants every resource the page asked for, including ones with no mapped
                        // runtime permission.
                        request.grant(request.getResources());
                    }
                });
            }
        });

        // 下载/另存为：
        //  - blob:：交给 KBAndroid.save() 走 Blob→Base64→存本地
        //  - 普通 https（含 .apk）：DownloadManager。本站 APK 进入应用内更新（进度条+安装）；其它走系统通知下载
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            // Name comes from Content-Disposition via guessName, else a "zenlario_" plus
            // epoch-milliseconds fallback.
            String name = guessName(cd, "zenlario_" + System.currentTimeMillis());
            // Blob URLs live only inside the page, so they are fetched by page JS and returned
            // through the KBAndroid bridge instead of DownloadManager.
            if (url.startsWith("blob:")) {
                saveBlob(url, name);
            } else if ((url.contains(".apk") || (mime != null && mime.contains("package-archive"))) && isSiteUrl(url)) {
                // ===== APK 应用内更新：带进度条的下载对话框,下载完直接打开安装 =====
                startApkUpdate(url, name);
            } else {
                // 普通大文件下载:系统 DownloadManager(通知下载)
                try {
                    // The WebView's cookies for the URL are copied into the request so
                    // DownloadManager, which has its own HTTP stack, can fetch logged-in
                    // resources; if enqueueing throws, the URL is fetched through page JS via
                    // saveBlob instead.
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (!TextUtils.isEmpty(cookie)) req.addRequestHeader("Cookie", cookie);
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
                    Toast.makeText(this, "已开始下载", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) { saveBlob(url, name); }
            }
        });

        // JS 桥：接收 blob 的 base64 内容并保存文件（本站专用）
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void save(String fileName, String b64) {
                // 仅信任本站页面调用(防其它站点调用本地存储接口);JS 桥在后台线程,WebView 只能在主线程读取 URL
                String u = ""; try { FutureTask<String> t = new FutureTask<>(web::getUrl); runOnUiThread(t); u = t.get(); } catch (Exception ignored) {}
                // Only a page whose URL starts with SITE_URL can write files; other pages' calls
                // return silently.
                if (u == null || !u.startsWith(SITE_URL)) return;
                if (fileName == null) fileName = "";
                // 净化文件名：只取末段、去非法字符、去路径遍历
                int s = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
                if (s >= 0) fileName = fileName.substring(s + 1);
                // Replaces any remaining ".." and the characters : * ? " < > | with underscores,
                // e.g. "a..b?.txt" becomes "a_b_.txt"; an empty result falls back to a timestamped
                // name.
                fileName = fileName.replace("..", "_").replaceAll("[\\:*?\"<>|]", "_").trim();
                if (fileName.length() == 0) fileName = "zenlario_" + System.currentTimeMillis();
                byte[] bytes;
                // Undecodable Base64 drops the save with no message to the user.
                try { bytes = Base64.decode(b64, Base64.DEFAULT); } catch (Exception e) { return; }
                saveToDownloads(fileName, bytes);
            }
        }, "KBAndroid");

        // Refresh reapplies no-cache and reloads the current URL; the spinner is cleared in
        // onPageFinished.
        refresh.setOnRefreshListener(() -> {
            // 下拉刷新:无缓存重新加载
            s.setCacheMode(WebSettings.LOAD_NO_CACHE);
            web.reload();
        });

        // Initial load; from here onPageFinished drives the blank checks.
        web.loadUrl(SITE_URL);
    }

    // ====== 空白检测+自动恢复:截取 WebView 画面,近乎全白时先重载,再切软件渲染,仍空白则弹出诊断
    private void checkBlank() {
        // Runs 5 s after a page finishes; a WebView not yet laid out (zero width or height) is
        // skipped, and any failure here, including PixelCopy being unavailable, is swallowed.
        try {
            final int w = web.getWidth(), h = web.getHeight();
            if (w <= 0 || h <= 0) return;
            final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Copies the window's pixels into a bitmap sized to the WebView; the listener runs on
            // the main looper, so judgeBlank can touch views directly.
            PixelCopy.request(getWindow(), bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override public void onPixelCopyFinished(int result) {
                    judgeBlank(bmp, result == PixelCopy.SUCCESS);
                    // The bitmap is needed only for this judgement, so it is freed right after
                    // judgeBlank returns.
                    bmp.recycle();
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Throwable ignored) {}
    }

    /**
     * Escalates in this order over successive blank results: reload, switch to software layer and
     * reload, reload again under software, then show diagnostics; a failed copy or a non-blank
     * sample leaves all state unchanged.
     */
    private void judgeBlank(Bitmap bmp, boolean pixelOk) {
        try {
            int bw = bmp.getWidth(), bh = bmp.getHeight();
            // Samples from one sixth of the height down to 40 px above the bottom, skipping the
            // top band and the very bottom.
            int y0 = bh / 6, y1 = bh - 40;
            int n = 0, colored = 0;
            // Every 4th column of every 4th row; e.g. a 1080 x 2000 bitmap gives rows 333..1957
            // (407 rows) by 270 columns = 109,890 samples.
            for (int y = y0; y < y1 && y < bh; y += 4) {
                for (int x = 0; x < bw; x += 4) {
                    int c = bmp.getPixel(x, y);
                    // Alpha is ignored; a sample counts as content when any of red, green or blue
                    // is at most 245.
                    int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                    n++;
                    // With 109,890 samples the threshold is 109,890 * 2 / 1000 = 219, so 219 or
                    // fewer non-white samples is judged blank (about 0.2%).
                    if (r <= 245 || g <= 245 || b <= 245) colored++;
                }
            }
            // 空白 = 「像素复制成功」且「区域近乎全白」;复制失败时不判为空白
            if (pixelOk && n > 0 && colored <= n * 2 / 1000) { // 基本无内容 → 视为空白
                // 已在软件渲染下仍空白:保存开关,下次启动直接走软件渲染
                try {
                    // Reached only on a blank result while already in software mode, so the flag
                    // is set on the third and later blank results of the ladder.
                    if (web.getLayerType() == View.LAYER_TYPE_SOFTWARE)
                        getSharedPreferences("zenlario", MODE_PRIVATE).edit().putBoolean("sw_render", true).apply();
                } catch (Throwable ignored) {}
                // First blank: reload the home page with a timestamp query so the URL differs from
                // the one just loaded; the mask covers the white screen until the next
                // onPageFinished.
                if (!blankRetried) {
                    blankRetried = true;
                    pageLoaded = false;            // 重置,从头自检
                    showLoadingMask();
                    // 带时间戳重新加载首页
                    web.loadUrl(SITE_URL + "?r=" + System.currentTimeMillis());
                } else if (!swRepairTried) {
                    // 重载后仍白屏 → 切软件渲染再加载一次
                    swRepairTried = true; blankRetried = false; pageLoaded = false;
                    showLoadingMask();
                    try { web.setLayerType(View.LAYER_TYPE_SOFTWARE, null); } catch (Throwable ignored) {}
                    web.loadUrl(SITE_URL + "?sw=" + System.currentTimeMillis());
                } else {
                    // Both flags set: stop retrying, drop the mask and show diagnostics;
                    // swRepairTried is never reset, so later blanks alternate between one reload
                    // and this dialog.
                    hideLoadingMask();
                    showBlankDiag();      // 软件渲染与重载也失败 → 弹出诊断
                }
            }
        } catch (Throwable ignored) {}
    }

    // ===== 空白诊断:把页面内部状态整理成文本直接弹给用户,可截图或复制 =====
    private void showBlankDiag() {
        // Runs a script in the page that gathers document state (URL, ready state, viewport,
        // visibility of elements with ids loginView and mainView and of .login-card, stylesheet
        // counts, page flags) into newline-joined text; the script catches its own errors and
        // returns "dump-exc:" text instead.
        web.evaluateJavascript(
            "(function(){try{var g=function(id){return document.getElementById(id)};"
            + "var lv=g('loginView'),mv=g('mainView');var card=document.querySelector('.login-card');"
            + "var cs=function(e,p){try{return getComputedStyle(e).getPropertyValue(p)}catch(e2){return'?'}};"
            + "var out=[];"
            + "out.push('url='+location.href.slice(0,80));"
            + "out.push('ready='+document.readyState);"
            + "out.push('chrome='+(navigator.userAgent.match(/Chrome\\/[\\d.]+/)||['?'])[0]);"
            + "out.push('view='+window.innerWidth+'x'+window.innerHeight+' dpr='+window.devicePixelRatio);"
            + "out.push('lvHidden='+(lv?lv.hidden:'no-el')+' lvDisp='+(lv?cs(lv,'display'):'-'));"
            + "out.push('mvHidden='+(mv?mv.hidden:'no-el')+' mvDisp='+(mv?cs(mv,'display'):'-'));"
            + "out.push('bodyKids='+document.body.childElementCount+' textLen='+(document.body.innerText||'').length);"
            + "out.push('bodyColor='+cs(document.body,'color')+' bodyBg='+cs(document.body,'background-color'));"
            + "out.push('bodyCls='+String(document.body.className).slice(0,60));"
            + "out.push('--text='+cs(document.documentElement,'--text'));"
            + "out.push('sheets='+document.styleSheets.length);"
            + "try{out.push('appCssRules='+document.querySelector('link[href*=\"app.css\"]').sheet.cssRules.length)}catch(e3){out.push('appCssRules=ERR')}"
            + "if(card){var r=card.getBoundingClientRect();"
            + "out.push('card='+Math.round(r.width)+'x'+Math.round(r.height)+' op='+cs(card,'opacity')+' vis='+cs(card,'visibility'));"
            + "out.push('cardTop='+Math.round(r.top)+' cardLeft='+Math.round(r.left));"
            + "out.push('scrollY='+window.scrollY+' docH='+document.documentElement.scrollHeight);"
            + "out.push('wrapH='+(lv?Math.round(lv.getBoundingClientRect().height):'-'));"
            + "out.push('screenH='+screen.height+' vvH='+(window.visualViewport?Math.round(window.visualViewport.height):'-')+' clientH='+document.documentElement.clientHeight);"
            + "out.push('cardColor='+cs(card,'color')+' cardBg='+cs(card,'background-color'));"
            + "var btn=card.querySelector('.btn-primary');if(btn){var br=btn.getBoundingClientRect();out.push('btn='+Math.round(br.width)+'x'+Math.round(br.height)+' op='+cs(btn,'opacity')+' bg='+cs(btn,'background-color'))}"
            + "var inp=card.querySelector('input');if(inp){var ir=inp.getBoundingClientRect();out.push('input='+Math.round(ir.width)+'x'+Math.round(ir.height)+' op='+cs(inp,'opacity'))}"
            + "}else{out.push('card=NO')}"
            + "out.push('booted='+window.__kbBooted+' errs='+((window.__kbErrors||[]).slice(0,3).join(' | ')||'none'));"
            + "return out.join('\\n')}catch(e){return 'dump-exc: '+e.message}})()",
            new ValueCallback<String>() {
                // The value arrives JSON-encoded; fewer than 2 characters (null or empty) is
                // treated as a failed dump, otherwise it is unquoted and prefixed with
                // instructions for the user.
                @Override public void onReceiveValue(String raw) {
                    String dump = (raw != null && raw.length() >= 2)
                            ? ("（页面显示为空白，以下是页面内部诊断数据，\n请截图或复制发给管理员）\n\n" + unquote(raw))
                            : "（页面显示为空白，以下是页面内部诊断数据，\n请截图或复制发给管理员）\n\nJS诊断获取失败";
                    // Appends the current layer type and whether the software step was tried,
                    // since those come from native state the script cannot see.
                    try { dump += "\nlayer=" + (web.getLayerType() == View.LAYER_TYPE_SOFTWARE ? "software" : "hardware") + " swTried=" + swRepairTried; } catch (Throwable ignored) {}
                    showDiagDialog(dump);
                }
            });
    }

    // JS 求值返回的是 JSON 字符串(含转义),还原成可读文本
    private String unquote(String s) {
        try {
            String r = s.trim();
            // Drops the first and last character whenever the text starts with a quote.
            if (r.startsWith("\"")) r = r.substring(1, r.length() - 1);
            StringBuilder sb = new StringBuilder(r.length());
            for (int i = 0; i < r.length(); i++) {
                char c = r.charAt(i);
                if (c == '\\' && i + 1 < r.length()) {
                    char n = r.charAt(i + 1);
                    if (n == 'n') { sb.append('\n'); i++; }
                    else if (n == 't') { sb.append('\t'); i++; }
                    else if (n == '"') { sb.append('"'); i++; }
                    else if (n == '\\') { sb.append('\\'); i++; }
                    else if (n == 'u' && i + 5 < r.length()) {
                        // On bad hex digits the 'u' itself is appended and parsing continues after
                        // it.
                        try { sb.append((char) Integer.parseInt(r.substring(i + 2, i + 6), 16)); i += 5; }
                        catch (Exception e) { sb.append(n); i++; }
                    }
                    else { sb.append(n); i++; }
                } else sb.append(c);
            }
            return sb.toString();
        } catch (Exception e) { return s; }
    }

    /**
     * Shows the text in a selectable monospace view inside a scroll view so long dumps can be
     * scrolled and copied; any failure building the dialog is swallowed.
     */
    private void showDiagDialog(String text) {
        try {
            TextView tv = new TextView(this);
            tv.setText(text); tv.setTextSize(11f); tv.setTypeface(Typeface.MONOSPACE);
            tv.setPadding(dp(20), dp(16), dp(20), dp(16)); tv.setTextIsSelectable(true);
            ScrollView sv = new ScrollView(this); sv.addView(tv);
            new AlertDialog.Builder(this)
                .setTitle("ZenlaRio 页面诊断")
                .setView(sv)
                .setPositiveButton("重新加载", (d, w) -> { blankRetried = false; pageLoaded = false;
                    web.loadUrl(SITE_URL + "?r=" + System.currentTimeMillis()); })
                .setNeutralButton("复制诊断", (d, w) -> {
                    try { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("zenlario_diag", text));
                        Toast.makeText(this, "已复制，可粘贴发给管理员", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("关闭", null)
                .show();
        } catch (Throwable ignored) {}
    }

    /**
     * Converts dp to pixels, rounding to nearest, e.g. dp(20) at density 2.75 is 55.5 rounded down
     * to 55.
     */
    private int dp(int v) { return (int) (getResources().getDisplayMetrics().density * v + 0.5f); }

    /**
     * 1 MiB and above shows one decimal in MB (5,242,880 gives "5.0MB"); below that, whole KB
     * truncated (512,000 gives "500KB").
     */
    private String fmtMb(int bytes) {
        if (bytes >= 1024 * 1024) return String.format("%.1fMB", bytes / (1024f * 1024f));
        return (bytes / 1024) + "KB";
    }

    /**
     * Dismissing does not fire the cancel listener, so closing the dialog here leaves the download
     * itself running or finished; clearing apkDlg and apkBar stops apkPoll from updating views.
     */
    private void finishApkDialog() {
        try { if (apkDlg != null) apkDlg.dismiss(); } catch (Exception ignored) {}
        apkDlg = null; apkBar = null;
    }

    // APK 应用内更新:下载(带进度),完成后直接弹系统安装。取消对话框即取消下载
    private void startApkUpdate(String url, String name) {
        // Starts the download first and builds the dialog only if enqueue succeeded; on failure
        // the error message is shown and no polling begins.
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType("application/vnd.android.package-archive");
            req.setTitle("靠北Chat 更新包");
            req.setDescription("下载完成后将自动提示安装");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (!TextUtils.isEmpty(cookie)) req.addRequestHeader("Cookie", cookie);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            // Stored id drives both apkPoll and cancelApkDownload.
            apkId = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
        } catch (Exception e) { Toast.makeText(this, "无法开始下载：" + e.getMessage(), Toast.LENGTH_LONG).show(); return; }
        apkBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        apkBar.setMax(100); apkBar.setProgress(0);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (getResources().getDisplayMetrics().density * 18);
        box.setPadding(pad, pad, pad, 0);
        box.addView(apkBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Cancelable via back or tapping outside, which calls cancelApkDownload and removes the
        // download.
        apkDlg = new AlertDialog.Builder(this)
            .setTitle("正在下载更新").setMessage("准备中…").setView(box).setCancelable(true)
            .setOnCancelListener(d -> cancelApkDownload()).create();
        apkDlg.show();
        // First poll after 500 ms; apkPoll reschedules itself from then on.
        web.postDelayed(apkPoll, 500);
    }

    /**
     * Case-insensitive match on an https scheme and the site host; parse failures count as not the
     * site.
     */
    private boolean isSiteUrl(String url) {
        try {
            Uri u = Uri.parse(url);
            return "https".equalsIgnoreCase(u.getScheme()) && SITE_HOST.equalsIgnoreCase(u.getHost());
        } catch (Exception e) { return false; }
    }

    /**
     * Removing the queued poll first means apkPoll cannot fire again after the download is
     * removed; the id reset prevents a second removal.
     */
    private void cancelApkDownload() {
        web.removeCallbacks(apkPoll);
        // DownloadManager.remove cancels an active download and deletes its file.
        try { if (apkId != -1) ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).remove(apkId); } catch (Exception ignored) {}
        apkId = -1; apkDlg = null; apkBar = null;
        Toast.makeText(this, "已取消下载", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from apkPoll on success with DownloadManager's content Uri; a null Uri ends the flow
     * with a retry message.
     */
    private void installApk(Uri uri) {
        // Clearing the id first means nothing later acts on a download that is already complete.
        apkId = -1;
        if (uri == null) { Toast.makeText(this, "下载文件不可用，请重试", Toast.LENGTH_LONG).show(); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the package installer open the content Uri returned by
            // DownloadManager.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) { Toast.makeText(this, "请在系统通知栏点击安装", Toast.LENGTH_LONG).show(); }
    }

    // 加载遮罩(进度环+文字),空白自动重载期间盖住白屏
    private void buildLoadingMask(FrameLayout root) {
        // Added last to root, so when visible it covers both the splash and the WebView during
        // blank-recovery reloads; onPageFinished hides it.
        loadingMask = new LinearLayout(this);
        loadingMask.setOrientation(LinearLayout.VERTICAL);
        loadingMask.setGravity(Gravity.CENTER);
        loadingMask.setBackgroundColor(0xF20A1233);   // 深蓝半透明,与启动画面衔接
        ProgressBar pb = new ProgressBar(this);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(44), dp(44));
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        loadingMask.addView(pb, plp);
        TextView tv = new TextView(this);
        tv.setText("加载中…");
        tv.setTextColor(0xFF9FB0D6);
        tv.setTextSize(14f);
        tv.setPadding(0, dp(14), 0, 0);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.CENTER_HORIZONTAL;
        loadingMask.addView(tv, tlp);
        loadingMask.setVisibility(View.GONE);          // 默认隐藏
        // Starts GONE; only showLoadingMask in the blank ladder makes it visible.
        root.addView(loadingMask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    private void showLoadingMask() { if (loadingMask != null) loadingMask.setVisibility(View.VISIBLE); }
    private void hideLoadingMask() { if (loadingMask != null) loadingMask.setVisibility(View.GONE); }

    /**
     * Self-contained HTML with inline styles so it renders without the network; its link points at
     * SITE_URL, which shouldOverrideUrlLoading keeps inside the WebView.
     */
    private String errorPage() {
        return "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<style>body{margin:0;height:100vh;display:flex;flex-direction:column;align-items:center;justify-content:center;"
            + "background:#101735;color:#fff;font-family:sans-serif;text-align:center;padding:0 32px}"
            + "h2{font-size:20px;margin:0 0 10px}p{font-size:14px;color:#9aa7c7;margin:0 0 28px;line-height:1.7}"
            + "a{display:inline-block;background:#07C160;color:#fff;text-decoration:none;padding:12px 42px;"
            + "border-radius:24px;font-size:15px}</style></head><body>"
            + "<h2>加载失败</h2><p>网络似乎不太顺畅，<br>请检查网络后重新加载。</p>"
            + "<a href='" + SITE_URL + "'>重新加载</a></body></html>";
    }

    /**
     * Reached from the JS bridge thread, so user messages go through toast(), which posts to the
     * UI thread.
     */
    private void saveToDownloads(String fileName, byte[] data) {
        try {
            // On Android Q and later the file is inserted into the MediaStore Downloads
            // collection, which needs no storage permission; older versions write directly and
            // need WRITE_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new IOException("系统拒绝创建文件");
                // Whole byte array is written at once; an exception from the stream is reported
                // through the catch below.
                OutputStream os = getContentResolver().openOutputStream(uri);
                os.write(data); os.flush(); os.close();
                toast("已保存到 下载/" + fileName);
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Only one save can wait for the permission result; a second request before
                    // the answer replaces the stored name and bytes.
                    pendingSaveName = fileName; pendingSaveBytes = data;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_SAVE_PERM);
                    return;
                }
                legacySave(fileName, data);
            }
        } catch (Exception e) { toast("保存失败：" + e.getMessage()); }
    }

    /**
     * Pre-Q path: creates the public Downloads directory if needed and writes the file, replacing
     * any file with the same name.
     */
    private void legacySave(String fileName, byte[] data) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, fileName);
            OutputStream os = new FileOutputStream(f);
            os.write(data); os.close();
            toast("已保存到 下载/" + fileName);
        } catch (Exception e) { toast("保存失败：" + e.getMessage()); }
    }

    /**
     * Lets callers on the bridge thread show a long toast by posting it to the UI thread.
     */
    private void toast(String s) { runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show()); }

    /**
     * Scans Content-Disposition parts in order and returns the first filename form found, so a
     * plain filename= appearing before filename*= wins; with no usable part the fallback is
     * returned.
     */
    private String guessName(String contentDisposition, String fallback) {
        if (!TextUtils.isEmpty(contentDisposition)) {
            String[] parts = contentDisposition.split(";");
            for (String p : parts) {
                p = p.trim();
                // RFC 5987 form such as filename*=UTF-8''a%20b.pdf: everything after '' is
                // URL-decoded to "a b.pdf"; a decode error moves on to the next part.
                if (p.startsWith("filename*=") && p.contains("''")) {
                    try { return URLDecoder.decode(p.substring(p.indexOf("''") + 2), "UTF-8"); } catch (Exception e) { /* ignore */ }
                } else if (p.startsWith("filename=")) {
                    // Plain form: quotes are stripped, e.g. filename="report.pdf" gives
                    // report.pdf.
                    return p.substring("filename=".length()).replace("\"", "").trim();
                }
            }
        }
        // Name is returned unsanitized; only the bridge's save() strips path parts.
        return fallback;
    }

    // blob 文件：通过 JS 转 base64 再交给原生保存
    private void saveBlob(String blobUrl, String fileName) {
        // Backslashes and single quotes are escaped so the URL and name fit inside single-quoted
        // JS string literals.
        Toast.makeText(this, "正在下载 " + fileName + " …", Toast.LENGTH_SHORT).show();
        // The page fetches the URL, reads the blob as a data URL, and passes the part after the
        // first comma (the Base64 payload) to KBAndroid.save; fetch or read errors are silently
        // dropped.
        String js = "(function(){"
            + "fetch('" + blobUrl.replace("\\", "\\\\").replace("'", "\\'") + "').then(function(r){return r.blob()}).then(function(b){"
            + "var fr=new FileReader();fr.onload=function(){KBAndroid.save('" + fileName.replace("\\", "\\\\").replace("'", "\\'") + "',fr.result.split(',')[1])};"
            + "fr.readAsDataURL(b)}).catch(function(e){});"
            + "})()";
        // No result callback is needed; the bytes come back later through the bridge's save().
        web.evaluateJavascript(js, null);
    }

    /**
     * Only the file-chooser request code is handled here; the result code is not checked, so a
     * cancelled chooser with no data yields null.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_FILE_CHOOSER && fileCallback != null) {
            Uri[] results = null;
            // Multi-select results arrive as ClipData, which is preferred over getData whenever
            // present.
            if (data != null && (data.getData() != null || data.getClipData() != null)) {
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    results = new Uri[n];
                    for (int i = 0; i < n; i++) results[i] = data.getClipData().getItemAt(i).getUri();
                } else {
                    results = new Uri[]{ data.getData() };
                }
            }
            // The callback gets the URIs or null and is then cleared, so each chooser request is
            // answered exactly once.
            fileCallback.onReceiveValue(results);
            fileCallback = null;
            return;
        }
        super.onActivityResult(req, res, data);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Storage result: only the first entry is checked, the stashed bytes are written on grant,
        // and the stash is cleared either way before returning.
        if (code == REQ_SAVE_PERM) {
            boolean ok = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            if (ok && pendingSaveBytes != null) legacySave(pendingSaveName, pendingSaveBytes);
            else if (!ok) toast("未授予存储权限，无法保存文件");
            pendingSaveName = null; pendingSaveBytes = null;
            return;
        } else if (code == REQ_PERMS && pendingPerm != null) {
            // Media result: the waiting page request is granted only if every asked permission was
            // granted, otherwise denied; location requests arrive here with pendingPerm null and
            // only reach super.
            boolean ok = true;
            for (int r : results) if (r != PackageManager.PERMISSION_GRANTED) ok = false;
            if (ok) pendingPerm.grant(pendingPerm.getResources());
            else pendingPerm.deny();
            pendingPerm = null;
        }
        super.onRequestPermissionsResult(code, perms, results);
    }

    // 返回键：优先网页后退，其次双击退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks WebView history first; with no history left, two presses within 2 s finish
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            web.goBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long now = System.currentTimeMillis();
            // A second press within 2000 ms of the last unconsumed press exits; otherwise the time
            // is recorded and a hint is shown.
            if (now - lastBack < 2000) finish();
            else { lastBack = now; Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show(); }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
