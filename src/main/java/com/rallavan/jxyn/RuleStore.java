/*
 * Keeps rule lists as encoded strings under "rules:<package>" keys in a private SharedPreferences
 * file, next to per-package "enabled:" flags and edit-session tokens. Every mutating method
 * commits locally, turns a failed commit into an exception through requireSaved, then calls sync.
 * sync copies the rule, enabled and pending-session keys into the connected XposedService's remote
 * preferences group. A session runs in order: beginSession writes a two-minute pending token,
 * consumeSession promotes it to a one-hour "active_session", and finishSession clears it. Rules
 * added while editing are tracked by id so that only those can be undone.
 */
package com.rallavan.jxyn;

import android.content.Context;
import android.content.SharedPreferences;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;

import io.github.libxposed.service.XposedService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores rules in local preferences and mirrors them to the Xposed remote preferences. */
public final class RuleStore {
    public static final String GROUP = "jxyn";
    public static final String SESSION = "edit_session";
    /**
     * Ids of rules created during the current editor session; consumeSession and finishSession
     * remove the set.
     */
    private static final String SESSION_RULES = "active_session_rules";
    private final Context context;
    private final SharedPreferences local;
    private volatile XposedService service;
    /**
     * Empty at start and after a successful sync; otherwise holds the text of the last sync
     * failure.
     */
    private volatile String syncError = "";
    public RuleStore(Context context) {
        this.context = context;
        local = context.getSharedPreferences("jxyn-local", Context.MODE_PRIVATE);
        // Runs before any other method can read rules, so stored lists never come back with a rule
        // that both needs reselection and is enabled.
        quarantineLegacyRules();
    }
    public SharedPreferences preferences() { return local; }
    public String syncError() { return syncError; }
    /**
     * Rewrites only the "rules:" lists that hold an enabled rule needing reselection, disabling
     * just those rules, and saves all rewritten lists in one commit.
     */
    private void quarantineLegacyRules() {
        SharedPreferences.Editor edit = local.edit();
        boolean changed = false;
        for (String key : local.getAll().keySet()) {
            if (!key.startsWith("rules:")) continue;
            var rules = Rule.parse(local.getString(key, "[]"));
            if (rules.stream().noneMatch(rule -> rule.enabled() && rule.needsReselection())) continue;
            edit.putString(key, Rule.encode(rules.stream()
                    .map(rule -> rule.needsReselection() ? rule.withEnabled(false) : rule).collect(Collectors.toList())));
            changed = true;
        }
        if (changed) requireSaved(edit.commit());
    }
    public synchronized void connect(XposedService value) { service = value; sync(); }
    public synchronized void sync() {
        XposedService current = service;
        if (current == null) return;
        try {
            // Only "rules:", "enabled:" and the pending-session key are mirrored;
            // "active_session", "scope_cache" and the session rule set stay local.
            SharedPreferences.Editor remote = current.getRemotePreferences(GROUP).edit();
            local.getAll().forEach((key, value) -> {
                if (key.startsWith("rules:") || key.startsWith("enabled:") || SESSION.equals(key)) {
                    if (value instanceof String s) remote.putString(key, s);
                    if (value instanceof Boolean b) remote.putBoolean(key, b);
                }
            });
            remote.apply();
            // The scope list is joined with ';' and kept so callerAllowed can answer when no
            // service is connected.
            local.edit().putString("scope_cache", String.join(";", current.getScope())).apply();
            syncError = "";
        } catch (RuntimeException failure) {
            // Uses the exception's message when it has one, otherwise its toString.
            syncError = failure.getMessage() == null ? failure.toString() : failure.getMessage();
        }
    }
    public List<Rule> rules(String packageName) {
        // A package with no stored list decodes "[]" and yields an empty list.
        return Rule.parse(local.getString("rules:" + packageName, "[]"));
    }

    public List<Rule> allRules() {
        return local.getAll().keySet().stream()
                .filter(key -> key.startsWith("rules:"))
                .flatMap(key -> rules(key.substring("rules:".length())).stream())
                .collect(Collectors.toList());
    }
    public boolean enabled(String packageName) {
        // A package that was never switched counts as enabled.
        return local.getBoolean("enabled:" + packageName, true);
    }
    public synchronized void setEnabled(String packageName, boolean on) {
        requireSaved(local.edit().putBoolean("enabled:" + packageName, on).commit());
        sync();
    }

