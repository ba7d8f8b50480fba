// Stand-in for the virtual-space host's core: it keeps the module's float-button listener and
// calls it as the host does (on start, and when the host asks for deck info).
package com.velvidex.elbetec.core;

import java.util.HashMap;
import java.util.Map;

public class RxCore {

    public interface FloatButtonListener {
        void onStart();

        void onRequestInfo(Map<String, String> map);

        void onRequestShareVideoInfo(Map<String, String> map);
    }

    static FloatButtonListener floatButtonListener;

    public static void setFloatButtonListener(FloatButtonListener listener) {
        floatButtonListener = listener;
    }

    public static void start() {
        floatButtonListener.onStart();
    }

    public static Map<String, String> requestInfo() {
        Map<String, String> map = new HashMap<>();
        floatButtonListener.onRequestInfo(map);
        return map;
    }
}
