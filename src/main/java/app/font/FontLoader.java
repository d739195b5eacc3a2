/*
 * Supplies a Typeface.Builder over the bundled Vazirmatn asset; warmUp does nothing.
 */
package app.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public abstract class FontLoader {

    public static Typeface.Builder createBuilder(AssetManager assets) {
        return new Typeface.Builder(assets, "fonts/Vazirmatn.ttf");
    }

    public static void warmUp() {
    }
}
