package app.window;

import android.view.WindowManager;

public abstract class CutoutUtil {
  public static void setShortEdgesCutout(WindowManager.LayoutParams paramLayoutParams) {
    // Value 1 is short-edges mode, so the window lays out into short-edge cutouts.
    paramLayoutParams.layoutInDisplayCutoutMode = 1;
  }
}
