package com.rallavan.jxyn;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.concurrent.CopyOnWriteArraySet;

public final class JieYinApp extends Application implements XposedServiceHelper.OnServiceListener {
    private volatile XposedService service;
    private RuleStore store;
    /**
     * A copy-on-write set lets listeners be added or removed while a notification iterates, and it
     * ignores duplicates.
     */
    private final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // The store must exist before registering, because onServiceBind uses the field without a
        // null check.
        store();
        XposedServiceHelper.registerListener(this);
    }

    public synchronized RuleStore store() {
        if (store == null) {
            store = new RuleStore(this);
        }
        return store;
    }

    public XposedService service() {
        return service;
    }

    public void observe(Runnable listener) {
        listeners.add(listener);
    }

    public void unobserve(Runnable listener) {
        listeners.remove(listener);
    }

    @Override
    public void onServiceBind(XposedService bound) {
        service = bound;
        store.connect(bound);
        // Each listener is posted to the main thread separately.
        listeners.forEach(main::post);
    }

    @Override
    public void onServiceDied(XposedService dead) {
        // Ignore the death of a service that a newer bind has already replaced; listeners are
        // still notified.
        if (service == dead) {
            service = null;
            store.connect(null);
        }
        listeners.forEach(main::post);
    }
}
