// Stand-in for the virtual-space host's API object: the host context, the config provider's URI
// and the float-button callback. Each method declares exactly the classes the module passes.
package com.velvidex.elbetec.utils;

import android.content.Context;
import android.net.Uri;

import com.velvidex.elbetec.core.HostConfigProvider;
import com.velvidex.elbetec.core.RxCore;
import com.velvidex.rayhook.xposedcompat.XposedCompat;

public class RxApi {

    private static final RxApi INSTANCE = new RxApi();

    public static RxApi get() {
        return INSTANCE;
    }

    public void setFloatButtonCallback(RxCore.FloatButtonListener listener) {
        RxCore.setFloatButtonListener(listener);
    }

    public Context getHostContext() {
        return XposedCompat.context;
    }

    public Uri getHostAppProvider() {
        return Uri.parse("content://" + HostConfigProvider.AUTHORITY);
    }
}
