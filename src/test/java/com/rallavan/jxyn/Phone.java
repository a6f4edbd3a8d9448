/*
 * Sets up and drives the simulated phone for tests and examples: installed apps, the framework and
 * its granted scope, rules saved through the app's store, and the main looper. It also finds views
 * by text or content description, taps them, and renders a view to a PNG. Setup calls must run in
 * order: installFramework before scope, and saveRules and scope both end with a store sync, so the
 * framework's copy is up to date. idle and await let background work post its results before a
 * test reads the screen.
 */
package com.rallavan.jxyn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import io.github.libxposed.LSPosedStandIn;
import io.github.libxposed.service.XposedService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/** The phone's part in tests and examples: installed apps, the framework, waiting, taps and pictures. */
public final class Phone {
    private Phone() {
    }

    public static JieYinApp app() {
        // The running Application, which is always this app's class in these tests.
        return (JieYinApp) RuntimeEnvironment.getApplication();
    }

    /** LSPosed is installed and its service binds to the app. */
    public static void installFramework() {
        // Binding is posted, so the looper is run until the service has connected.
        LSPosedStandIn.install(app());
        idle();
    }

    /** The framework grants the package's scope, and the app caches it. */
    public static void scope(String packageName) {
        // Grants the package through the framework with an empty listener, then syncs so the app
        // caches the new scope.
        app().service().requestScope(List.of(packageName), new XposedService.OnScopeEventListener() { });
        app().store().sync();
    }

    /** Saves a package's rules in the app, which mirrors them to the framework. */
    public static void saveRules(String packageName, Rule... rules) {
        // Writes the encoded list straight into local preferences. commit() blocks until written,
        // so the sync that follows mirrors the new value.
        app().store().preferences().edit().putString("rules:" + packageName, Rule.encode(List.of(rules))).commit();
        app().store().sync();
    }

    /** A launchable app, owned by this process's uid so its calls to RuleProvider pass as its own. */
    public static ApplicationInfo installApp(String packageName, String label) {
        Context context = app();
        var manager = shadowOf(context.getPackageManager());
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = label;
        // The app uses this process's uid, so a provider call from this process counts as coming
        // from the app.
        info.uid = Process.myUid();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info;
        manager.installPackage(packageInfo);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        manager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        manager.addIntentFilterForActivity(launcher, filter);
        // setPackagesForUid replaces the whole list. It is therefore rebuilt from the app id plus
        // earlier installs, skipping duplicates, so previously installed apps keep their claim on
        // the uid.
        List<String> owners = new ArrayList<>(List.of(BuildConfig.APPLICATION_ID));
        String[] existing = context.getPackageManager().getPackagesForUid(Process.myUid());
        if (existing != null) for (String name : existing) if (!owners.contains(name)) owners.add(name);
        owners.add(packageName);
        manager.setPackagesForUid(Process.myUid(), owners.toArray(String[]::new));
        return info;
    }

    /** Runs the main looper until background work has posted its results. */
    public static void idle() {
        // Five rounds of idling, each followed by 40 ms of sleep, give background threads about
        // 200 ms to post. A final idle runs whatever they posted.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier condition) {
        // Checks up to 150 times, 20 ms apart, so the wait lasts roughly three seconds at most.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static List<View> views(View root, Predicate<View> filter) {
        List<View> found = new ArrayList<>();
        collect(root, filter, found);
        return found;
    }

    private static void collect(View view, Predicate<View> filter, List<View> found) {
        // Depth-first in child order, parent before children, so the results follow the on-screen
        // tree.
        if (filter.test(view)) found.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), filter, found);
        }
    }

    public static List<String> texts(View root) {
        // Only visible, non-empty TextViews are kept, in tree order. Tests rely on this order to
        // read a row's status as the text after its label.
        return views(root, view -> view instanceof TextView text && view.isShown()
                && text.getText().length() > 0).stream()
                .map(view -> ((TextView) view).getText().toString()).toList();
    }

    /** The shown view that holds the text (a clickable one first), or its clickable ancestor: tapped. */
    public static void tap(View root, String text) {
        // A view matches on its text or its content description, and it must be shown.
        List<View> found = views(root, candidate -> candidate.isShown()
                && (candidate instanceof TextView label && text.contentEquals(label.getText())
                || text.contentEquals(candidate.getContentDescription() == null ? "" : candidate.getContentDescription())));
        // A clickable match wins; otherwise the first match is used, and the test fails if nothing
        // matches.
        View view = found.stream().filter(View::isClickable).findFirst()
                .orElse(found.stream().findFirst().orElseThrow(() -> new AssertionError("no view " + text)));
        // A list item is tapped through its list, as a finger would.
        for (View at = view; !at.isClickable() && at.getParent() instanceof View parent; at = parent) {
            if (parent instanceof AdapterView<?> list) {
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            view = parent;
        }
        // Idles after the click so the screen reflects the tap before the caller reads it.
        view.performClick();
        idle();
    }

    public static View window(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    public static File png(View view, String name) throws Exception {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The PNG is written under the relative directory "target", which must already exist.
        File file = new File("target", name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }
}
