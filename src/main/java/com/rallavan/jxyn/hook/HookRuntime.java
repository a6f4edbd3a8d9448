/*
 * Keeps one target process's rule state and edit session on the main thread. The package's rules
 * come from the remote preferences mirrored by the companion app; a RuleApplier is made for each
 * created activity and fed again whenever those preferences change. Once a session token is held,
 * an EditorLayer is put on the resumed activity. Every call to the companion's RuleProvider runs
 * on the single io thread, and its result is posted back to main, where the maps, saved and
 * resumed are read and changed. An empty token means no session: consumeSession sets it and finish
 * clears it.
 */
package com.rallavan.jxyn.hook;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.rallavan.jxyn.EditorRestartActivity;
import com.rallavan.jxyn.Rule;
import com.rallavan.jxyn.RuleProvider;
import com.rallavan.jxyn.RuleStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hook side's state in one target process: applies the package's rules to each activity and,
 * while an edit session runs, puts the editor on top of the resumed activity.
 */
final class HookRuntime implements Application.ActivityLifecycleCallbacks,
        SharedPreferences.OnSharedPreferenceChangeListener {
    final String packageName;
    /**
     * One thread, so provider calls run one at a time in the order they were queued.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Results of io calls are posted here; the maps, saved and resumed are changed only in
     * main-thread code.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    final RecyclerCardRules recyclerCards;
    final FlutterEditor flutterEditor = new FlutterEditor();
    private final Application application;
    private final SharedPreferences remote;
    /**
     * Insertion-ordered; an entry lives from onActivityPostCreated to onActivityDestroyed.
     */
    private final Map<Activity, RuleApplier> appliers = new LinkedHashMap<>();
    /**
     * At most one editor layer per activity, kept until the activity is destroyed or the session
     * finishes.
     */
    private final Map<Activity, EditorLayer> layers = new LinkedHashMap<>();
    /** Rules saved in this session, oldest first, each with whether it is a Flutter rule. */
    private final LinkedHashMap<String, Boolean> saved = new LinkedHashMap<>();
    /** Handed to the companion app for a restart: the RESTART transaction ends this process. */
    private final Binder process = new Binder() {
        // Any other transaction code gets Binder's default handling.
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != EditorRestartActivity.RESTART) return super.onTransact(code, data, reply, flags);
            // The kill is queued on the main thread, so onTransact can return true before the
            // process ends.
            main.post(() -> Process.killProcess(Process.myPid()));
            return true;
        }
    };
    /**
     * Empty while no session is held; volatile because save reads it on the io thread while the
     * main thread writes it.
     */
    private volatile String token = "";
    /**
     * The activity between its onActivityResumed and onActivityPaused, or null; consumeSession
     * uses it to attach when the token arrives late.
     */
    private Activity resumed;

    /**
     * Both registrations happen before consumeSession, so an activity resumed while the consume
     * call is pending is already tracked.
     */
    HookRuntime(JieYinModule module, Application application, String packageName, SharedPreferences remote) {
        this.application = application;
        this.packageName = packageName;
        this.remote = remote;
        recyclerCards = new RecyclerCardRules(module);
        remote.registerOnSharedPreferenceChangeListener(this);
        application.registerActivityLifecycleCallbacks(this);
        consumeSession();
    }

    Application application() {
        return application;
    }

    /** The package's rules as the app mirrors them; none while the package is switched off. */
    private List<Rule> rules() {
        // A missing enabled key counts as on, and a missing rules key parses as an empty list.
        if (!remote.getBoolean("enabled:" + packageName, true)) return List.of();
        return Rule.parse(remote.getString("rules:" + packageName, "[]"));
    }

    private void applyRules() {
        List<Rule> rules = rules();
        // Every live activity gets the same freshly parsed list.
        appliers.values().forEach(applier -> applier.replaceRules(rules));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key means the group was cleared.
        if (key == null || key.equals("rules:" + packageName) || key.equals("enabled:" + packageName)) {
            // The listener may be called off the main thread, but the appliers are touched only on
            // main, so the work is posted there.
            if (Looper.myLooper() == Looper.getMainLooper()) applyRules();
            else main.post(this::applyRules);
        }
    }

    @Override public void onActivityPostCreated(Activity activity, Bundle saved) {
        // Runs after the activity's own onCreate; later rule changes reach this applier through
        // applyRules.
        appliers.put(activity, new RuleApplier(activity, rules(), false, recyclerCards));
    }

    @Override public void onActivityResumed(Activity activity) {
        resumed = activity;
        Bundle extras = new Bundle();
        extras.putString("activity", activity.getClass().getName());
        // The report call's result is ignored.
        io.execute(() -> call("report", extras));
        // Every resume during a session calls attach, which skips activities that already have a
        // layer.
        if (!token.isEmpty()) attach(activity);
    }

    @Override public void onActivityPaused(Activity activity) {
        // A pause of some other activity leaves resumed as it is.
        if (resumed == activity) resumed = null;
    }

    @Override public void onActivityDestroyed(Activity activity) {
        RuleApplier applier = appliers.remove(activity);
        // The layer is only dropped from the map here and is not removed from its parent.
        if (applier != null) applier.dispose();
        layers.remove(activity);
    }

    @Override public void onActivityCreated(Activity activity, Bundle saved) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    /** Calls the companion app's RuleProvider; a failure comes back as "ok" false with "error". */
    private Bundle call(String method, Bundle extras) {
        try {
            // Runs synchronously, which is why callers run it on io.
            Bundle result = application.getContentResolver().call(RuleProvider.URI, method, packageName, extras);
            if (result != null) return result;
            // A null result is turned into a failure through the same catch as a thrown exception.
            throw new IllegalStateException("界律未响应");
        } catch (RuntimeException failure) {
            Bundle result = new Bundle();
            result.putBoolean("ok", false);
            // An exception without a message is described by its toString.
            result.putString("error", failure.getMessage() == null ? failure.toString() : failure.getMessage());
            return result;
        }
    }

    private Bundle session() {
        Bundle extras = new Bundle();
        // The token is read when session() runs; finish relies on this to send the token before
        // clearing it.
        extras.putString("token", token);
        return extras;
    }

    /** At the process's start, a pending session for this package that has not expired is taken up. */
    private void consumeSession() {
        JSONObject session;
        try {
            // Read directly from the mirrored preferences, before any provider call.
            session = new JSONObject(remote.getString(RuleStore.SESSION, "{}"));
        } catch (JSONException invalid) {
            // Malformed session data means no session.
            return;
        }
        String pending = session.optString("token");
        // Missing fields count against the session: optString gives an empty string, and optLong
        // gives 0, which is never later than now. A session expiring at 1000 is refused when the
        // clock reads 1000.
        if (!packageName.equals(session.optString("package")) || pending.isEmpty()
                || session.optLong("expiresAt") <= System.currentTimeMillis()) return;
        Bundle extras = new Bundle();
        extras.putString("token", pending);
        // The provider must confirm the token before it is used; the call runs on io and its
        // result is handled on main.
        io.execute(() -> {
            Bundle result = call("consume", extras);
            main.post(() -> {
                if (!result.getBoolean("ok")) {
                    Log.w("JieYin", "编辑会话未开启：" + result.getString("error"));
                    return;
                }
                // Set only after the provider agrees; a refusal leaves the process with no session
                // and only a log line.
                token = pending;
                // An activity already resumed before the reply gets its layer now; later
                // activities get theirs from onActivityResumed.
                if (resumed != null) attach(resumed);
            });
        });
    }

    private void attach(Activity activity) {
        // Keeps one layer per activity and skips activities that are finishing.
        if (layers.containsKey(activity) || activity.isFinishing()) return;
        // Added last to the decor view at full size, so it sits above the activity's content.
        EditorLayer layer = new EditorLayer(activity, this);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(layer,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layers.put(activity, layer);
    }

    private void refreshLayers() {
        layers.values().forEach(EditorLayer::refresh);
    }

    /** Runs on the io executor; the callback gets the provider's result on the main thread. */
    void save(Activity activity, Rule rule, byte[] png, Consumer<Bundle> callback) {
        // The token goes with the save; the provider call blocks this io thread and the
        // main-thread part follows by post.
        Bundle extras = session();
        extras.putByteArray("png", png);
        extras.putString("rule", rule.json().toString());
        Bundle result = call("save", extras);
        main.post(() -> {
            if (result.getBoolean("ok")) {
                String id = result.getString("id", "");
                // Recorded with its Flutter flag for undo and hasFlutterChanges; a missing id is
                // stored as an empty string.
                saved.put(id, rule.isFlutter());
                // The new rule acts at once in this activity, before the mirrored rules arrive.
                List<Rule> rules = new ArrayList<>(rules());
                // Added only when the mirrored rules do not already carry this id, so the rule is
                // never listed twice.
                if (rules.stream().noneMatch(item -> item.id().equals(id))) {
                    try {
                        rules.add(Rule.from(new JSONObject(result.getString("rule", "{}"))));
                    } catch (JSONException invalid) {
                        Log.w("JieYin", "保存的规则无法读取", invalid);
                    }
                }
                RuleApplier applier = appliers.get(activity);
                // Only the saving activity is updated here; the others catch up when the
                // preferences change.
                if (applier != null) applier.replaceRules(rules);
            }
            // The callback runs whether or not the save succeeded, and then every layer refreshes.
            callback.accept(result);
            refreshLayers();
        });
    }

    boolean canUndo() {
        // Only rules saved during the current session can be undone.
        return !token.isEmpty() && !saved.isEmpty();
    }

    boolean hasFlutterChanges() {
        // True when any rule saved in this session, and not yet undone, is a Flutter rule.
        return saved.containsValue(true);
    }

    void undo(Activity activity) {
        if (!canUndo()) return;
        // The last key in insertion order is the newest save: for saves a, b and c it picks c.
        String id = new ArrayList<>(saved.keySet()).get(saved.size() - 1);
        Bundle extras = session();
        extras.putString("id", id);
        io.execute(() -> {
            Bundle result = call("undo", extras);
            main.post(() -> {
                if (result.getBoolean("ok")) {
                    // Removed only on success, so a failed undo can be tried again on the same id.
                    saved.remove(id);
                    // The mirrored rules are read again and handed to every applier.
                    applyRules();
                } else {
                    toast(activity, result.getString("error"));
                }
                refreshLayers();
            });
        });
    }

    /** Ends the session: the provider forgets it and every editor layer goes. */
    void finish(Context context) {
        // The token is captured now, before the main-thread part below clears it.
        Bundle extras = session();
        io.execute(() -> {
            Bundle result = call("finish", extras);
            main.post(() -> {
                // A provider failure is shown, but the local session ends anyway.
                if (!result.getBoolean("ok")) toast(context, result.getString("error"));
                token = "";
                saved.clear();
                layers.values().forEach(layer -> {
                    // Only layers still inside a view tree are removed from their parent.
                    if (layer.getParent() instanceof ViewGroup parent) parent.removeView(layer);
                });
                layers.clear();
            });
        });
    }

    /** Asks the companion app to relaunch this app once this process has ended. */
    void restart(Activity activity, boolean edit, Consumer<Boolean> callback) {
        Bundle extras = session();
        extras.putBoolean("edit", edit);
        // The companion gets this binder so it can end the process with the RESTART code.
        extras.putBinder(EditorRestartActivity.PROCESS, process);
        io.execute(() -> {
            Bundle result = call("restart", extras);
            boolean sent = false;
            if (result.getBoolean("ok")) {
                try {
                    ((PendingIntent) result.getParcelable("restart")).send();
                    sent = true;
                } catch (PendingIntent.CanceledException | RuntimeException failure) {
                    Log.w("JieYin", "重开请求未发送", failure);
                }
            }
            // Copied into an effectively final local so the lambda can use it.
            boolean scheduled = sent;
            main.post(() -> {
                // Only provider failures are toasted; a failed send reaches the callback only as
                // false.
                if (!result.getBoolean("ok")) toast(activity, result.getString("error"));
                callback.accept(scheduled);
            });
        });
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
