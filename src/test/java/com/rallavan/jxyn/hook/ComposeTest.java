/*
 * Tests how the hook handles Compose pages through the ComposeHost double. The first test records
 * picks from an unruled page and saves one rule per pick, keyed by its semantics label and
 * fingerprint. It then checks that a fresh page of the same activity comes up with both rows
 * measured to zero, and that they return to 80 once the package is switched off. The second test
 * shows a host in a popup placed at (30, 400) and checks that a tap is resolved in window
 * coordinates to the row under it.
 */
package com.rallavan.jxyn.hook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.PopupWindow;

import androidx.compose.ui.Modifier;

import com.rallavan.jxyn.Phone;
import com.rallavan.jxyn.Rule;

import io.github.libxposed.LSPosedStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Compose pages of the target app: rules collapse their nodes, and taps pick them. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    @After public void reboot() { LSPosedStandIn.reset(); }

    /** A followed row whose chain holds an element, and an ad row with the empty chain. */
    public static class ComposeActivity extends Activity {
        ComposeHost host;

        @Override protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            host = page(this);
            setContentView(host);
        }
    }

    static ComposeHost page(Activity activity) {
        // The first row's chain holds an anonymous element that is not a layout element, so both
        // rows start at 80 px. The test checks that rules apply whichever chain a row has.
        return new ComposeHost(activity).add("关注", new Modifier.Element() { }).add("广告", Modifier.EMPTY);
    }

    @Test
    public void savedComposeRulesCollapseTheirNodesWhateverTheirChainUntilThePackageIsSwitchedOff() throws Throwable {
        Target.start();
        ComposeActivity probe = Target.open(ComposeActivity.class);
        // The probe page opens before any rule is saved, so its snapshot sees both rows whole.
        List<ComposeSelection.Pick> picks = ComposeSelection.snapshot(probe.host);
        probe.finish();
        Target.save(rule("c1", picks.get(0)), rule("c2", picks.get(1)));
        ComposeActivity activity = Target.open(ComposeActivity.class);
        assertEquals(List.of(0, 0), activity.host.heights());
        Target.store().setEnabled(Target.PACKAGE, false);
        Phone.idle();
        assertEquals(List.of(80, 80), activity.host.heights());
    }

    private static Rule rule(String id, ComposeSelection.Pick pick) {
        // The resource id is empty, and the pick's label and fingerprint identify the node under
        // the compose:semantics class.
        return new Rule(id, Target.PACKAGE, ComposeActivity.class.getName(), "", "compose:semantics", "semantics",
                pick.label(), "", 0, 0, System.currentTimeMillis(), true, false, pick.fingerprint());
    }

    @Test
    public void aTapOnAHostInAPopupAwayFromTheScreenOriginPicksTheNodeUnderTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComposeHost host = page(activity);
        new PopupWindow(host, 300, 400).showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 30, 400);
        Phone.idle();
        // (100, 520) lies inside the popup, which starts at y 400. 520 - 400 = 120 falls past the
        // first row's 80 px, so the second row is expected.
        ComposeSelection.Pick pick = ComposeSelection.pick(host, 100, 520);
        assertEquals("广告", pick.label());
        assertEquals(new Rect(30, 480, 330, 560), pick.bounds());
    }
}
