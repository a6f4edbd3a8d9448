/*
 * Stand-in for the LSPosed framework (libxposed API 100): a small replacement of the library that
 * LSPosed hands to modules, written for running this project off a phone. Not the real library.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

/** The class a module's entry extends; it hands every call to the framework's interface. */
public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private final XposedInterface base;

    public XposedModule(XposedInterface base, ModuleLoadedParam param) {
        this.base = base;
    }

    @Override
    public MethodUnhooker<Method> hook(Method origin, Class<? extends Hooker> hooker) {
        return base.hook(origin, hooker);
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return base.getRemotePreferences(group);
    }

    @Override
    public void log(String message) {
        base.log(message);
    }

    @Override
    public void log(String message, Throwable throwable) {
        base.log(message, throwable);
    }
}
