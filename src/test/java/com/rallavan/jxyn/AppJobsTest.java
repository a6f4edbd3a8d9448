/*
 * Exercises the companion app's user-facing jobs under Robolectric by driving MainActivity, its
 * sheets, ScreenshotActivity, EditorRestartActivity and RuleProvider as a finger or a calling app
 * would. Each test first builds the phone through Phone and the helpers here: installed apps, the
 * framework, the granted scope and saved rules. start() then opens MainActivity and waits for the
 * app count. Assertions read the visible texts, the intents that were started, the toasts, and
 * both RuleStore's local preferences and the framework's remote copy. The framework is reset after
 * every test, so no binding or scope carries over to the next one.
 */
package com.rallavan.jxyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import io.github.libxposed.LSPosedStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The companion app's jobs, each reached from MainActivity (or the provider) as a user or the hook side does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AppJobsTest {
    /**
     * The two app packages used throughout; only NEWS is put in scope by phone().
     */
    static final String NEWS = "com.example.news", SHOP = "com.example.shop";
    /**
     * Set by start(); started() and pickFile() read it, so both need start() to have run first.
     */
    private MainActivity activity;

    /**
     * Runs after every test so the framework state set up by one test cannot leak into the next.
     */
    @After public void reboot() { LSPosedStandIn.reset(); }

    /**
     * The same RuleStore the running app uses, so edits made here show up in the UI after it
     * refreshes.
     */
    static RuleStore store() {
        return Phone.app().store();
    }

    /** Two apps on the phone, LSPosed installed and the news app in scope. */
    static void phone() {
        // These labels are the row titles that the tests find by text and tap.
        Phone.installApp(NEWS, "每日新闻");
        Phone.installApp(SHOP, "好物商城");
        // Scope is granted through the framework's service, so the framework is installed first.
        Phone.installFramework();
        Phone.scope(NEWS);
    }

    /** A rule by stable id, with a real PNG screenshot of its own unless one is named. */
    static Rule rule(String packageName, String id, long createdAt, boolean enabled, String screenshot) throws Exception {
        // A rule's own screenshot is named after its id. Passing another rule's name makes two
        // rules share one file, which the delete test relies on.
        String name = screenshot == null ? id + ".png" : screenshot;
        File file = store().screenshotFile(name);
        // The file is written only when it is absent, so a rule sharing a name reuses the existing
        // PNG rather than replacing it.
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            // The 40 by 20 bitmap matches the width and height given to the Rule below.
            Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff236cf5);
            try (FileOutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
        }
        // The resource id uses the id from character 24 on, which is the last 8 of the 32 hex
        // digits. For example, id(1) gives "app:id/rule_00000001", the text the rules-page tests
        // look for.
        return new Rule(id, packageName, packageName + ".MainActivity", "app:id/rule_" + id.substring(24), "android.widget.TextView",
                "/0/1", "广告", name, 40, 20, createdAt, enabled, false, "");
    }

    /**
     * A zero-padded 32-digit lowercase hex id; for example, id(3) is 31 zeros followed by "3".
     */
    static String id(int n) {
        return String.format("%032x", n);
    }

    private View start() {
        // setup() takes the activity through create, start and resume, so its first layout exists.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = Phone.window(activity);
        // The app list loads off the main thread, so the test waits for the count label that ends
        // in " 个应用". Phone.await fails the test if the label never appears.
        Phone.await(() -> Phone.texts(window).stream().anyMatch(text -> text.endsWith(" 个应用")));
        return window;
    }

    private static View sheet() {
        // Sheets are dialogs, so the latest dialog's decor view is searched for texts and taps.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static SharedPreferences remote() {
        // The framework-side preferences for RuleStore.GROUP, which hold the mirrored copy of the
        // local store.
        return Phone.app().service().getRemotePreferences(RuleStore.GROUP);
    }

    private Intent started() {
        // Each call pops the next queued intent, so calling it twice returns two different starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String count(View window) {
        // The app count label, or an empty string when none is shown.
        return Phone.texts(window).stream().filter(text -> text.endsWith(" 个应用")).findFirst().orElse("");
    }

    @Test
    public void appsPageSearchesFiltersAndShowsEachRowsState() throws Exception {
        phone();
        Phone.saveRules(NEWS, rule(NEWS, id(1), 1, true, null), rule(NEWS, id(2), 2, false, null));
        View window = start();
        List<String> texts = Phone.texts(window);
        // A row's status is the text right after its label. NEWS has one enabled and one disabled
        // rule, so it reads "1 条规则已启用".
        assertEquals("1 条规则已启用", texts.get(texts.indexOf("每日新闻") + 1));
        // SHOP is not in scope, so its status shows that it still needs to be granted.
        assertEquals("待授权", texts.get(texts.indexOf("好物商城") + 1));
        EditText search = (EditText) Phone.views(window, view -> view instanceof EditText).get(0);
        // The search matches the app label here.
        search.setText("商城");
        assertEquals("1 个应用", count(window));
        // An upper-case package name still finds the news app, so the package-name match ignores
        // case.
        search.setText("COM.EXAMPLE.NEWS");
        Phone.idle();
        assertEquals(List.of("每日新闻"), Phone.texts(window).stream().filter(text -> text.equals("每日新闻") || text.equals("好物商城")).toList());
        search.setText("");
        // The "已授权" filter keeps only NEWS, the one app in scope.
        Phone.tap(window, "已授权");
        assertEquals("1 个应用", count(window));
        // Turning the whole app off changes NEWS's status to "2 条规则未启用": both of its rules now
        // count as not enabled.
        store().setEnabled(NEWS, false);
        // The "有规则" filter also leaves only NEWS, because SHOP has no rules.
        Phone.tap(window, "有规则");
        assertEquals("1 个应用", count(window));
        assertTrue(Phone.texts(window).contains("2 条规则未启用"));
        Phone.tap(window, "全部");
        assertEquals("2 个应用", count(window));
    }

    @Test
    public void scopeRequestsAskTheFrameworkAndShowItsAnswerOrTheActivationSheet() {
        phone();
        // A third installed app that is not in scope, so two rows now offer "待授权".
        Phone.installApp("com.example.video", "短视频");
        View window = start();
        // The first matching button belongs to 短视频. The sheet that opens reports the framework's
        // grant for that app.
        Phone.tap(window, "待授权");
        assertTrue(Phone.texts(sheet()).contains("已授权 短视频"));
        ShadowDialog.getLatestDialog().dismiss();
        Phone.idle();
        List<String> texts = Phone.texts(window);
        // Once granted, the text two places after the label is the "编辑" button.
        assertEquals("编辑", texts.get(texts.indexOf("短视频") + 2));
        // Removing SHOP's package makes the framework refuse the next request, and the app shows
        // the refusal as a toast.
        shadowOf(activity.getPackageManager()).deletePackage(SHOP);
        Phone.tap(window, "待授权");
        assertEquals("授权未完成：com.example.shop 未安装", ShadowToast.getTextOfLatestToast());
        // With the framework gone, the header switches to the inactive state, and a scope request
        // opens the activation sheet instead.
        LSPosedStandIn.kill();
        Phone.idle();
        assertTrue(Phone.texts(window).contains("模块尚未激活"));
        Phone.tap(window, "待授权");
        assertTrue(Phone.texts(sheet()).contains("需要先激活界律"));
    }

    @Test
    public void editBeginsAMirroredSessionAndLaunchesTheTarget() throws Exception {
        phone();
        View window = start();
        Phone.tap(window, "编辑");
        // Tapping edit writes a session JSON, holding at least the target package, under
        // RuleStore.SESSION.
        String session = store().preferences().getString(RuleStore.SESSION, "");
        assertEquals(NEWS, new JSONObject(session).getString("package"));
        // The framework-side copy must be the identical string, so the hook side sees the same
        // session.
        assertEquals(session, remote().getString(RuleStore.SESSION, ""));
        Intent launch = started();
        assertEquals(NEWS, launch.getComponent().getPackageName());
        // The target is launched in a new task, because the launch comes from another app.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void appSheetSwitchesRulesOffOpensTheAppsRulesAndOpensTheApp() throws Exception {
        phone();
        Phone.saveRules(NEWS, rule(NEWS, id(1), 1, true, null));
        Phone.saveRules(SHOP, rule(SHOP, id(2), 2, true, null));
        View window = start();
        // Tapping an app's row opens its sheet, whose first Switch is the per-app on/off switch.
        Phone.tap(window, "每日新闻");
        ((Switch) Phone.views(sheet(), view -> view instanceof Switch).get(0)).performClick();
        assertFalse(store().enabled(NEWS));
        // The remote read defaults to true, so this passes only if a false value was actually
        // mirrored.
        assertFalse(remote().getBoolean("enabled:" + NEWS, true));
        // The button text carries the app's rule count. It opens the rules page filtered to NEWS,
        // with a back link to all rules.
        Phone.tap(sheet(), "查看组件规则 · 1");
        List<String> texts = Phone.texts(window);
        assertTrue(texts.containsAll(List.of("每日新闻", "‹  全部规则", "app:id/rule_00000001")));
        // SHOP's rule must not appear in the filtered list.
        assertFalse(texts.contains("app:id/rule_00000002"));
        Phone.tap(window, "应用");
        Phone.tap(window, "每日新闻");
        // From the app sheet again, the plain open button starts the target app.
        Phone.tap(sheet(), "正常打开应用");
        assertEquals(NEWS, started().getComponent().getPackageName());
    }

    @Test
    public void rulesPageGroupsNewestFirstTogglesAndDeletesRulesWithUnsharedScreenshots() throws Exception {
        phone();
        // SHOP's rule; NEWS's id(3) rule reuses this rule's screenshot file.
        Rule shared = rule(SHOP, id(2), 2, true, null);
        // A rule with no resource id, no screenshot and path matching on but no fingerprint. Such
        // a rule needs reselection, so the page shows it as paused and its switch cannot be used.
        Rule legacy = new Rule(id(4), SHOP, SHOP + ".MainActivity", "", "android.widget.TextView", "/0/3", "",
                "", 0, 0, 0, false, true, "");
        Phone.saveRules(NEWS, rule(NEWS, id(1), 1, true, null), rule(NEWS, id(3), 3, true, shared.screenshot()));
        Phone.saveRules(SHOP, shared, legacy);
        View window = start();
        Phone.tap(window, "规则");
        List<String> texts = Phone.texts(window);
        // The expected texts are looked up by position and must come out in ascending order. Rules
        // are grouped by app, and within NEWS the newest rule, createdAt 3, comes before createdAt
        // 1.
        List<Integer> order = List.of("每日新闻", "app:id/rule_00000003", "app:id/rule_00000001", "好物商城",
                "app:id/rule_00000002").stream().map(texts::indexOf).toList();
        assertEquals(order.stream().sorted().toList(), order);
        assertTrue(texts.contains("旧定位信息不足，已暂停。请重新选择组件。"));
        List<View> switches = Phone.views(window, view -> view instanceof Switch);
        // The first switch belongs to the newest rule, id(3), so clicking it turns that rule off.
        switches.get(0).performClick();
        assertFalse(store().rules(NEWS).stream().filter(rule -> rule.id().equals(id(3))).findFirst().get().enabled());
        // The fourth switch is the paused legacy rule's, and it stays disabled.
        assertFalse(switches.get(3).isEnabled());
        // Delete buttons are found by their content description, which carries the rule id.
        Phone.tap(window, "删除规则 " + id(3));
        Phone.tap(sheet(), "删除");
        assertEquals(List.of(id(1)), store().rules(NEWS).stream().map(Rule::id).toList());
        // SHOP's rule still uses the shared screenshot, so deleting id(3) keeps the file.
        assertTrue(store().screenshotFile(shared.screenshot()).isFile());
        Phone.tap(window, "删除规则 " + id(2));
        Phone.tap(sheet(), "删除");
        // Once its last user is deleted, the shared file is removed.
        assertFalse(store().screenshotFile(shared.screenshot()).exists());
    }

    @Test
    public void tappingARulesImageShowsItsScreenshotAndDoubleTapZooms() throws Exception {
        phone();
        Phone.saveRules(NEWS, rule(NEWS, id(1), 1, true, null));
        View window = start();
        Phone.tap(window, "规则");
        // The image button starts ScreenshotActivity, passing the rule id as the extra "rule_id".
        Phone.tap(window, "查看原图");
        Intent intent = started();
        assertEquals(id(1), intent.getStringExtra("rule_id"));
        // The screenshot screen is built from the very intent that was started, as the system
        // would do.
        Activity screenshot = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();
        Phone.idle();
        // The picture view is found by its content description, which also reports the current
        // zoom.
        View picture = Phone.views(Phone.window(screenshot), view -> "组件截图，双指或双击缩放".contentEquals(
                view.getContentDescription() == null ? "" : view.getContentDescription())).get(0);
        assertFalse(Phone.texts(Phone.window(screenshot)).contains("截图暂时无法读取"));
        // A double tap zooms from 100% to 300%.
        doubleTap(picture);
        assertEquals("组件截图 · 300% · 双指或双击缩放", picture.getContentDescription());
        // A pinch ends with the first finger lifted; the other drags on by 10 px.
        liftFirstFingerAndDrag(picture);
        // The view keeps its pan offset in a private field x, read here by reflection. A 10 px
        // drag must move it by exactly 10.
        java.lang.reflect.Field x = picture.getClass().getDeclaredField("x");
        x.setAccessible(true);
        assertEquals(10f, x.getFloat(picture), 0.01f);
        // A second double tap returns the zoom to 100%.
        doubleTap(picture);
        assertEquals("组件截图 · 100% · 双指或双击缩放", picture.getContentDescription());
    }

    private static void doubleTap(View view) {
        // Events are timed at 0, 50, 150 and 200 ms after now, at the view's centre, giving two
        // quick taps 100 ms apart.
        long start = SystemClock.uptimeMillis();
        int[][] steps = {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP},
                {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}};
        long down = start;
        for (int[] step : steps) {
            // The down time is reset at each DOWN, so each UP belongs to its own press rather than
            // to one long gesture.
            if (step[1] == MotionEvent.ACTION_DOWN) down = start + step[0];
            MotionEvent event = MotionEvent.obtain(down, start + step[0], step[1],
                    view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            // Each obtained event is recycled after dispatch, returning it to MotionEvent's pool.
            event.recycle();
        }
    }

    /** Two fingers go down at x 100 and 200, the first lifts, and the other moves on to 210. */
    private static void liftFirstFingerAndDrag(View view) {
        // Advancing the main looper's clock by a second puts these events well after the preceding
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long start = SystemClock.uptimeMillis();
        // The x positions of the fingers present at each step: one finger, then two, then two as
        // one lifts, then the remaining one.
        float[][] fingers = {{100}, {100, 200}, {100, 200}, {210}};
        // The second step sets index 1 in the action, so the second finger goes down. The
        // POINTER_UP has no index bits, so finger index 0, the first one, lifts.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_MOVE};
        for (int step = 0; step < actions.length; step++) {
            int count = fingers[step].length;
            var properties = new MotionEvent.PointerProperties[count];
            var coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                properties[i] = new MotionEvent.PointerProperties();
                // At the move only one pointer remains. It keeps id 1 so the view sees the second
                // finger move from 200 to 210, a 10 px drag.
                properties[i].id = step == 3 ? 1 : i;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = fingers[step][i];
                coords[i].y = view.getHeight() / 2f;
            }
            // All steps share the gesture's down time and are 20 ms apart. Precision is 1 and the
            // remaining fields are 0.
            MotionEvent event = MotionEvent.obtain(start, start + step * 20, actions[step], count, properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Idles again so the work posted after the gesture runs before the test reads the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void pickFile(Intent request, File file) {
        // Feeds the picked file's Uri back as an OK result for the request, as a document picker
        // would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void awaitToast(String text) {
        // Waits until the latest toast equals the text; Phone.await fails if it never does.
        Phone.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void exportWritesABackupOfThePickedAppsWithTheirScreenshots() throws Exception {
        phone();
        Phone.saveRules(NEWS, rule(NEWS, id(1), 1, true, null));
        Phone.saveRules(SHOP, rule(SHOP, id(2), 2, true, null));
        View window = start();
        Phone.tap(window, "设置");
        Phone.tap(window, "导出规则");
        // Only SHOP is picked in the export sheet, so the backup should hold one rule.
        Phone.tap(sheet(), "好物商城");
        Phone.tap(sheet(), "导出");
        Intent request = started();
        // The export asks the system to create a document, and the picked temp file is handed back
        // as the target.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        File file = File.createTempFile("backup", ".json");
        pickFile(request, file);
        awaitToast("已导出 1 条规则");
        var backup = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The backup is JSON with a format tag and an entries array, where each entry holds the
        // rule and a non-empty png value.
        assertEquals("jxyn-rules", backup.getString("format"));
        var entry = backup.getJSONArray("entries").getJSONObject(0);
        assertEquals(SHOP, entry.getJSONObject("rule").getString("package"));
        assertTrue(entry.getString("png").length() > 0);
    }

    @Test
    public void importAddsPickedRulesWithFreshIdsSkipsDuplicatesAndReportsBadFiles() throws Exception {
        phone();
        Rule kept = rule(NEWS, id(1), 1, true, null);
        Phone.saveRules(NEWS, kept);
        File file = File.createTempFile("backup", ".json");
        // The backup holds a rule already in the store and a new SHOP rule, written with the app's
        // own encoder.
        Files.write(file.toPath(), RuleBackup.encode(store(), List.of(kept, rule(SHOP, id(2), 2, true, null))));
        View window = start();
        Phone.tap(window, "设置");
        Phone.tap(window, "导入规则");
        Intent request = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        pickFile(request, file);
        // Reading the picked file happens off the main thread, so the test waits for the import
        // sheet.
        Phone.await(() -> ShadowDialog.getLatestDialog() != null && Phone.texts(sheet()).contains("导入规则"));
        Phone.tap(sheet(), "全选");
        Phone.tap(sheet(), "导入");
        // kept is already present, so it is counted as a duplicate and only SHOP's rule is
        // imported.
        awaitToast("已导入 1 条规则，跳过 1 条重复规则");
        Rule imported = store().rules(SHOP).get(0);
        // An imported rule gets a fresh id, and its screenshot file is written from the backup.
        assertFalse(imported.id().equals(id(2)));
        assertTrue(store().screenshotFile(imported.screenshot()).isFile());
        // A file with an unknown format is refused, and the reason is shown in a toast.
        Files.writeString(file.toPath(), "{\"format\":\"other\"}");
        Phone.tap(window, "导入规则");
        pickFile(started(), file);
        awaitToast("读取失败：规则文件格式或版本不受支持");
    }

    private static Bundle call(String method, String packageName, Bundle extras) {
        // A call into RuleProvider, with the caller's package name passed as the argument.
        return Phone.app().getContentResolver().call(RuleProvider.URI, method, packageName, extras);
    }

    @Test
    public void providerRefusesStrangersBadScreenshotsAndIncompleteRulesAndConsumesOnce() throws Exception {
        phone();
        // An unknown package is refused outright.
        assertEquals("调用方未授权", call("report", "com.example.other", new Bundle()).getString("error"));
        // SHOP shares this process's uid but is not in scope, so it is refused as well.
        assertEquals("调用方未授权", call("report", SHOP, new Bundle()).getString("error"));
        Bundle session = new Bundle();
        // A fresh session token for NEWS, which the provider accepts once.
        session.putString("token", store().beginSession(NEWS));
        assertTrue(call("consume", NEWS, session).getBoolean("ok"));
        assertEquals("编辑请求已使用或已过期", call("consume", NEWS, session).getString("error"));
        Rule draft = rule(NEWS, id(1), 1, true, null);
        // The PNG is checked first: bytes that are not a PNG are refused before the rule is looked
        // at.
        session.putByteArray("png", "not a png".getBytes());
        session.putString("rule", draft.json().toString());
        assertEquals("截图格式不合法", call("save", NEWS, session).getString("error"));
        session.putByteArray("png", Files.readAllBytes(store().screenshotFile(draft.screenshot()).toPath()));
        // With a real PNG, a rule with an empty id and empty activity is refused as incomplete.
        session.putString("rule", new Rule("", NEWS, "", "app:id/x", "android.widget.TextView", "/0", "", "", 0, 0, 0,
                true, false, "").json().toString());
        assertEquals("组件信息不完整", call("save", NEWS, session).getString("error"));
        // None of the refused saves left a rule behind.
        assertTrue(store().rules(NEWS).isEmpty());
    }

    /** A target process as EditorRestartActivity sees it: RESTART ends it, and its death is reported. */
    private static final class TargetProcess extends Binder {
        private DeathRecipient death;

        @Override public void linkToDeath(DeathRecipient recipient, int flags) { death = recipient; }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == EditorRestartActivity.RESTART) death.binderDied();
            return true;
        }
    }

    @Test
    public void restartRelaunchesTheTargetWhenItsProcessDiesOrSaysItCannot() {
        phone();
        // The session is begun and consumed, as the editor would, before the restart screen ends
        // it.
        String token = store().beginSession(NEWS);
        store().consumeSession(NEWS, token);
        Intent intent = new Intent(Phone.app(), EditorRestartActivity.class).putExtra("package", NEWS)
                .putExtra("token", token).putExtra(EditorRestartActivity.PROCESS, new TargetProcess());
        var restart = Robolectric.buildActivity(EditorRestartActivity.class, intent).setup().get();
        // When the process reports its death, the target app is launched again and the screen
        // finishes.
        assertEquals(NEWS, shadowOf(restart).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(restart.isFinishing());
        // The restart also ends the session, so its token is no longer valid.
        assertFalse(store().validSession(NEWS, token));
        // Without a process binder, the screen cannot restart the target: it shows a toast and
        // finishes.
        intent.removeExtra(EditorRestartActivity.PROCESS);
        var refused = Robolectric.buildActivity(EditorRestartActivity.class, intent).setup().get();
        assertEquals("未能重新打开应用，请手动重开", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void bindingMirrorsRulesSwitchesAndSessionAndDeathShowsTheModuleInactive() throws Exception {
        phone();
        // The framework is killed first, so the local writes below happen while nothing is bound.
        LSPosedStandIn.kill();
        Phone.idle();
        // The local store holds rules, a disabled switch and a session, plus a scope cache and an
        // "active_session" key.
        store().preferences().edit().putString("rules:" + NEWS, Rule.encode(List.of(rule(NEWS, id(1), 1, true, null))))
                .putBoolean("enabled:" + NEWS, false).putString(RuleStore.SESSION, "{\"package\":\"x\"}")
                .putString("scope_cache", "").putString("active_session", "{}").commit();
        View window = start();
        assertTrue(Phone.texts(window).contains("模块尚未激活"));
        // Binding the framework copies the rules, the switch and the session string to the remote
        // side unchanged.
        Phone.installFramework();
        assertEquals(store().preferences().getString("rules:" + NEWS, ""), remote().getString("rules:" + NEWS, ""));
        assertFalse(remote().getBoolean("enabled:" + NEWS, true));
        assertEquals("{\"package\":\"x\"}", remote().getString(RuleStore.SESSION, ""));
        // The "active_session" key is not copied, and the scope cache is refreshed to NEWS from
        // the framework.
        assertFalse(remote().contains("active_session"));
        assertEquals(NEWS, store().preferences().getString("scope_cache", ""));
        assertTrue(Phone.texts(window).contains("模块已激活"));
        // When the framework dies again the header shows the module as inactive, while the cached
        // scope still lets NEWS call in.
        LSPosedStandIn.kill();
        Phone.idle();
        assertTrue(Phone.texts(window).contains("模块尚未激活"));
        assertTrue(store().callerAllowed(NEWS));
    }
}
