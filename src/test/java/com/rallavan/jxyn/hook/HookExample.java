package com.rallavan.jxyn.hook;

import android.view.View;

import com.rallavan.jxyn.Phone;

import io.github.libxposed.LSPosedStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The hook side's start, the host's part only: LSPosed (the stand-in) loads the module through
 * java_init.list into com.example.target and runs the hooked app start; rules saved in the app
 * reach the hook through the framework's remote preferences. Prints the removed views and writes
 * target/hook-before.png and target/hook-after.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HookExample {
    @After public void reboot() { LSPosedStandIn.reset(); }

    @Test
    public void start() throws Throwable {
        Target.start();
        // The editor's part, done by hand here: the views' identities on a first visit.
        TargetActivity probe = Target.open(TargetActivity.class);
        String liked = Target.fingerprint(Target.text(probe, "猜你喜欢：热门推荐"));
        String member = Target.fingerprint(Target.text(probe, "会员"));
        View banner = Target.text(probe, "限时广告：点击领取会员");
        var rules = new com.rallavan.jxyn.Rule[]{
                Target.rule("a1", TargetActivity.class, banner, "android:id/title", ""),
                Target.rule("a2", TargetActivity.class, Target.text(probe, "猜你喜欢：热门推荐"), "", liked),
                Target.rule("a3", TargetActivity.class, Target.text(probe, "会员"), "", member)};
        probe.finish();
        Target.store().setEnabled(Target.PACKAGE, false);
        Target.save(rules);
        TargetActivity activity = Target.open(TargetActivity.class);
        View window = Phone.window(activity);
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
}
