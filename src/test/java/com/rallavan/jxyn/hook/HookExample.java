/*
 * Both tests print rather than assert, so they are run to read their output. start() takes view
 * identities from a probe visit and saves three rules while the package is off. It then opens the
 * page, notes what is shown, switches the package on and prints each view that stopped being
 * shown. edit() walks the toolbar through select, widen, narrow, remove, undo and done, printing
 * the toolbar's texts and the latest toast after each step. It also opens the app's rules page
 * while the rule exists.
 */
package com.rallavan.jxyn.hook;

import android.view.View;

import com.rallavan.jxyn.MainActivity;
import com.rallavan.jxyn.Phone;
import com.rallavan.jxyn.Rule;

import io.github.libxposed.LSPosedStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The hook side's start, the host's part only: LSPosed (the stand-in) loads the module through
 * java_init.list into com.example.target and runs the hooked app start; rules saved in the app
 * reach the hook through the framework's remote preferences. Prints the removed views and writes
 * target/hook-before.png and target/hook-after.png. Then an edit session begun in the app: the
 * toolbar's text at each step, and target/hook-editor.png with a selection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class HookExample {
    @After public void reboot() { LSPosedStandIn.reset(); }

    @Test
    public void start() throws Throwable {
        Target.start();
        // The editor's part, done by hand here: the views' identities on a first visit.
        TargetActivity probe = Target.open(TargetActivity.class);
        // Fingerprints come from this first visit, before any rule exists, so they describe the
        // views unchanged.
        String liked = Target.fingerprint(Target.text(probe, "猜你喜欢：热门推荐"));
        String member = Target.fingerprint(Target.text(probe, "会员"));
        View banner = Target.text(probe, "限时广告：点击领取会员");
        // a1 matches the banner by its stable id with no fingerprint; a2 and a3 have no id and so
        // match by fingerprint, as Target.rule sets them.
        var rules = new Rule[]{
                Target.rule("a1", TargetActivity.class, banner, "android:id/title", ""),
                Target.rule("a2", TargetActivity.class, Target.text(probe, "猜你喜欢：热门推荐"), "", liked),
                Target.rule("a3", TargetActivity.class, Target.text(probe, "会员"), "", member)};
        probe.finish();
        // The package is off while rules are saved and the page opens, so the before picture shows
        // every view. Switching it on afterwards shows the rules acting on a live page.
        Target.store().setEnabled(Target.PACKAGE, false);
        Target.save(rules);
        TargetActivity activity = Target.open(TargetActivity.class);
        View window = Phone.window(activity);
        // The shown views are captured before the switch, so the loop below can tell which of them
        // the rules hid.
        List<View> shown = Phone.views(window, View::isShown);
        System.out.println("== hook side in " + Target.PACKAGE + " ==");
        System.out.println("rules off, page shows: " + Phone.texts(window));
        System.out.println("before: " + Phone.png(window, "hook-before.png").getAbsolutePath());
        Target.store().setEnabled(Target.PACKAGE, true);
        Phone.idle();
        for (View view : shown) {
            if (!view.isShown()) System.out.println("removed: " + view.getClass().getSimpleName()
                    + " " + ViewIdentity.resourceId(view) + " \"" + ViewIdentity.text(view) + "\"");
        }
        System.out.println("rules on, page shows: " + Phone.texts(window));
        System.out.println("after: " + Phone.png(window, "hook-after.png").getAbsolutePath());
    }

    @Test
    public void edit() throws Throwable {
        TargetActivity activity = Target.editing();
        EditorLayer editor = Target.editor(activity);
        System.out.println("== edit session in " + Target.PACKAGE + " ==");
        step(editor, "toolbar");
        Phone.tap(editor, "选择");
        step(editor, "选择");
        Target.touch(activity, Target.text(activity, "今日要闻：本地天气晴朗。"));
        step(editor, "tap 今日要闻");
        System.out.println("picture: " + Phone.png(Phone.window(activity), "hook-editor.png").getAbsolutePath());
        Phone.tap(editor, "扩大范围");
        step(editor, "扩大范围");
        Phone.tap(editor, "缩小范围");
        step(editor, "缩小范围");
        Phone.tap(editor, "移除所选");
        // The stored rule arrives asynchronously, so the step is printed only once it exists.
        Phone.await(() -> !Target.store().rules(Target.PACKAGE).isEmpty());
        step(editor, "移除所选");
        // The app's own screen is opened while the rule exists, to print how its rules page lists
        // it.
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle();
        Phone.tap(Phone.window(main), "规则");
        System.out.println("app's rules page: " + Phone.texts(main.findViewById(android.R.id.content)));
        Phone.tap(editor, "撤销");
        Phone.await(() -> Target.store().rules(Target.PACKAGE).isEmpty());
        step(editor, "撤销");
        Phone.tap(editor, "完成");
        Phone.await(() -> Target.editor(activity) == null);
        System.out.println("完成: toolbar gone, page shows " + Phone.texts(Phone.window(activity)));
    }

    private static void step(EditorLayer editor, String name) {
        // Idles first so that the toolbar texts and the toast reflect the step just taken.
        Phone.idle();
        System.out.println(name + ": " + String.join(" | ", Phone.texts(editor))
                + "   toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