    synchronized void addEditorRule(Rule rule) {
        ArrayList<Rule> all = new ArrayList<>(rules(rule.packageName()));
        all.add(rule);
        // Copied because the set returned by getStringSet must not be modified in place; rule and
        // id go into one commit so undo sees both or neither.
        var session = new HashSet<>(local.getStringSet(SESSION_RULES, Collections.emptySet()));
        session.add(rule.id());
        requireSaved(local.edit().putString("rules:" + rule.packageName(), Rule.encode(all))
                .putStringSet(SESSION_RULES, session).commit());
        sync();
    }

    /**
     * Throws SecurityException unless the id was added during the current editor session.
     */
    synchronized void undoEditorRule(String packageName, String id) {
        if (!local.getStringSet(SESSION_RULES, Collections.emptySet()).contains(id))
            throw new SecurityException("只能撤销本次编辑创建的规则");
        deleteRule(packageName, id);
    }

    /**
     * Groups entries by package, loading each stored list once via computeIfAbsent, so an entry is
     * checked against stored rules and earlier entries of the same import. Two entries with the
     * same target in one package add 1, not 2. Nothing is written or synced when the count is 0.
     */
    synchronized int importRules(List<RuleBackup.Entry> entries) {
        LinkedHashMap<String, List<Rule>> byPackage = new LinkedHashMap<>();
        int added = 0;
        for (var entry : entries) {
            Rule rule = entry.rule();
            var existing = byPackage.computeIfAbsent(rule.packageName(), ignored -> new ArrayList<>(rules(rule.packageName())));
            if (existing.stream().anyMatch(old -> sameTarget(old, rule))) continue;
            // The stored rule is whatever RuleBackup.restore returns for the entry, not the
            // entry's rule itself.
            existing.add(RuleBackup.restore(this, entry));
            added++;
        }
        if (added == 0) return 0;
        SharedPreferences.Editor edit = local.edit();
        byPackage.forEach((packageName, all) -> edit.putString("rules:" + packageName, Rule.encode(all)));
        requireSaved(edit.commit());
        sync();
        return added;
    }

    /**
     * Rules must share activity, view class and resource id. Flutter rules then compare by anchor,
     * and a missing anchor on a means no match. A stable resource id matches only another stable
     * one. Rules needing reselection match on path, and all others on fingerprint.
     */
    private static boolean sameTarget(Rule a, Rule b) {
        if (!a.activity().equals(b.activity()) || !a.viewClass().equals(b.viewClass()) || !a.resourceId().equals(b.resourceId()))
            return false;
        if (a.isFlutter() || b.isFlutter()) {
            return a.flutterAnchor() != null && a.flutterAnchor().sameSelection(b.flutterAnchor());
        }
        if (a.stableResourceId() || b.stableResourceId()) return a.stableResourceId() && b.stableResourceId();
        if (a.needsReselection() || b.needsReselection()) return a.needsReselection() && b.needsReselection() && a.path().equals(b.path());
        return a.fingerprint().equals(b.fingerprint());
    }
    public synchronized void setRuleEnabled(String packageName, String id, boolean enabled) {
        // Enabling is forced off for a rule that needs reselection; an unknown id rewrites the
        // list unchanged.
        List<Rule> all = rules(packageName).stream()
                .map(r -> r.id().equals(id) ? r.withEnabled(enabled && !r.needsReselection()) : r)
                .collect(Collectors.toList());
        requireSaved(local.edit().putString("rules:" + packageName, Rule.encode(all)).commit());
        sync();
    }

