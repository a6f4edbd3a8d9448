/*
 * Starts the hook side in each app process. onPackageLoaded records the package and installs the
 * hooks, and the hook after Instrumentation.callApplicationOnCreate builds the single HookRuntime
 * once the Application exists. Hooker callbacks are static, so they find the module through the
 * static current field and the per-method bindings map. Flutter engines are handled separately:
 * each JNI init overload with a String[] parameter has its flag arrays rewritten before the engine
 * starts, using Flutter rules read fresh from the remote preferences.
 */
package com.rallavan.jxyn.hook;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;

import com.rallavan.jxyn.BuildConfig;
import com.rallavan.jxyn.FlutterListMatch;
import com.rallavan.jxyn.Rule;
import com.rallavan.jxyn.RuleStore;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.annotations.AfterInvocation;
import io.github.libxposed.api.annotations.BeforeInvocation;
import io.github.libxposed.api.annotations.XposedHooker;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** The module's entry class, named by META-INF/xposed/java_init.list: the start of the hook side. */
public final class JieYinModule extends XposedModule {
    /** Hooker callbacks are static, so they reach the process's one module through these fields. */
    private static volatile JieYinModule current;
    /**
     * Maps each hooked bind method to its consumer; concurrent because Bind.before reads it from
     * whatever thread calls the hooked method.
     */
    private static final Map<Member, Consumer<Object>> bindings = new ConcurrentHashMap<>();
    /**
     * Empty until onPackageLoaded accepts a package.
     */
    private String packageName = "";
    /**
     * Set once by started; volatile because FlutterInit reads it on the thread that calls the
     * engine's init.
     */
    private volatile HookRuntime runtime;

    public JieYinModule(XposedInterface base, ModuleLoadedParam param) {
        super(base, param);
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        // The companion app itself is never edited or trimmed.
        if (!param.isFirstPackage() || BuildConfig.APPLICATION_ID.equals(param.getPackageName())) return;
        // Set before any hook is installed, so the static hookers find this module.
        current = this;
        packageName = param.getPackageName();
        try {
            // The AppStart hook runs after this method returns, that is, after
            // Application.onCreate.
            hook(Instrumentation.class.getDeclaredMethod("callApplicationOnCreate", Application.class), AppStart.class);
        } catch (NoSuchMethodException missing) {
            // Without this hook no HookRuntime is built in the process; the Flutter hooks are
            // still tried.
            log("应用启动入口不可用", missing);
        }
        hookFlutter(param.getClassLoader());
    }

    private synchronized void started(Application application) {
        // The synchronized check keeps a single runtime even if the hook fires more than once.
        if (runtime == null) {
            runtime = new HookRuntime(this, application, packageName, getRemotePreferences(RuleStore.GROUP));
        }
    }

    /** Hooks a list adapter's bind method once; before each call its holder goes to the consumer. */
    void beforeBind(Method method, Consumer<Object> consumer) {
        // The first consumer for a method wins; a later call for the same method neither replaces
        // it nor hooks again.
        if (bindings.putIfAbsent(method, consumer) == null) hook(method, Bind.class);
    }

    /** Apps without Flutter have no engine class, and are skipped quietly. */
    private void hookFlutter(ClassLoader loader) {
        Class<?> jni;
        try {
            // Passing false avoids running the class's static initializer; a LinkageError counts
            // as an absent class too.
            jni = Class.forName(FlutterSnapshotLoader.JNI, false, loader);
        } catch (ClassNotFoundException | LinkageError absent) {
            return;
        }
        for (Method method : jni.getDeclaredMethods()) {
            // Every overload named init with a String[] among its parameters is hooked, whatever
            // else it takes.
            if (method.getName().equals("init") && List.of(method.getParameterTypes()).contains(String[].class)) {
                hook(method, FlutterInit.class);
            }
        }
    }

    /** The list matches of the package's enabled Flutter rules that need no reselection. */
    List<FlutterListMatch> flutterMatches() {
        SharedPreferences remote = getRemotePreferences(RuleStore.GROUP);
        if (!remote.getBoolean("enabled:" + packageName, true)) return List.of();
        // Uses the same keys and defaults as HookRuntime's rules, read again on each call;
        // disabled rules and rules awaiting reselection give no match.
        return Rule.parse(remote.getString("rules:" + packageName, "[]")).stream()
                .filter(rule -> rule.isFlutter() && rule.enabled() && !rule.needsReselection())
                .map(rule -> rule.flutterAnchor().listMatch())
                .toList();
    }

    @XposedHooker
    public static final class AppStart implements XposedInterface.Hooker {
        @AfterInvocation
        public static void after(XposedInterface.AfterHookCallback callback) {
            JieYinModule module = current;
            // The first argument of callApplicationOnCreate is the Application just created.
            if (module != null) module.started((Application) callback.getArgs()[0]);
        }
    }

    @XposedHooker
    public static final class Bind implements XposedInterface.Hooker {
        @BeforeInvocation
        public static void before(XposedInterface.BeforeHookCallback callback) {
            Consumer<Object> consumer = bindings.get(callback.getMember());
            // Methods without a binding pass through untouched; the holder is taken as the bind
            // method's first argument.
            if (consumer != null) consumer.accept(callback.getArgs()[0]);
        }
    }

    @XposedHooker
    public static final class FlutterInit implements XposedInterface.Hooker {
        @BeforeInvocation
        public static void before(XposedInterface.BeforeHookCallback callback) {
            JieYinModule module = current;
            if (module == null) return;
            Object[] args = callback.getArgs();
            Class<?>[] types = ((Method) callback.getMember()).getParameterTypes();
            Context context = null;
            // If several arguments are Contexts, the last one is used.
            for (Object arg : args) if (arg instanceof Context value) context = value;
            HookRuntime started = module.runtime;
            // Otherwise the Application from an already-built runtime is used; with neither, the
            // arguments stay as they are.
            if (context == null && started != null) context = started.application();
            if (context == null) return;
            for (int index = 0; index < types.length; index++) {
                // Each non-null String[] argument is replaced in the mutable array that libxposed
                // hands out, so the engine's init receives what FlutterSnapshotLoader.flags
                // returns.
                if (types[index] == String[].class && args[index] != null) {
                    args[index] = FlutterSnapshotLoader.flags(context, (String[]) args[index], module.flutterMatches());
                }
            }
        }
    }
}
