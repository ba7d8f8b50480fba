// Stand-in for the Xposed framework's load-package callback: the parameter the host hands in.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {

    public static class LoadPackageParam {
        public ClassLoader classLoader;
    }
}
