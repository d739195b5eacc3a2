/*
 * Hosts the app in one edge-to-edge WebView. onCreate wires the shared holders, the pull-refresh
 * controller and the WebView with its clients and the AyarApp bridge, then loads the start page.
 * onStart and onStop switch SyncManager on and off, and each start may run a throttled auto
 * backup. Calls from native code to the page go through sendReply, sendEvent and applySafeArea,
 * which post script to the main handler. onActivityResult routes picks by request code: 41 file
 * input, 52 restore, 53 backup folder, 54 backup save location.
 */
package com.norrotra.ayar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.backup.ActivityHolder;
import app.backup.AppWebViewClient;
import app.backup.AsyncJob;
import app.backup.BackPressCallback;
import app.backup.BackupManager;
import app.backup.BookOpenCallable;
import app.backup.ChromeClient;
import app.backup.CookieFlushCallback;
import app.backup.DownloadStartListener;
import app.backup.FontUtils;
import app.backup.JsDialogClickListener;
import app.backup.JsDialogDismissListener;
import app.backup.PageServer;
import app.backup.PythonEngine;
import app.backup.RestoreTask;
import app.backup.ScriptRunnable;
import app.backup.ServiceWorkerInterceptor;
import app.backup.SessionManager;
import app.backup.SyncManager;
import app.backup.SystemBarsHelper;
import app.backup.WebAppBridge;
import app.backup.WebViewController;
import app.files.FileChooserState;
import app.window.CutoutUtil;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/** The launcher activity: one WebView on the site's app page, edge to edge, with the bridge. */
public final class MainActivity extends Activity implements View.OnApplyWindowInsetsListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points here, so a newer
     * activity's value is not wiped.
     */
    public static volatile MainActivity instance;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The URL the WebView is loading or showing. */
    public volatile String currentUrl;
    /** The last finished URL (AppWebViewClient). */
    public String lastFinishedUrl;
    /** Set before a navigation whose finish clears the back history. */
    public boolean offlineMode;
    /**
     * True from onStop until the next onStart.
     */
    public volatile boolean stopped;
    public WebView webView;
    public FrameLayout root;
    /** The page's chrome is light, so the bars draw dark (StatusBarStyleRunnable). */
    public volatile boolean darkTheme;
    /** Insets in pixels. */
    public int safeTop;
    public int safeBottom;
    public int safeLeft;
    public int safeRight;
    public FileChooserState fileChooserState;
    public PermissionRequest pendingPermission;
    public WebViewController pullRefresh;
    /** A made backup waiting for the create-document pick (request 54). */
    public File pendingBackup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme comes before super.onCreate so the window is built with this theme.
        setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        instance = this;
        // SyncManager and PageServer share one ActivityHolder that wraps this activity.
        ActivityHolder holder = new ActivityHolder(this);
        SyncManager.holder = holder;
        PageServer.sharedState = holder;
        fileChooserState = new FileChooserState(this);

        // Edge to edge: the page draws under the bars and the cutout and pads itself by the
        // insets it gets through applySafeArea.
        Window window = getWindow();
        // The window setup depends on the API level: 28 and up sets the cutout mode, 30 and up
        // uses SystemBarsHelper, and older releases use the legacy layout flags.
        if (Build.VERSION.SDK_INT >= 28) {
            CutoutUtil.setShortEdgesCutout(window.getAttributes());
        }
        if (Build.VERSION.SDK_INT >= 30) {
            SystemBarsHelper.disableFitsSystemWindows(window);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        root = new FrameLayout(this);
        // This activity receives the insets, so onApplyWindowInsets stores them and passes them on
        // to the page.
        root.setOnApplyWindowInsetsListener(this);
        pullRefresh = new WebViewController(this);
        // The bar lies under the page; the pill is drawn over everything.
        root.addView(pullRefresh.progressView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A foreground drawable is drawn above all children, including the WebView added later.
        root.setForeground(pullRefresh.pill);
        CookieManager.getInstance().setAcceptCookie(true);
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerInterceptor());
        // createWebView uses root and pullRefresh, so both must be made first.
        createWebView();
        setContentView(root);
        loadStartPage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        SyncManager.setActive(true);
        // force false keeps automatic backups to at most one per 20 hours.
        BackupManager.startAutoBackup(this, false);
    }

    @Override
    protected void onStop() {
        stopped = true;
        SyncManager.setActive(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        // webView is made in onCreate, so it is never null here.
        webView.destroy();
        super.onDestroy();
    }

    /** A new WebView in place of the old one (first start, or after the renderer is gone). */
    public final void createWebView() {
        // When a WebView is replaced, the old one is removed and destroyed first, so root only
        // ever holds one.
        if (webView != null) {
            root.removeView(webView);
            webView.destroy();
        }
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        view.setWebViewClient(new AppWebViewClient(this));
        view.setWebChromeClient(new ChromeClient(this));
        view.setDownloadListener(new DownloadStartListener(this));
        // Page scripts reach the bridge as window.AyarApp.
        view.addJavascriptInterface(new WebAppBridge(this), "AyarApp");
        // Touches on the page reach the pull-refresh controller before the WebView handles them.
        view.setOnTouchListener(pullRefresh);
        webView = view;
        // Added after progressView, so the page sits above the progress bar and below the pill
        // foreground.
        root.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public final void loadStartPage() {
        navigate(SessionManager.ORIGIN + "/?app=1");
    }

    public final void navigate(String url) {
        webView.loadUrl(url);
    }

    /** The bundled offline page, served by PageServer. */
    public final void showOffline() {
        navigate(SessionManager.ORIGIN + "/__ayar_app/offline.html");
    }

    public final void openExternal(String url) {
        // If no app can open the URL, nothing happens.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** Sign out: cookies and the stored session go, the book is closed and deleted, then login. */
    public final void logout() {
        // uid is read before the stored session is removed, so BookOpenCallable gets the user who
        // is signing out.
        int uid = SessionManager.currentUserId();
        // Cookie removal runs asynchronously, and CookieFlushCallback receives its result.
        CookieManager.getInstance().removeAllCookies(new CookieFlushCallback());
        // Without this, restoreSessionCookies would put the session back on the next sync.
        if (SessionManager.prefs != null) {
            // The signed-out token is not stored again while the jar still holds it.
            SessionManager.rejectedTokens.add(SessionManager.prefs.getString("token", ""));
            // commit writes synchronously, so the session is gone before the book job and the
            // login page start.
            SessionManager.prefs.edit().remove("uid").remove("token").remove("csrf").commit();
        }
        PythonEngine.submit(new BookOpenCallable(uid));
        navigate(SessionManager.ORIGIN + "/login");
    }

    /** Asks where to save a made backup; the pick comes back under 54 and AsyncJob copies it. */
    public final void saveBackup(File file) {
        Intent pick = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("application/octet-stream");
        pick.putExtra(Intent.EXTRA_TITLE, file.getName());
        // Stored before the picker starts. Case 54 in onActivityResult takes it and clears it.
        pendingBackup = file;
        try {
            startActivityForResult(pick, 54);
        } catch (ActivityNotFoundException e) {
            pendingBackup = null;
            // Without a picker the made file is deleted rather than left behind.
            file.delete();
            BackupManager.reportState(this, "backup", "error", "انتخاب جای ذخیره روی این دستگاه ممکن نشد.");
        }
    }

    /** Whether url is the app's start page: the site's root with app=1. */
    public static boolean isRootUrl(String url) {
        // A URL from another origin is never the root.
        if (url == null || !SessionManager.isSameOrigin(url)) return false;
        Uri u = Uri.parse(url);
        String path = u.getPath();
        // Example: ORIGIN + "/?app=1", or the origin with no path and app=1, match.
        // "/login?app=1", or "/" without app, do not.
        return (path == null || path.isEmpty() || path.equals("/")) && "1".equals(u.getQueryParameter("app"));
    }

    /** A download's file name: a UTF-8 name from the header keeps Persian names. */
    public static String guessFileName(String disposition, String url) {
        // 17 is the length of "filename*=utf-8''", so the substring starts right at the encoded
        // name.
        int at = disposition.toLowerCase(Locale.ROOT).indexOf("filename*=utf-8''");
        if (at >= 0) {
            // Only the text before the next ";" is kept, then it is percent-decoded.
            return Uri.decode(disposition.substring(at + 17).split(";")[0].trim());
        }
        return URLUtil.guessFileName(url, disposition, null);
    }

    /** The page's alert (confirm false) or confirm, answered exactly once. */
    public static void showConfirm(MainActivity activity, String message, boolean confirm, JsResult result) {
        // A one-element array shared by the click and dismiss listeners, so result is answered
        // only once.
        boolean[] answered = new boolean[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton("باشه", new JsDialogClickListener(answered, result, 0))
                .setOnDismissListener(new JsDialogDismissListener(answered, result));
        if (confirm) {
            // A plain alert gets only the positive button.
            builder.setNegativeButton("نه", new JsDialogClickListener(answered, result, 1));
        }
        FontUtils.showFontDialog(builder);
    }

    /** Answers the page's request id: window.__ayarReply(id, json). */
    public final void sendReply(String id, String json) {
        // quote makes id a JS string literal, while json is inserted as it is, so it must already
        // be valid JSON.
        mainHandler.post(new ScriptRunnable(this,
                "window.__ayarReply(" + JSONObject.quote(id) + "," + json + ")", 0));
    }

    /** An event for the page: window.__ayarEvent(name, json). */
    public final void sendEvent(String name, String json) {
        mainHandler.post(new ScriptRunnable(this,
                "window.__ayarEvent(" + JSONObject.quote(name) + "," + json + ")", 1));
    }

    /** The insets in CSS pixels: {"top","bottom","left","right"}. */
    public final String safeAreaJson() {
        // Example: a 96 px top inset at density 3 is sent as 32.
        float density = getResources().getDisplayMetrics().density;
        return "{\"top\":" + Math.round(safeTop / density) + ",\"bottom\":" + Math.round(safeBottom / density)
                + ",\"left\":" + Math.round(safeLeft / density) + ",\"right\":" + Math.round(safeRight / density) + "}";
    }

    public final void applySafeArea() {
        // The guard makes the call do nothing until the page has defined __ayarSafeArea.
        mainHandler.post(new ScriptRunnable(this,
                "window.__ayarSafeArea && window.__ayarSafeArea(" + safeAreaJson() + ")", 1));
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        safeTop = insets.getSystemWindowInsetTop();
        safeBottom = insets.getSystemWindowInsetBottom();
        safeLeft = insets.getSystemWindowInsetLeft();
        safeRight = insets.getSystemWindowInsetRight();
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            // Each side takes the larger of the bar inset and the cutout inset. Example: a 72 px
            // status bar and a 96 px cutout give safeTop 96.
            safeTop = Math.max(safeTop, cutout.getSafeInsetTop());
            safeBottom = Math.max(safeBottom, cutout.getSafeInsetBottom());
            safeLeft = Math.max(safeLeft, cutout.getSafeInsetLeft());
            safeRight = Math.max(safeRight, cutout.getSafeInsetRight());
        }
        applySafeArea();
        // The insets are returned unconsumed, so child views still see them.
        return insets;
    }

    /** The page answers first; BackPressCallback goes back in history or moves the task back. */
    @Override
    public void onBackPressed() {
        // The script's result reaches BackPressCallback later. super.onBackPressed is never called
        // here.
        webView.evaluateJavascript("window.__ayarBack ? window.__ayarBack() : 0", new BackPressCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // picked is null on cancel, or when the result has no data Uri.
        Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
        switch (requestCode) {
            case 41: {
                FileChooserState fcs = fileChooserState;
                ValueCallback<Uri[]> callback = fcs.callback;
                // Cleared before answering so the same callback is never answered twice.
                fcs.callback = null;
                if (callback == null) return;
                Uri[] uris = null;
                if (resultCode == RESULT_OK) {
                    // Several picks arrive as ClipData and a single one through getData, so
                    // ClipData is checked first.
                    ClipData clip = data == null ? null : data.getClipData();
                    if (clip != null) {
                        uris = new Uri[clip.getItemCount()];
                        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
                    } else if (picked != null) {
                        uris = new Uri[]{picked};
                    } else if (fcs.pendingOutput != null) {
                        // The camera answers with no data; its photo is where it was told to write.
                        uris = new Uri[]{fcs.pendingOutput};
                    }
                }
                // null tells the WebView the pick was cancelled.
                callback.onReceiveValue(uris);
                return;
            }
            case 52:
                if (picked != null) {
                    // The restore reads on its own named thread, off the main thread.
                    new Thread(new RestoreTask(picked, SessionManager.currentUserId(), this, 0), "restore-read").start();
                }
                return;
            case 53:
                if (picked != null) {
                    // read and write grants, kept across restarts
                    getContentResolver().takePersistableUriPermission(picked,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // tree_name is the text after the last ':' of the tree id. Example:
                    // "primary:Backups" gives "Backups".
                    String id = DocumentsContract.getTreeDocumentId(picked);
                    BackupManager.prefs.edit().putString("tree", picked.toString())
                            .putString("tree_name", id.substring(id.lastIndexOf(':') + 1)).apply();
                    // force true starts the first backup right away and skips the 20-hour
                    // throttle.
                    BackupManager.startAutoBackup(this, true);
                }
                return;
            case 54: {
                File file = pendingBackup;
                pendingBackup = null;
                // A result with no pending backup is ignored.
                if (file == null) return;
                if (picked != null) {
                    new Thread(new AsyncJob(file, picked, this, 0), "backup-save").start();
                } else {
                    // When the save is cancelled, the made backup is deleted.
                    file.delete();
                }
                return;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 61 is handled, and only while a WebView permission request is waiting.
        if (requestCode != 61 || pendingPermission == null) return;
        PermissionRequest request = pendingPermission;
        pendingPermission = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only audio capture is granted, whatever resources the page asked for.
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            request.deny();
        }
    }
}