    /**
     * Does nothing for an unknown id. The rule is removed and synced first, so a failed file
     * delete throws only after the rule is gone.
     */
    public synchronized void deleteRule(String packageName, String id) {
        List<Rule> all = rules(packageName);
        Rule removed = all.stream().filter(rule -> rule.id().equals(id)).findFirst().orElse(null);
        if (removed == null) return;
        List<Rule> remaining = all.stream().filter(rule -> !rule.id().equals(id)).toList();
        requireSaved(local.edit().putString("rules:" + packageName, Rule.encode(remaining)).commit());
        sync();
        // A rule imported without a screenshot has no file to delete.
        if (!removed.screenshot().isEmpty()
                && allRules().stream().noneMatch(rule -> rule.screenshot().equals(removed.screenshot()))) {
            File screenshot = screenshotFile(removed.screenshot());
            if (screenshot.exists() && !FileUtil.del(screenshot))
                throw new IllegalStateException("规则已删除，但组件截图未能删除");
        }
    }
    public boolean hasScope(String packageName) {
        // Any RuntimeException from the service counts as no scope.
        try { XposedService current = service; return current != null && current.getScope().contains(packageName); }
        catch (RuntimeException ignored) { return false; }
    }
    /**
     * With a service connected the live scope decides; otherwise the list cached by the last
     * successful sync does.
     */
    public boolean callerAllowed(String packageName) {
        XposedService current = service;
        if (current != null) return hasScope(packageName);
        List<String> cached = List.of(local.getString("scope_cache", "").split(";"));
        return cached.contains(packageName);
    }
    public synchronized String beginSession(String packageName) {
        if (!hasScope(packageName)) throw new SecurityException("该应用尚未获得作用域授权");
        // Two simple UUIDs give a 64-character hex token.
        String token = IdUtil.simpleUUID() + IdUtil.simpleUUID();
        try {
            JSONObject json = new JSONObject().put("package", packageName).put("token", token)
                    .put("expiresAt", System.currentTimeMillis() + 120_000L);
            requireSaved(local.edit().putString(SESSION, json.toString()).commit());
            sync();
            // If the sync failed the token is not returned, although the pending session stays
            // stored locally.
            if (!syncError.isEmpty()) throw new IllegalStateException(syncError);
            return token;
        } catch (JSONException impossible) {
            // Rewraps the checked JSONException so callers need not declare it.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Clears the pending session only when it matches the package and token and has not expired;
     * unparsable JSON is ignored.
     */
    synchronized void cancelPendingSession(String packageName, String token) {
        try {
            if (!matches(new JSONObject(local.getString(SESSION, "{}")), packageName, token)) return;
            requireSaved(local.edit().putString(SESSION, "{}").commit());
            sync();
        } catch (JSONException ignored) {
        }
    }

    public boolean consumeSession(String packageName, String token) {
        synchronized (this) {
            try {
            JSONObject json = new JSONObject(local.getString(SESSION, "{}"));
            if (matches(json, packageName, token)) {
                // Extends the expiry to 3 600 000 ms (one hour) and moves the record to
                // "active_session", clearing the pending key and the session rule set in one
                // commit.
                json.put("expiresAt", System.currentTimeMillis() + 3_600_000L);
                requireSaved(local.edit().putString("active_session", json.toString()).putString(SESSION, "{}")
                        .remove(SESSION_RULES).commit());
                sync();
                return true;
            }
            } catch (JSONException ignored) {
            }
        }
        // Reached on mismatch, expiry or unparsable JSON.
        return false;
    }
    public boolean validSession(String packageName, String token) {
        synchronized (this) {
            try { return matches(new JSONObject(local.getString("active_session", "{}")), packageName, token); }
            catch (JSONException ignored) { return false; }
        }
    }
    public synchronized void finishSession(String packageName, String token) {
        // No sync follows because neither key changed here is mirrored.
        if (validSession(packageName, token)) requireSaved(local.edit().putString("active_session", "{}").remove(SESSION_RULES).commit());
    }

    private boolean matches(JSONObject json, String packageName, String token) {
        // An empty token never matches; missing fields read as "" and 0, and an expiresAt of 0 is
        // never after the current time.
        return !token.isEmpty() && packageName.equals(json.optString("package")) && token.equals(json.optString("token"))
                && json.optLong("expiresAt") > System.currentTimeMillis();
    }

    private void requireSaved(boolean committed) {
        // commit returns false when the write to storage fails.
        if (!committed) throw new IllegalStateException("无法保存配置，请检查设备剩余存储空间");
    }

    public File screenshotFile(String name) {
        // Exactly 32 lowercase hex characters plus ".png", so a name cannot contain a path
        // separator or "..".
        if (name == null || !name.matches("[a-f0-9]{32}[.]png"))
            throw new IllegalArgumentException("无效截图标识");
        return new File(new File(context.getFilesDir(), "snapshots"), name);
    }
}
