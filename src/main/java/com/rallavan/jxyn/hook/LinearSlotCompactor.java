/*
 * Tracks linear layouts whose visible children are equal, gap-free cells along the layout's axis,
 * so that when rules remove some cells the remaining ones can be stretched to share the freed
 * space. remember builds one Plan per parent, and only if the geometry check passes; apply sets
 * the parent's weight sum to the visible child count and gives each visible child weight 1 with
 * zero size on the main axis, recording the original and applied params. restore undoes only
 * changes that are still in place, retain restores and then drops rules that are no longer active,
 * and clear also forgets every plan.
 */
package com.rallavan.jxyn.hook;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

final class LinearSlotCompactor {
    private final Map<LinearLayout, Plan> plans = new IdentityHashMap<>();
    private final Map<View, Changed> changed = new IdentityHashMap<>();

    /**
     * The first call for a parent snapshots its visible children as the plan's cells, and later
     * calls reuse that snapshot, so a target that was not visible then is never recorded; the same
     * rule id overwrites its earlier target.
     */
    void remember(String ruleId, View target, LinearLayout parent) {
        var plan = plans.get(parent);
        if (plan == null) {
            var children = children(parent);
            if (!equalCells(parent, children, target)) return;
            plan = new Plan(parent, children);
            plans.put(parent, plan);
        }
        if (plan.cells.contains(target)) plan.removed.put(ruleId, target);
    }

    /**
     * Each comparison allows 2 px of slack. Example: a horizontal parent 300 wide with no padding
     * and cells at 0-100, 100-200 and 200-300 moves the cursor 0→100→200→300, which equals the
     * available 300, so the result is true; a 103-wide cell next to a 100-wide target fails the
     * size check.
     */
    private boolean equalCells(LinearLayout parent, List<View> cells, View target) {
        if (cells.size() < 2 || !cells.contains(target)) return false;
        var horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
        var size = horizontal ? target.getWidth() : target.getHeight();
        // Non-clickable cells are only tolerated in horizontal rows inside a scroller or when selected.
        if (size <= 0 || cells.stream().anyMatch(child -> !child.isClickable()
                && !(horizontal && (parent.getParent() instanceof HorizontalScrollView || child.isSelected()))
                || !(child.getLayoutParams() instanceof LinearLayout.LayoutParams)
                || Math.abs((horizontal ? child.getWidth() : child.getHeight()) - size) > 2
                || !horizontal && (Math.abs(child.getLeft() - target.getLeft()) > 2
                || Math.abs(child.getRight() - target.getRight()) > 2)
                || child.getTranslationX() != 0F || child.getTranslationY() != 0F)) return false;
        // The cursor starts at the leading padding edge, and each cell must begin where the
        // previous one ended.
        var cursor = horizontal ? parent.getPaddingLeft() : parent.getPaddingTop();
        for (var child : cells.stream().sorted(Comparator.comparingInt(value ->
                horizontal ? value.getLeft() : value.getTop())).toList()) {
            var params = (LinearLayout.LayoutParams) child.getLayoutParams();
            var start = horizontal ? child.getLeft() : child.getTop();
            if (horizontal && (params.leftMargin != 0 || params.rightMargin != 0)
                    || !horizontal && (params.topMargin != 0 || params.bottomMargin != 0)
                    || Math.abs(start - cursor) > 2) return false;
            cursor = horizontal ? child.getRight() : child.getBottom();
        }
        var available = horizontal ? parent.getWidth() - parent.getPaddingRight()
                : parent.getHeight() - parent.getPaddingBottom();
        // The last cell must end at the trailing padding edge, so together the cells fill the
        // whole inner length.
        return Math.abs(cursor - available) <= 2;
    }

