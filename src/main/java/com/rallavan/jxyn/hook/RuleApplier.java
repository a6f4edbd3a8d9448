/*
 * Removes the views matched by removal rules from one activity's window before they are drawn, and
 * records each removal so it can be undone when the rule set changes. A global layout marks the
 * tree dirty, and the next onPreDraw then rescans the decor view snapshot and removes the single
 * match of each rule. replaceRules filters the rules for this activity and tells the helper
 * objects which rule ids remain. It also restores views whose rules went away and collapses the
 * ones still removed. remove, replaceRules and dispose all share the removed map, and the applying
 * flag makes an onPreDraw that arrives during a scan return at once.
 */
package com.rallavan.jxyn.hook;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TabWidget;

import com.rallavan.jxyn.Rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class RuleApplier implements ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener {
    private final View root;
    private final String activityName;
    /**
     * Keyed by rule id in insertion order, so iteration runs from the oldest removal to the
     * newest.
     */
    private final Map<String, Removed> removed = new LinkedHashMap<>();
    private final ConstraintCompactor compactor = new ConstraintCompactor();
    private final ComposeRules compose = new ComposeRules();
    private final FlowCompactor flow = new FlowCompactor();
    private final RecyclerCardRules recyclerCards;
    private List<Rule> rules = List.of();
    /**
     * Starts true so that the first frame performs a full scan.
     */
    private boolean dirty = true;
    private boolean applying;

    RuleApplier(Activity activity, List<Rule> initialRules, boolean activityFilter, RecyclerCardRules recyclerCards) {
        this.recyclerCards = recyclerCards;
        root = activity.getWindow().getDecorView();
        activityName = activity.getClass().getName();
        replaceRules(initialRules);
        // With activityFilter set, only the layout listener is registered here.
        if (!activityFilter) {
            root.getViewTreeObserver().addOnPreDrawListener(this);
        }
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Compares by identity against the observer the decor view currently holds.
     */
    boolean observes(ViewTreeObserver observer) {
        return root.getViewTreeObserver() == observer;
    }

    void replaceRules(List<Rule> nextRules) {
        // Keeps only enabled, non-Flutter rules that need no reselection and name exactly this
        // activity class.
        rules = nextRules.stream()
                .filter(rule -> !rule.isFlutter() && rule.enabled() && !rule.needsReselection()
                        && activityName.equals(rule.activity()))
                .collect(Collectors.toList());
        Set<String> activeIds = rules.stream().map(Rule::id).collect(Collectors.toSet());
        recyclerCards.retain(this, activeIds);
        compose.retain(activeIds);
        flow.retain(activeIds);
        // The compactor is restored first, and the removals that remain are collapsed again after
        // the restore loop below.
        compactor.restore();
        // Newest first: each view's index was recorded after the earlier removals had left.
        List<String> ids = new ArrayList<>(removed.keySet());
        Collections.reverse(ids);
        for (String id : ids) {
            if (activeIds.contains(id)) {
                continue;
            }
            Removed item = removed.remove(id);
            // Children of a TabWidget were only hidden, so restoring their visibility is enough
            // while they still sit under the same parent.
            if (item.inPlace() && item.view().getParent() == item.parent()) {
                item.view().setVisibility(item.visibility());
            } else if (item.view().getParent() == null && item.parent().isAttachedToWindow() && !item.inPlace()) {
                try {
                    item.view().setVisibility(item.visibility());
                    item.parent().addView(item.view(), Math.min(item.index(), item.parent().getChildCount()), item.params());
                } catch (RuntimeException throwable) {
                    Log.w("JieYin", "恢复组件失败", throwable);
                }
            }
        }
        removed.values().forEach(item -> compactor.collapse(item.view(), item.parent(), item.params()));
        dirty = true;
        // The layout request leads to onGlobalLayout, which sets dirty again, so the next frame
        // rescans with the new rules.
        root.requestLayout();
        root.invalidate();
    }

    @Override public void onGlobalLayout() { dirty = true; }

    /**
     * Returning false from onPreDraw cancels the current draw, so a frame in which the tree
     * changed is dropped and drawn again.
     */
    @Override public boolean onPreDraw() {
        if (applying || rules.isEmpty()) {
            return true;
        }
        boolean changed = false;
        // Hidden TabWidget children that became visible again are hidden once more on every frame,
        // and this counts as a change.
        List<Removed> shownAgain = removed.values().stream()
                .filter(Removed::inPlace)
                .filter(item -> item.view().getParent() == item.parent()
                        && item.view().getVisibility() != View.GONE)
                .toList();
        shownAgain.forEach(item -> item.view().setVisibility(View.GONE));
        boolean stableOnly = !dirty && rules.stream().allMatch(Rule::stableResourceId);
        if (stableOnly) {
            // Rules keyed by stable resource ids need no rescan until the next layout.
            flow.apply();
            // The frame is drawn only if nothing had to be hidden again.
            return shownAgain.isEmpty();
        }
        // scheduled records whether a layout prompted this scan; canvas-card rules act only on
        // such scans, and compose.apply is given the same flag.
        boolean scheduled = dirty;
        dirty = false;
        applying = true;
        try {
            changed = !shownAgain.isEmpty();
            ViewIdentity.Snapshot snapshot = ViewIdentity.snapshot(root);
            if (!snapshot.complete()) {
                // Skip this frame when the view tree could not be read completely; the scan stays
                // due for the next frame.
                dirty = scheduled;
                return true;
            }
            List<View> views = snapshot.views();
            changed |= compose.apply(rules.stream().filter(Rule::isCompose).toList(), views, scheduled);
            ViewFingerprint fingerprints = new ViewFingerprint();
            for (Rule rule : rules) {
                if (rule.isCompose()) {
                    continue;
                }
                if (rule.isCanvasCard()) {
                    if (scheduled) {
                        List<View> canvas = recyclerCards.matches(views, rule.viewClass(), rule.fingerprint());
                        if (canvas.size() == 1 && recyclerCards.hide(this, rule, canvas.get(0))) {
                            changed = true;
                        }
                    }
                    continue;
                }
                // Collecting two matches is enough to tell a unique match from an ambiguous one,
                // and an ambiguous rule removes nothing.
                var matches = views.stream()
                        .filter(View::isAttachedToWindow)
                        .filter(View::isShown)
                        .filter(candidate -> matches(rule, candidate, fingerprints))
                        .limit(2)
                        .collect(Collectors.toList());
                // The match is skipped when any fingerprint read failed or ran past its budget,
                // because a candidate that was not read might also have matched.
                if (matches.size() == 1 && fingerprints.reliable()) {
                    changed |= remove(rule, matches.get(0));
                }
            }
            flow.apply();
        } catch (RuntimeException throwable) {
            Log.e("JieYin", "应用移除规则失败", throwable);
        } finally {
            applying = false;
        }
        return !changed;
    }

    private boolean matches(
            Rule rule,
            View candidate,
            ViewFingerprint fingerprints) {
        // The class name must match exactly; subclasses do not match.
        if (!ViewIdentity.removable(candidate, root)
                || !candidate.getClass().getName().equals(rule.viewClass())) {
            return false;
        }
        // An empty resource id in the rule accepts a view with any id.
        if (!rule.resourceId().isEmpty()
                && !rule.resourceId().equals(ViewIdentity.resourceId(candidate))) {
            return false;
        }
        // Rules keyed by a stable resource id need no fingerprint. Other rules match on the
        // content fingerprint or else on the navigation slot.
        return rule.stableResourceId()
                || rule.fingerprint().equals(fingerprints.of(candidate))
                || rule.fingerprint().equals(fingerprints.navigationSlot(candidate));
    }

    boolean remove(Rule rule, View requested) {
        if (!ViewIdentity.removable(requested, root)) return false;
        // The target is resolved first, so that single-child wrappers around the matched view are
        // removed with it.
        View target = RemovalTarget.resolve(requested, root);
        ViewGroup parent = (ViewGroup) target.getParent();
        boolean tab = parent instanceof TabWidget;
        // The index is recorded before the view is detached, so that replaceRules can put it back
        // in the same place.
        Removed item = new Removed(target, parent, parent.indexOfChild(target),
                target.getLayoutParams(), target.getVisibility(), tab);
        // flow and compactor receive the target while it is still attached to its parent.
        flow.remember(rule.id(), target, parent);
        compactor.collapse(target, parent, item.params());
        target.setVisibility(View.GONE);
        // TabWidget children are only set to GONE and stay attached.
        if (!tab) parent.removeView(target);
        removed.put(rule.id(), item);
        Log.i("JieYin", "removed before draw: " + rule.identity()
                + " in " + activityName + " parent=" + parent.getClass().getName()
                + " params=" + item.params().getClass().getName());
        return true;
    }

    void dispose() {
        // Passing empty id sets makes the helpers drop their state for this applier.
        recyclerCards.retain(this, Set.of());
        compose.retain(Set.of());
        flow.clear();
        // The observer of a window that is gone is no longer alive, and removing listeners from it
        // would throw.
        if (root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnPreDrawListener(this);
            root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        // The removed views are forgotten here, not restored.
        removed.clear();
    }

    /**
     * index and params are taken before removal, and inPlace is true for TabWidget children that
     * were only hidden.
     */
    private record Removed(View view, ViewGroup parent, int index, ViewGroup.LayoutParams params,
                           int visibility, boolean inPlace) {}
}
