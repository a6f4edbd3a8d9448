/*
 * Stand-in for the LSPosed framework (libxposed API 100): a small replacement of the library that
 * LSPosed hands to modules, written for running this project off a phone. Not the real library.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.util.List;

public abstract class XposedService {
    public interface OnScopeEventListener {
        default void onScopeRequestApproved(List<String> approved) {
        }

        default void onScopeRequestFailed(String message) {
        }
    }

    public abstract String getFrameworkName();

    public abstract String getFrameworkVersion();

    public abstract List<String> getScope();

    public abstract void requestScope(List<String> packages, OnScopeEventListener callback);

    public abstract SharedPreferences getRemotePreferences(String group);
}
