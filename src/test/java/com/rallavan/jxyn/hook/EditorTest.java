/*
 * Drives the editor toolbar over the target page by tapping its button labels. The first test
 * selects the 猜你喜欢 text and removes it, then waits until a rule with a non-empty screenshot is
 * stored and the view is hidden. It then undoes, expecting the view back and no rules, and
 * finishes, expecting the toolbar gone. The second test consumes an edit session before the target
 * starts, so the launch finds no open session: no toolbar appears and nothing is stored.
 */
package com.rallavan.jxyn.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rallavan.jxyn.Phone;
import com.rallavan.jxyn.Rule;

import io.github.libxposed.LSPosedStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class EditorTest {
    @After public void reboot() { LSPosedStandIn.reset(); }

    @Test
    public void removingTheSelectedViewStoresARuleWithItsScreenshotAndUndoBringsItBack() throws Throwable {
        TargetActivity activity = Target.editing();
        EditorLayer editor = Target.editor(activity);
        Phone.tap(editor, "选择");
        View liked = Target.text(activity, "猜你喜欢：热门推荐");
        Target.touch(activity, liked);
        Phone.tap(editor, "移除所选");
        // Awaits both conditions, since the rule is read right below and undo must start from a
        // hidden view.
        Phone.await(() -> !Target.store().rules(Target.PACKAGE).isEmpty() && !liked.isShown());
        Rule rule = Target.store().rules(Target.PACKAGE).get(0);
        assertEquals(TargetActivity.class.getName(), rule.activity());
        assertTrue(Target.store().screenshotFile(rule.screenshot()).length() > 0);
        Phone.tap(editor, "撤销");
        Phone.await(liked::isShown);
        assertTrue(Target.store().rules(Target.PACKAGE).isEmpty());
        Phone.tap(editor, "完成");
        Phone.await(() -> Target.editor(activity) == null);
    }

    @Test
    public void aConsumedSessionOpensNoToolbarAndStoresNothing() throws Throwable {
        Target.prepare();
        String token = Target.store().beginSession(Target.PACKAGE);
        assertTrue(Target.store().consumeSession(Target.PACKAGE, token));
        Target.launch();
        TargetActivity activity = Target.open(TargetActivity.class);
        Phone.idle();
        assertNull(Target.editor(activity));
        assertTrue(Target.store().rules(Target.PACKAGE).isEmpty());
        // After consumption, an empty token does not count as a valid session.
        assertFalse(Target.store().validSession(Target.PACKAGE, ""));
    }
}
