/*
 * Smoke tests that MainActivity starts, lists launchable apps with their scope state, and moves
 * between its three bottom-navigation pages, with framework state reset after each test.
 */
package com.rallavan.jxyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import io.github.libxposed.LSPosedStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @After public void reboot() { LSPosedStandIn.reset(); }

    /**
     * Opens MainActivity and waits until the app list has loaded and its count label is shown.
     */
    private static View start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = Phone.window(activity);
        Phone.await(() -> Phone.texts(window).stream().anyMatch(text -> text.endsWith(" 个应用")));
        return window;
    }

    @Test
    public void startsAndListsLaunchableAppsWithTheirState() {
        Phone.installApp("com.example.news", "每日新闻");
        Phone.installFramework();
        List<String> texts = Phone.texts(start());
        assertTrue(texts.contains("模块已激活"));
        assertEquals("1 个应用", texts.stream().filter(text -> text.endsWith(" 个应用")).findFirst().get());
        int row = texts.indexOf("每日新闻");
        // NEWS is not in scope, so both texts after its label read "待授权": its status and its grant
        // button.
        assertEquals(List.of("待授权", "待授权"), texts.subList(row + 1, row + 3));
    }

    @Test
    public void bottomNavigationSwitchesBetweenThePages() {
        View window = start();
        // Either the search hint or the filter chip shows that the apps page is current.
        assertTrue(Phone.texts(window).contains("搜索应用或包名") || Phone.texts(window).contains("全部"));
        Phone.tap(window, "规则");
        assertTrue(Phone.texts(window).contains("还没有组件规则\n在「应用」中点编辑，选择并移除一个组件。"));
        assertFalse(Phone.texts(window).contains("全部"));
        Phone.tap(window, "设置");
        assertTrue(Phone.texts(window).containsAll(List.of("规则备份", "导入规则", "导出规则", "待开放")));
        Phone.tap(window, "应用");
        // No framework was installed in this test, so back on the apps page the header reads
        // inactive.
        assertTrue(Phone.texts(window).containsAll(List.of("全部", "已授权", "有规则", "模块尚未激活")));
    }
}
