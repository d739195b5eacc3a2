package app.window;

import android.view.WindowManager;

public abstract class CutoutUtil {
  public static void setShortEdgesCutout(WindowManager.LayoutParams params) {
    // The window lays out into short-edge cutouts.
    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
  }
}
