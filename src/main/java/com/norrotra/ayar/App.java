/*
 * Prepares process-wide state once at application start by filling static fields of helper classes
 * in a fixed order. The diagnostic log file is set first, so every later line is written there. It
 * then checks the signing certificate, restores clock, session, license, network, page, update,
 * backup and ledger state from separate SharedPreferences files, and removes stale cache files.
 * Background work is then started: a "net" handler thread for network callbacks, a startup job on
 * the engine executor, and an optional "hello" thread.
 */
package com.norrotra.ayar;

import app.backup.UpdateState;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.WebView;

import webview.WebViewHelper;

import app.backup.BackupManager;
import app.backup.DiagLog;
import app.backup.HelloTask;
import app.backup.LicenseManager;
import app.backup.NetUtils;
import app.backup.NetworkMonitor;
import app.backup.NetworkStateDispatcher;
import app.backup.NetworkWatcher;
import app.backup.PageServer;
import app.backup.PythonEngine;
import app.backup.SessionManager;
import app.backup.StartupJob;
import app.backup.SyncManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;


public final class App extends Application {
  public static volatile boolean signatureValid = true;
  
  @Override
  public final void onCreate() {
    super.onCreate();
    // Assigned under the DiagLog class lock, before any writeLine call in this method.
    synchronized (DiagLog.class) {
      DiagLog.logFile = new File(getFilesDir(), "diag.log");
    }
    int i = Build.VERSION.SDK_INT;
    DiagLog.writeLine("app 1.5.0 (3, direct) android " + i);
    boolean bool;
    boolean bool1 = false;
    try {
      PackageManager packageManager = getPackageManager();
      android.content.pm.Signature[] arrayOfSignature;
      // On SDK 28 and above the signing certificate history is read; a package with multiple
      // signers yields null, which leaves the check false.
      if (i >= 28) {
        android.content.pm.SigningInfo signingInfo = packageManager.getPackageInfo(getPackageName(), 134217728).signingInfo;
        if (signingInfo != null && !signingInfo.hasMultipleSigners()) {
          arrayOfSignature = signingInfo.getSigningCertificateHistory();
        } else {
          arrayOfSignature = null;
        } 
      } else {
        arrayOfSignature = packageManager.getPackageInfo(getPackageName(), 64).signatures;
      } 
      bool = bool1;
      // Each certificate's SHA-256 hex is compared case-insensitively with the stored digest; the
      // first match sets true. A null or empty array leaves false.
      if (arrayOfSignature != null) {
        int k = arrayOfSignature.length;
        i = 0;
        while (true) {
          bool = bool1;
          if (i < k) {
            if ("a08006eb9e3b21f31d62a1839814571fc6b4ba221634a497caf2eaad004e930a".equalsIgnoreCase(LicenseManager.sha256Hex(arrayOfSignature[i].toByteArray()))) {
              bool = true;
              break;
            } 
            i++;
            continue;
          } 
          break;
        } 
      } 
    } catch (Exception exception) {
      bool = bool1;
      DiagLog.writeLine("signer check failed " + exception.getClass().getSimpleName());
    } 
    signatureValid = bool;
    // A mismatch is only logged and published in signatureValid; startup continues.
    if (!bool)
      DiagLog.writeLine("signer mismatch"); 
    // Restores the saved clock anchor under the NetUtils lock; with no saved values the boot count
    // reads -2 and the other fields read 0 or false.
    synchronized (NetUtils.class) {
      NetUtils.appContext = getApplicationContext();
      NetUtils.prefs = getSharedPreferences("clock", 0);
      NetUtils.baseMillis = NetUtils.prefs.getLong("a_ms", 0L);
      NetUtils.anchorElapsed = NetUtils.prefs.getLong("a_el", 0L);
      NetUtils.savedBootCount = NetUtils.prefs.getInt("a_boot", -2);
      NetUtils.serverSynced = NetUtils.prefs.getBoolean("a_server", false);
      NetUtils.lastTrustedMillis = NetUtils.prefs.getLong("hw", 0L);
    }
    SessionManager.prefs = getSharedPreferences("session", 0);
    LicenseManager.appContext = getApplicationContext();
    LicenseManager.prefs = LicenseManager.appContext.getSharedPreferences("license", 0);
    LicenseManager.licenseToken = LicenseManager.prefs.getString("token", "");
    LicenseManager.licenseClaims = LicenseManager.verifyLicenseToken(LicenseManager.licenseToken);
    // A stored token that fails verification is removed from both the preferences and memory, so
    // it is not verified again on the next start.
    if (!LicenseManager.licenseToken.isEmpty() && LicenseManager.licenseClaims == null) {
      DiagLog.writeLine("license on file refused");
      LicenseManager.prefs.edit().remove("token").apply();
      LicenseManager.licenseToken = "";
    }
    // NetworkMonitor.mainHandler runs on this background "net" thread, so the default-network
    // callback registered below is delivered there and not on the UI thread.
    HandlerThread netThread = new HandlerThread("net");
    netThread.start();
    NetworkMonitor.mainHandler = new Handler(netThread.getLooper());
    ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
    NetworkMonitor.connectivityManager = connectivityManager;
    // Without a ConnectivityManager, no initial network state is read and no callback is
    // registered.
    if (connectivityManager != null) {
      NetworkMonitor.activeNetwork = connectivityManager.getActiveNetwork();
      NetworkMonitor.online = NetworkMonitor.hasInternet(NetworkMonitor.activeNetwork);
      NetworkMonitor.activeNetworkFlag = NetworkMonitor.isVpn(NetworkMonitor.activeNetwork);
      NetworkMonitor.cachedRouteKey = NetworkMonitor.describeLink(NetworkMonitor.connectivityManager.getLinkProperties(NetworkMonitor.activeNetwork));
      DiagLog.writeLine("net init online=" + NetworkMonitor.online + " via " + NetworkMonitor.describeTransport());
      NetworkMonitor.connectivityManager.registerDefaultNetworkCallback(new NetworkWatcher(), NetworkMonitor.mainHandler);
    }
    NetworkStateDispatcher networkStateDispatcher = new NetworkStateDispatcher(0);
    NetworkMonitor.listeners.add(networkStateDispatcher);
    Context context = PageServer.context = getApplicationContext();
    try {
      PackageInfo webViewPackage;
      if (Build.VERSION.SDK_INT >= 26) {
        webViewPackage = WebView.getCurrentWebViewPackage();
      } else {
        try {
          // Below SDK 26 the helper is tried; any reflective failure yields null and the hidden
          // service fallback below.
          webViewPackage = WebViewHelper.loadCurrentWebViewPackage();
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
          webViewPackage = null;
        }
      }
      if (webViewPackage == null) {
        // fall back to the hidden update service to find the WebView provider
        PackageInfo info = null;
        try {
          // The static method is invoked with a null receiver; any listed failure leaves info
          // null.
          String webViewPackageName = (String) Class.forName("android.webkit.WebViewUpdateService")
              .getMethod("getCurrentWebViewPackageName").invoke(null);
          if (webViewPackageName != null) {
            info = context.getPackageManager().getPackageInfo(webViewPackageName, 0);
          }
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | PackageManager.NameNotFoundException e) {}
        webViewPackage = info;
      }
      if (webViewPackage != null) {
        String versionName = webViewPackage.versionName;
        if (versionName != null) {
          // The major version is the text before the first dot, e.g. "120.0.1" gives 120. A
          // non-numeric prefix throws NumberFormatException, which the outer catch absorbs,
          // leaving appVersion unchanged.
          PageServer.appVersion = Integer.parseInt(versionName.split("\\.")[0]);
        }
      }
    } catch (RuntimeException e) {
      // WebView version stays unknown
    }
    PageServer.appDir = new File(PageServer.context.getFilesDir(), "shell");
    PageServer.appDir.mkdirs();
    SharedPreferences shellPrefs = PageServer.context.getSharedPreferences("shell", 0);
    // A stored code other than 3, including the default 0 on a fresh install, is logged once with
    // whether page.html exists, and 3 is then saved.
    if (shellPrefs.getInt("code", 0) != 3) {
      DiagLog.writeLine("app updated from " + shellPrefs.getInt("code", 0)
          + "; kept page " + (new File(PageServer.appDir, "page.html").exists() ? "kept" : "none"));
      shellPrefs.edit().putInt("code", 3).apply();
    }
    UpdateState.context = getApplicationContext();
    UpdateState.prefs = UpdateState.context.getSharedPreferences("update", 0);
    // drop downloaded files that don't belong to the stored release
    File[] updateFiles = new File(UpdateState.context.getCacheDir(), "update").listFiles();
    // listFiles returns null when the update directory is missing, so nothing is deleted.
    if (updateFiles != null) {
      for (File file : updateFiles) {
        String name = file.getName();
        int versionCode;
        try {
          // With no stored release, "{}" gives version code 0; with version_code 42, "app-42.apk"
          // is kept and "app-41.apk" is deleted.
          versionCode = new JSONObject(UpdateState.prefs.getString("release", "{}")).optInt("version_code");
        } catch (JSONException e) {
          versionCode = 0;
        }
        if (!name.contains("-" + versionCode + ".")) {
          file.delete();
        }
      }
    }
    // touches SyncManager so its static setup runs
    Object shellConfig = SyncManager.lock;
    NetworkStateDispatcher networkStateDispatcher1 = new NetworkStateDispatcher(1);
    NetworkMonitor.listeners.add(networkStateDispatcher1);
    BackupManager.appContext = getApplicationContext();
    BackupManager.prefs = BackupManager.appContext.getSharedPreferences("backup", 0);
    // Leftover backup and restore working directories from an earlier run are cleared on every
    // start.
    PythonEngine.deleteRecursively(new File(BackupManager.appContext.getCacheDir(), "backup-work"));
    PythonEngine.deleteRecursively(new File(BackupManager.appContext.getCacheDir(), "restore"));
    PythonEngine.appContext = getApplicationContext();
    PythonEngine.prefs = PythonEngine.appContext.getSharedPreferences("ledger", 0);
    // Queued only after the ledger preferences are assigned, since the job runs on the executor
    // and may read them.
    PythonEngine.executor.execute(new StartupJob(0));
    SharedPreferences helloPrefs = getSharedPreferences("hello", 0);
    long lastHello = helloPrefs.getLong("at", 0L);
    long now = System.currentTimeMillis();
    // say hello at most every 20 hours, or after an update
    if (Math.abs(now - lastHello) >= 72000000L || helloPrefs.getInt("code", 0) != 3) {
      new Thread(new HelloTask(helloPrefs, now), "hello").start();
    }
  }
}
