/*
 * Helpers that play the phone's side for the hook tests. prepare installs the target package and
 * the framework and puts the package in scope. launch then loads the module and runs the hooked
 * Application start, so prepare must come first. LSPosedStandIn.reset after each test clears what
 * launch registered. The other helpers open activities, save rules through the app, find views by
 * text, draft rules as the editor does, find the toolbar and tap views.
 */
package com.rallavan.jxyn.hook;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rallavan.jxyn.Phone;
import com.rallavan.jxyn.Rule;
import com.rallavan.jxyn.RuleStore;

import io.github.libxposed.LSPosedStandIn;

import java.util.List;

import org.robolectric.Robolectric;

/** The host's part for the hook side: LSPosed loads the module into a target app and starts it. */
final class Target {
    static final String PACKAGE = "com.example.target";
    /**
     * Set by prepare and handed to the module by launch; it is null until the first prepare.
     */
    private static ApplicationInfo info;

    private Target() {
    }

    static RuleStore store() {
        return Phone.app().store();
    }

    static void start() throws Throwable {
        prepare();
        launch();
    }

    /** The app is installed and in the module's scope. */
    static void prepare() {
        info = Phone.installApp(PACKAGE, "示例应用");
        Phone.installFramework();
        Phone.scope(PACKAGE);
    }

    /** The app's process starts: LSPosed loads the module into it and its start is invoked. */
    static void launch() throws Throwable {
        LSPosedStandIn.load(PACKAGE, info, Target.class.getClassLoader());
        // callApplicationOnCreate goes through the trampoline, so any hook the module put on it
        // runs around the real call, with the app as argument.
        LSPosedStandIn.invoke(Instrumentation.class.getDeclaredMethod("callApplicationOnCreate", Application.class),
                new Instrumentation(), Phone.app());
        Phone.idle();
    }

    /** 编辑 in the app begins a session, then the target app starts and shows its toolbar. */
    static TargetActivity editing() throws Throwable {
        prepare();
        // The session begins before launch, so the module finds it when the target starts and
        // shows the toolbar. EditorTest consumes a session first to see the opposite.
        store().beginSession(PACKAGE);
        launch();
        TargetActivity activity = open(TargetActivity.class);
        Phone.await(() -> editor(activity) != null);
        return activity;
    }

    static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        Phone.idle();
        return activity;
    }

    /** Saves the package's rules in the app, which mirrors them to the framework. */
    static void save(Rule... rules) {
        Phone.saveRules(PACKAGE, rules);
        Phone.idle();
    }

    static TextView text(Activity activity, String value) {
        // Takes the first TextView whose text equals value exactly; if none matches, get(0) throws
        // IndexOutOfBoundsException.
        return (TextView) Phone.views(Phone.window(activity), view -> view instanceof TextView text
                && value.contentEquals(text.getText())).get(0);
    }

    /** A rule as the editor drafts it: by stable id when one is given, else by fingerprint. */
    static Rule rule(String id, Class<? extends Activity> activity, View view, String resourceId, String fingerprint) {
        // The flag before the fingerprint is true only when resourceId is empty, which marks the
        // rule as matched by fingerprint.
        return new Rule(id, PACKAGE, activity.getName(), resourceId, view.getClass().getName(),
                ViewIdentity.path(view, view.getRootView()), ViewIdentity.text(view), "", 0, 0,
                System.currentTimeMillis(), true, resourceId.isEmpty(), fingerprint);
    }

    /** The editor's toolbar over the activity, or null. */
    static EditorLayer editor(Activity activity) {
        return (EditorLayer) Phone.views(Phone.window(activity), view -> view instanceof EditorLayer)
                .stream().findFirst().orElse(null);
    }

    /** A finger taps the middle of the view. */
    static void touch(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Taps the view's centre in screen coordinates: a view at (0, 200) sized 360×100 is tapped
        // at (180, 250).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and one point, so the window sees a tap with no movement.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            Phone.window(activity).dispatchTouchEvent(event);
            event.recycle();
        }
        Phone.idle();
    }

    static String fingerprint(View view) {
        return new ViewFingerprint().of(view);
    }
}
