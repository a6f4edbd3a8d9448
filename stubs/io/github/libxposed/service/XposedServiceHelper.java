/*
 * Stand-in for the LSPosed framework (libxposed API 100): a small replacement of the library that
 * LSPosed hands to modules, written for running this project off a phone. Not the real library.
 */
package io.github.libxposed.service;

import io.github.libxposed.LSPosedStandIn;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private XposedServiceHelper() {
    }

    public static void registerListener(OnServiceListener listener) {
        LSPosedStandIn.register(listener);
    }
}
