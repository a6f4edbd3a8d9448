/*
 * Stand-in for the LSPosed framework: the host program that loads this module is not rebuilt. This
 * class plays the framework of a phone inside one process, for the project's examples and tests:
 * the framework service that the app binds to, the module's scope, one remote preference store per
 * group shared by the app and the hook side, loading the module's entry through java_init.list, and
 * the hook trampoline (a hooked method runs through invoke(), as ART would route it on a phone).
 */
package io.github.libxposed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.libxposed.api.annotations.AfterInvocation;
import io.github.libxposed.api.annotations.BeforeInvocation;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LSPosedStandIn {
    private static final List<XposedServiceHelper.OnServiceListener> listeners = new CopyOnWriteArrayList<>();
    private static final Set<String> scope = new LinkedHashSet<>();
    private static final Map<Method, List<Class<? extends XposedInterface.Hooker>>> hooks = new LinkedHashMap<>();
    private static Context context;
    private static Service service;

    private LSPosedStandIn() {
    }

    /** Forgets every listener, scope entry and hook, as after a reboot without the framework. */
    public static synchronized void reset() {
        listeners.clear();
        scope.clear();
        hooks.clear();
        context = null;
        service = null;
    }

    /** The framework is installed and its service comes up: each registered app gets it. */
    public static synchronized void install(Context appContext) {
        context = appContext.getApplicationContext();
        service = new Service();
        listeners.forEach(LSPosedStandIn::bind);
    }

    /** The framework service dies: each bound app hears of it. */
    public static synchronized void kill() {
        Service dead = service;
        service = null;
        if (dead != null) listeners.forEach(listener -> post(() -> listener.onServiceDied(dead)));
    }

    public static synchronized void register(XposedServiceHelper.OnServiceListener listener) {
        listeners.add(listener);
        if (service != null) bind(listener);
    }

    private static void bind(XposedServiceHelper.OnServiceListener listener) {
        Service bound = service;
        // The binder arrives on the main thread, as the app's ContentProvider bridge delivers it.
        post(() -> listener.onServiceBind(bound));
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static SharedPreferences store(String group) {
        if (context == null) throw new IllegalStateException("LSPosed 未安装");
        return context.getSharedPreferences("lsposed-remote-" + group, Context.MODE_PRIVATE);
    }

    /**
     * Loads each entry class named by META-INF/xposed/java_init.list into the target package, as
     * LSPosed does when an app of the module's scope starts. Returns the loaded entries.
     */
    public static List<XposedModuleInterface> load(String packageName, ApplicationInfo info,
                                                   ClassLoader loader) throws Exception {
        List<XposedModuleInterface> loaded = new ArrayList<>();
        var list = LSPosedStandIn.class.getClassLoader().getResource("META-INF/xposed/java_init.list");
        if (list == null) throw new IllegalStateException("模块缺少 java_init.list");
        try (var reader = new BufferedReader(new InputStreamReader(list.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank()) continue;
                var entry = (XposedModuleInterface) Class.forName(line.trim())
                        .getConstructor(XposedInterface.class, XposedModuleInterface.ModuleLoadedParam.class)
                        .newInstance(new Interface(), new Loaded(packageName));
                entry.onPackageLoaded(new Package(packageName, info, loader));
                loaded.add(entry);
            }
        }
        return loaded;
    }

    /**
     * The trampoline of a hooked method: before callbacks, the method itself unless one skipped
     * it, then after callbacks. An unhooked method just runs.
     */
    public static Object invoke(Method method, Object thisObject, Object... args) throws Throwable {
        List<Class<? extends XposedInterface.Hooker>> hookers;
        synchronized (LSPosedStandIn.class) {
            hookers = new ArrayList<>(hooks.getOrDefault(method, List.of()));
        }
        var call = new Call(method, thisObject, args);
        for (var hooker : hookers) {
            run(hooker, BeforeInvocation.class, call);
            if (call.skipped) break;
        }
        if (!call.skipped) {
            method.setAccessible(true);
            try {
                call.result = method.invoke(thisObject, call.args);
            } catch (InvocationTargetException failure) {
                throw failure.getCause();
            }
        }
        for (var hooker : hookers) run(hooker, AfterInvocation.class, call);
        return call.result;
    }

    private static void run(Class<?> hooker, Class<? extends Annotation> kind,
                            Call call) throws Throwable {
        for (Method callback : hooker.getDeclaredMethods()) {
            if (!callback.isAnnotationPresent(kind)) continue;
            callback.setAccessible(true);
            try {
                callback.invoke(null, call);
            } catch (InvocationTargetException failure) {
                throw failure.getCause();
            }
        }
    }

    private static final class Call implements XposedInterface.BeforeHookCallback, XposedInterface.AfterHookCallback {
        private final Method member;
        private final Object thisObject;
        private final Object[] args;
        private Object result;
        private boolean skipped;

        Call(Method member, Object thisObject, Object[] args) {
            this.member = member;
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override public Member getMember() { return member; }
        @Override public Object getThisObject() { return thisObject; }
        @Override public Object[] getArgs() { return args; }
        @Override public Object getResult() { return result; }
        @Override public void setResult(Object value) { result = value; }
        @Override public void returnAndSkip(Object value) { result = value; skipped = true; }
    }

    private static final class Interface implements XposedInterface {
        @Override
        public MethodUnhooker<Method> hook(Method origin, Class<? extends Hooker> hooker) {
            synchronized (LSPosedStandIn.class) {
                hooks.computeIfAbsent(origin, ignored -> new ArrayList<>()).add(hooker);
            }
            return new MethodUnhooker<>() {
                @Override public Method getOrigin() { return origin; }
                @Override public void unhook() {
                    synchronized (LSPosedStandIn.class) { hooks.getOrDefault(origin, new ArrayList<>()).remove(hooker); }
                }
            };
        }

        @Override
        public SharedPreferences getRemotePreferences(String group) {
            return new ReadOnly(store(group));
        }

        @Override public void log(String message) { Log.i("LSPosed", message); }
        @Override public void log(String message, Throwable throwable) { Log.e("LSPosed", message, throwable); }
    }

    private record Loaded(String processName) implements XposedModuleInterface.ModuleLoadedParam {
        @Override public boolean isSystemServer() { return false; }
        /**
         * The process name is the package name here; on a phone, LSPosed reports the process's own
         * name, which differs for an app's extra processes.
         */
        @Override public String getProcessName() { return processName; }
    }

    private record Package(String packageName, ApplicationInfo info, ClassLoader loader)
            implements XposedModuleInterface.PackageLoadedParam {
        @Override public String getPackageName() { return packageName; }
        @Override public ApplicationInfo getApplicationInfo() { return info; }
        @Override public ClassLoader getClassLoader() { return loader; }
        /**
         * Always true in this stub, unlike LSPosed, which gives true only for the first package
         * loaded into a process.
         */
        @Override public boolean isFirstPackage() { return true; }
    }

    private static final class Service extends XposedService {
        @Override public String getFrameworkName() { return "LSPosed"; }
        @Override public String getFrameworkVersion() { return "stand-in (API 100)"; }

        @Override public List<String> getScope() {
            synchronized (LSPosedStandIn.class) {
                if (service != this) throw new IllegalStateException("框架服务已断开");
                return new ArrayList<>(scope);
            }
        }

        /** Plays the LSPosed prompt being accepted; a package that is not installed fails. */
        @Override public void requestScope(List<String> packages, OnScopeEventListener callback) {
            PackageManager manager = context.getPackageManager();
            for (String name : packages) {
                try {
                    manager.getApplicationInfo(name, 0);
                } catch (PackageManager.NameNotFoundException missing) {
                    callback.onScopeRequestFailed(name + " 未安装");
                    return;
                }
            }
            synchronized (LSPosedStandIn.class) {
                scope.addAll(packages);
            }
            callback.onScopeRequestApproved(new ArrayList<>(packages));
        }

        @Override public SharedPreferences getRemotePreferences(String group) {
            return store(group);
        }
    }

    /** The hook side's view of a group: it reads and listens, but cannot write. */
    private record ReadOnly(SharedPreferences store) implements SharedPreferences {
        @Override public Map<String, ?> getAll() { return store.getAll(); }
        @Override public String getString(String key, String value) { return store.getString(key, value); }
        @Override public Set<String> getStringSet(String key, Set<String> values) { return store.getStringSet(key, values); }
        @Override public int getInt(String key, int value) { return store.getInt(key, value); }
        @Override public long getLong(String key, long value) { return store.getLong(key, value); }
        @Override public float getFloat(String key, float value) { return store.getFloat(key, value); }
        @Override public boolean getBoolean(String key, boolean value) { return store.getBoolean(key, value); }
        @Override public boolean contains(String key) { return store.contains(key); }
        @Override public Editor edit() { throw new UnsupportedOperationException("远程配置只读"); }
        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            store.registerOnSharedPreferenceChangeListener(listener);
        }
        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            store.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }
}