    boolean apply() {
        // Detached parents and children are dropped before any work, so these maps do not keep
        // stale views.
        plans.entrySet().removeIf(entry -> !entry.getKey().isAttachedToWindow());
        changed.entrySet().removeIf(entry -> !entry.getKey().isAttachedToWindow());
        var dirty = false;
        for (var entry : plans.entrySet()) {
            var parent = entry.getKey();
            var plan = entry.getValue();
            var children = children(parent);
            // A parent is skipped when it has no visible children, when a visible child is not in
            // the snapshot, or when its orientation has changed since the plan was made.
            if (children.isEmpty()
                    || children.stream().anyMatch(child -> !plan.cells.contains(child))
                    || (parent.getOrientation() == LinearLayout.HORIZONTAL) != plan.horizontal) continue;
            var weightSum = parent.getWeightSum();
            if (weightSum != children.size()) {
                // The saved original is replaced only when the current sum differs from the one
                // this class last set, meaning the app changed it. Example: original 0, apply sets
                // 3; if two cells are later visible, the current 3 equals the applied 3, so the
                // original stays 0 and the sum becomes 2.
                if (weightSum != plan.appliedWeightSum) plan.originalWeightSum = weightSum;
                parent.setWeightSum(children.size());
                plan.appliedWeightSum = children.size();
                parent.requestLayout();
                dirty = true;
            }
            for (var child : children) {
                // Children already at weight 1 with zero main-axis size are skipped, so repeated
                // apply calls issue no new layout requests.
                if (!(child.getLayoutParams() instanceof LinearLayout.LayoutParams params)
                        || params.weight == 1F && (plan.horizontal ? params.width : params.height) == 0)
                    continue;
                var previous = changed.get(child);
                // If the child still holds the params applied last time, the first original is
                // kept; otherwise the app has replaced them and the current params become the
                // original.
                var original = previous == null || previous.applied() != params
                        ? params : previous.original();
                var next = new LinearLayout.LayoutParams(params);
                next.weight = 1F;
                if (plan.horizontal) next.width = 0;
                else next.height = 0;
                changed.put(child, new Changed(original, next));
                child.setLayoutParams(next);
                dirty = true;
            }
        }
        return dirty;
    }

    /**
     * Everything is restored first so the next apply starts from the app's own values; plans left
     * with no active rule are discarded.
     */
    void retain(Set<String> activeRules) {
        restore();
        plans.values().forEach(plan -> plan.removed.keySet().removeIf(id -> !activeRules.contains(id)));
        plans.entrySet().removeIf(entry -> entry.getValue().removed.isEmpty());
    }

    void restore() {
        changed.forEach((child, state) -> {
            // Params are swapped back only if the child still holds the object that was applied,
            // so params the app installed since are left alone.
            if (child.getLayoutParams() == state.applied()) child.setLayoutParams(state.original());
        });
        changed.clear();
        plans.forEach((parent, plan) -> {
            if (parent.getWeightSum() == plan.appliedWeightSum) {
                parent.setWeightSum(plan.originalWeightSum);
                parent.requestLayout();
            }
            // NaN never equals any float, so after this the check in apply always records the
            // current sum as the original.
            plan.appliedWeightSum = Float.NaN;
        });
    }

    void clear() {
        restore();
        plans.clear();
    }

    /**
     * Hidden children and views tagged with ViewIdentity.OVERLAY_TAG are left out, so a cell that
     * stops being visible drops out of the count that apply spreads the space over.
     */
    private List<View> children(LinearLayout parent) {
        return IntStream.range(0, parent.getChildCount()).mapToObj(parent::getChildAt)
                .filter(child -> child.getVisibility() == View.VISIBLE
                        && !ViewIdentity.OVERLAY_TAG.equals(child.getTag())).toList();
    }

    private static final class Plan {
        final boolean horizontal;
        final Set<View> cells;
        /**
         * Maps each rule id to the cell it removed, in insertion order; a plan with no entries is
         * dropped by retain.
         */
        final Map<String, View> removed = new LinkedHashMap<>();
        float originalWeightSum;
        /**
         * NaN means no weight sum is currently applied.
         */
        float appliedWeightSum = Float.NaN;

        Plan(LinearLayout parent, List<View> children) {
            horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
            cells = new HashSet<>(children);
            originalWeightSum = parent.getWeightSum();
        }
    }

    private record Changed(LinearLayout.LayoutParams original, LinearLayout.LayoutParams applied) {}
}
