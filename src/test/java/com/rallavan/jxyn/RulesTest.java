/*
 * Unit-tests the rule model and store directly: when a rule needs reselection, JSON round trips,
 * validation in the Flutter match and anchor types, backup reading, the session lifecycle, and
 * duplicate skipping on import. Rules are built through small helpers that change only the fields
 * a case needs. Framework state is reset after each test.
 */
package com.rallavan.jxyn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.github.libxposed.LSPosedStandIn;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String PACKAGE = "com.example.news", ACTIVITY = PACKAGE + ".MainActivity";
    /**
     * A 64-character lowercase hex value. Upper-casing it is used below as the bad case.
     */
    private static final String HASH = "ab".repeat(32);

    @After public void reboot() { LSPosedStandIn.reset(); }

    /**
     * A two-member list match over classes 7 and 8. Only the second member's field class and label
     * vary, so each bad case changes just one of them.
     */
    private static FlutterListMatch match(String hash, long address, int secondClass, String secondLabel) {
        return new FlutterListMatch(hash, address, List.of(7, 8), List.of(
                new FlutterListMatch.Member("首页", 0, List.of(new FlutterListMatch.Field(7, 8))),
                new FlutterListMatch.Member(secondLabel, 1, List.of(new FlutterListMatch.Field(secondClass, 12)))));
    }

    /**
     * A view rule that changes only the resource id, path matching and fingerprint; every other
     * field is fixed.
     */
    private static Rule view(String id, String resourceId, boolean matchByPath, String fingerprint) {
        return new Rule(id, PACKAGE, ACTIVITY, resourceId, "android.widget.TextView", "/0/1", "", "", 0, 0, 1,
                true, matchByPath, fingerprint);
    }

    private static RuleBackup.Entry entry(Rule rule) {
        // Backup entries here carry an empty PNG, because the store cases below only compare
        // targets.
        return new RuleBackup.Entry(rule, new byte[0]);
    }

    @Test
    public void needsReselectionByKindAndJsonRoundTrip() {
        FlutterAnchor anchor = new FlutterAnchor("首页", List.of("导航"), List.of("推荐"), match(HASH, 0x1000, 8, "推荐"));
        Rule flutter = Rule.flutterDraft(PACKAGE, ACTIVITY, anchor);
        // A Flutter rule whose anchor carries a list match is complete, and it survives a trip
        // through its JSON.
        assertFalse(flutter.needsReselection());
        assertEquals(flutter, Rule.from(flutter.json()));
        // Without a match, the same anchor needs reselection, as does a Compose fingerprint in
        // upper-case hex.
        assertTrue(Rule.flutterDraft(PACKAGE, ACTIVITY, new FlutterAnchor("首页", List.of(), List.of("推荐"))).needsReselection());
        assertFalse(Rule.composeDraft(PACKAGE, ACTIVITY, "广告", "compose:" + HASH).needsReselection());
        assertTrue(Rule.composeDraft(PACKAGE, ACTIVITY, "广告", "compose:" + HASH.toUpperCase()).needsReselection());
        assertFalse(view("a", "app:id/ad", false, "").needsReselection());
        // Path matching with no fingerprint needs reselection; a fingerprint or a resource id is
        // enough to avoid it.
        assertTrue(view("a", "app:id/ad", true, "").needsReselection());
        assertFalse(view("a", "", true, "canvas:" + HASH).needsReselection());
        assertEquals(List.of(view("a", "", true, "v1:" + HASH)), Rule.parse(Rule.encode(List.of(view("a", "", true, "v1:" + HASH)))));
        // Unparseable stored text yields an empty list rather than an exception.
        assertEquals(List.of(), Rule.parse("not json"));
    }

    @Test
    public void flutterMatchesAndAnchorsRefuseBadData() throws Exception {
        // Each call breaks one rule: an upper-case hash, a different address, a field class
        // outside the list's classes, or a second label equal to the first.
        assertThrows(IllegalArgumentException.class, () -> match(HASH.toUpperCase(), 0x1000, 8, "推荐"));
        assertThrows(IllegalArgumentException.class, () -> match(HASH, 0x1002, 8, "推荐"));
        assertThrows(IllegalArgumentException.class, () -> match(HASH, 0x1000, 9, "推荐"));
        assertThrows(IllegalArgumentException.class, () -> match(HASH, 0x1000, 8, "首页"));
        // 70 is refused where 8 and 12 pass.
        assertThrows(IllegalArgumentException.class, () -> new FlutterListMatch.Field(7, 70));
        // Anchors refuse a blank label, a 97-character item, and neighbors that do not include the
        // match's second label.
        assertThrows(IllegalArgumentException.class, () -> new FlutterAnchor(" ", List.of(), List.of()));
        assertThrows(IllegalArgumentException.class, () -> new FlutterAnchor("首页", List.of("x".repeat(97)), List.of()));
        assertThrows(IllegalArgumentException.class, () -> new FlutterAnchor("首页", List.of(), List.of("我的"), match(HASH, 0x1000, 8, "推荐")));
        JSONObject stored = new FlutterAnchor("首页", List.of(), List.of("推荐"), match(HASH, 0x1000, 8, "推荐")).json();
        stored.put("neighbors", new org.json.JSONArray(List.of("我的")));
        // The same mismatch, when it comes from stored JSON, gives null rather than throwing.
        assertNull(FlutterAnchor.from(stored));
        // JSON with no classes and no members gives an empty match rather than an error.
        assertTrue(FlutterListMatch.from(new JSONObject().put("classes", new JSONArray()).put("members",
                new JSONArray())).isEmpty());
    }

    private static String readFailure(String json) {
        // Returns the message of the IllegalArgumentException that read throws; these messages are
        // what the app shows to the user.
        return assertThrows(IllegalArgumentException.class, () -> RuleBackup.read(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)))).getMessage();
    }

    @Test
    public void backupReadRefusesWrongFilesAndEntries() {
        // A null stream, which is what an unopenable file gives, is refused with its own message.
        assertEquals("无法打开文件", assertThrows(IllegalArgumentException.class, () -> RuleBackup.read(null)).getMessage());
        // Version 2 is refused, and version 1 with no entries is refused for falling outside 1 to
        // 2000.
        assertEquals("规则文件格式或版本不受支持", readFailure("{\"format\":\"jxyn-rules\",\"version\":2,\"entries\":[]}"));
        assertEquals("规则文件应包含 1 至 2000 条规则", readFailure("{\"format\":\"jxyn-rules\",\"version\":1,\"entries\":[]}"));
        String rule = view("a", "app:id/ad", false, "").json().toString();
        // A package name without a dot makes the rule incomplete.
        assertEquals("规则信息不完整", readFailure("{\"format\":\"jxyn-rules\",\"version\":1,\"entries\":[{\"rule\":"
                + rule.replace(PACKAGE, "news") + "}]}"));
        // A png value this long is refused as an oversized screenshot.
        assertEquals("组件截图过大", readFailure("{\"format\":\"jxyn-rules\",\"version\":1,\"entries\":[{\"rule\":"
                + rule + ",\"png\":\"" + "A".repeat(800_004) + "\"}]}"));
    }

    @Test
    public void sessionsExpireAreConsumedOnceAndUndoOnlyTheirOwnRules() throws Exception {
        Phone.installApp(PACKAGE, "每日新闻");
        Phone.installFramework();
        RuleStore store = Phone.app().store();
        // A session cannot begin until the package is in scope.
        assertThrows(SecurityException.class, () -> store.beginSession(PACKAGE));
        Phone.scope(PACKAGE);
        // A stored session that expired one millisecond ago cannot be consumed.
        store.preferences().edit().putString(RuleStore.SESSION, new JSONObject().put("package", PACKAGE)
                .put("token", "old").put("expiresAt", System.currentTimeMillis() - 1).toString()).commit();
        assertFalse(store.consumeSession(PACKAGE, "old"));
        String token = store.beginSession(PACKAGE);
        // A token is tied to its package, and it can be consumed only once.
        assertFalse(store.consumeSession("com.example.shop", token));
        assertTrue(store.consumeSession(PACKAGE, token));
        assertFalse(store.consumeSession(PACKAGE, token));
        // Consuming does not end the session; it stays valid until finishSession.
        assertTrue(store.validSession(PACKAGE, token));
        store.importRules(List.of(entry(view("a", "app:id/ad", false, ""))));
        String imported = store.rules(PACKAGE).get(0).id();
        // Undo refuses a rule that the editor did not add in this session, such as one that was
        // imported.
        assertThrows(SecurityException.class, () -> store.undoEditorRule(PACKAGE, imported));
        store.addEditorRule(view("b", "app:id/banner", false, ""));
        store.undoEditorRule(PACKAGE, "b");
        assertEquals(List.of(imported), store.rules(PACKAGE).stream().map(Rule::id).toList());
        store.finishSession(PACKAGE, token);
        assertFalse(store.validSession(PACKAGE, token));
    }

    @Test
    public void importSkipsRulesForTheSameTarget() {
        RuleStore store = Phone.app().store();
        FlutterAnchor anchor = new FlutterAnchor("首页", List.of(), List.of("推荐"));
        assertEquals(3, store.importRules(List.of(entry(view("a", "app:id/ad", false, "")),
                entry(view("b", "", true, "v1:" + HASH)), entry(Rule.flutterDraft(PACKAGE, ACTIVITY, anchor)))));
        // Only one of these five is new. c shares a's resource id and d shares b's fingerprint.
        // The Flutter rule has the same anchor as the stored one. f repeats e's fingerprint, so
        // only e is added, giving 3 + 1 = 4 rules in all.
        assertEquals(1, store.importRules(List.of(entry(view("c", "app:id/ad", false, "v1:" + HASH)),
                entry(view("d", "", true, "v1:" + HASH)),
                entry(Rule.flutterDraft(PACKAGE, ACTIVITY, new FlutterAnchor("首页", List.of(), List.of("推荐"), match(HASH, 0x1000, 8, "推荐")))),
                entry(view("e", "", true, "v1:" + "cd".repeat(32))), entry(view("f", "", true, "v1:" + "cd".repeat(32))))));
        assertEquals(4, store.rules(PACKAGE).size());
    }
}
