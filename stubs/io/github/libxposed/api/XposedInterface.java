/*
 * Stand-in for the LSPosed framework (libxposed API 100): a small replacement of the library that
 * LSPosed hands to modules, written for running this project off a phone. Not the real library.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

public interface XposedInterface {
    /** Marker of a hooker class: its static methods carry BeforeInvocation and AfterInvocation. */
    interface Hooker {
    }

    /**
     * Unlike the library, this stub's before-callback lacks throwAndSkip, and its after-callback
     * lacks getThrowable and setThrowable.
     */
    interface BeforeHookCallback {
        Member getMember();

        Object getThisObject();

        Object[] getArgs();

        void returnAndSkip(Object result);
    }

    interface AfterHookCallback {
        Member getMember();

        Object getThisObject();

        Object[] getArgs();

        Object getResult();

        void setResult(Object result);
    }

    interface MethodUnhooker<T> {
        T getOrigin();

        void unhook();
    }

    MethodUnhooker<Method> hook(Method origin, Class<? extends Hooker> hooker);

    SharedPreferences getRemotePreferences(String group);

    void log(String message);

    void log(String message, Throwable throwable);
}
