/*
 * Checks how saved rules act on the target page once the module is loaded. Before each test, a
 * probe visit with no rules captures the views and the 猜你喜欢 fingerprint. The tests cover three
 * cases. Views are removed before the first draw and return to their own slots when the package is
 * switched off. A stable id matches whatever the fingerprint, while a fingerprint matches only
 * equal content. Rules do nothing when their target is ambiguous or belongs to another activity.
 */
package com.rallavan.jxyn.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rallavan.jxyn.Phone;

import java.util.List;

import io.github.libxposed.LSPosedStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HookRuntimeTest {
    private static final String BANNER = "限时广告：点击领取会员", LIKED = "猜你喜欢：热门推荐";
    private String liked;
    private View news;
    private View banner;

    /**
     * Runs before every test. The probe views serve only to build rules, and the probe is finished
     * so that each later open starts a fresh page.
     */
    @Before public void start() throws Throwable {
        Target.start();
        TargetActivity probe = Target.open(TargetActivity.class);
        liked = Target.fingerprint(Target.text(probe, LIKED));
        news = Target.text(probe, "今日要闻：本地天气晴朗。");
        banner = Target.text(probe, BANNER);
        probe.finish();
    }

    @After public void reboot() { LSPosedStandIn.reset(); }

    @Test
    public void savedRulesRemoveTheirViewsBeforeTheFirstDrawUntilThePackageIsSwitchedOff() {
        Target.save(Target.rule("a1", TargetActivity.class, banner, "android:id/title", ""),
                Target.rule("a2", TargetActivity.class, news, "", liked));
        TargetActivity activity = Target.open(TargetActivity.class);
        TargetActivity.Banner shown = activity.banner;
        assertNull(shown.getParent());
        assertTrue(Phone.texts(Phone.window(activity)).stream().noneMatch(LIKED::equals));
        // Zero draws shows that the banner was taken out before it was ever drawn, not hidden
        // afterwards.
        assertEquals(0, shown.draws);
        // Waits for the activity:<package> preference to name this activity before switching the
        // package off.
        Phone.await(() -> TargetActivity.class.getName().equals(
                Target.store().preferences().getString("activity:" + Target.PACKAGE, "")));
        Target.store().setEnabled(Target.PACKAGE, false);
        Phone.idle();
        assertNotNull(shown.getParent());
        assertTrue(shown.isShown());
        // Both views are back in their own slots of the page.
        assertEquals(List.of(BANNER, "首页", "推荐", "会员", "今日要闻：本地天气晴朗。", LIKED),
                Phone.texts(Phone.window(activity)));
    }

    @Test
    public void stableIdMatchesWhateverTheContentAndFingerprintsMatchOnlyTheirContent() {
        // a1's fingerprint is made up, yet the banner goes because it has a resource id. a2's
        // made-up fingerprint matches nothing, so 今日要闻 stays. a3 carries the real 猜你喜欢 fingerprint
        // and removes that text, even though it was built from the news view.
        Target.save(Target.rule("a1", TargetActivity.class, banner, "android:id/title", "v1:" + "0".repeat(64)),
                Target.rule("a2", TargetActivity.class, news, "", "v1:" + "1".repeat(64)),
                Target.rule("a3", TargetActivity.class, news, "", liked));
        TargetActivity activity = Target.open(TargetActivity.class);
        assertNull(activity.findViewById(android.R.id.title));
        assertTrue(Phone.texts(Phone.window(activity)).contains("今日要闻：本地天气晴朗。"));
        assertTrue(Phone.texts(Phone.window(activity)).stream().noneMatch(LIKED::equals));
    }

    @Test
    public void ambiguousRulesAndRulesOfAnotherActivityRemoveNothing() {
        Target.save(Target.rule("a1", TargetActivity.class, banner, "android:id/title", ""),
                Target.rule("a2", TargetActivity.OtherActivity.class, Target.text(Target.open(TargetActivity.class), LIKED), "", liked));
        TargetActivity.OtherActivity other = Target.open(TargetActivity.OtherActivity.class);
        assertNotNull(other.findViewById(android.R.id.title));
        assertEquals(2, Phone.texts(Phone.window(other)).stream().filter(LIKED::equals).count());
    }
}
