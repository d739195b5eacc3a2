/*
 * Reads the loaded WebView package by calling the static
 * android.webkit.WebViewFactory.getLoadedPackageInfo through reflection, passing any lookup or
 * invocation failure to the caller as a checked exception.
 */
package webview;

import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationTargetException;

/** The WebView package before API 26, where WebView.getCurrentWebViewPackage() is missing. */
public final class WebViewHelper {
  public static PackageInfo loadCurrentWebViewPackage()
      throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
  }
}
