// Stand-in for Chaquopy's AndroidPlatform: hands calls to python3 (see com.chaquo.python.Python);
// the context is not used.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {
    }
}
