// Stand-in for the virtual-space host's Xposed bridge: it holds the host's Application.
package com.velvidex.rayhook.xposedcompat;

import android.content.Context;

public class XposedCompat {
    public static Context context;
}
