/*
 * Closes the space a removed view leaves in a single row or column of siblings by moving later
 * siblings back with View.layout. remember records a gap per rule id in a per-parent plan, while
 * LinearLayout parents go to LinearSlotCompactor. Requests that cannot be measured yet wait in
 * pending until apply retries them. apply computes each child's position from its pre-move bounds
 * minus the gaps before it, so repeated calls do not pile up shifts. Each move is recorded so
 * restore can undo it while the view still sits where it was put.
 */
package com.rallavan.jxyn.hook;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

final class FlowCompactor {
    private final Map<ViewGroup, Plan> plans = new IdentityHashMap<>();
    private final Map<View, Changed> changed = new IdentityHashMap<>();
    private final Map<View, Pending> pending = new IdentityHashMap<>();
    private final LinearSlotCompactor slots = new LinearSlotCompactor();

    void remember(String ruleId, View target, ViewGroup parent) {
        if (parent instanceof LinearLayout linear) {
            slots.remember(ruleId, target, linear);
            return;
        }
        // Grid and adapter parents and constraint-laid-out targets get no flow gap here.
        if (parent instanceof GridLayout || parent instanceof AdapterView
                || ConstraintCompactor.handles(target.getLayoutParams())) return;
        Pending request = new Pending(ruleId, target, parent);
        // Capture fails while the target has no size or the siblings form no single row or column;
        // the request is then retried on each apply.
        if (!capture(request)) pending.put(target, request);
    }

    // Records the gap the target leaves in a single row or column of siblings.
    private boolean capture(Pending request) {
        String ruleId = request.ruleId();
        View target = request.target();
        ViewGroup parent = request.parent();
        // original() undoes this class's own moves, so the gap is measured on pre-shift positions.
        Bounds targetBounds = original(target);
        if (!targetBounds.positive()) return false;
        List<View> siblings = children(parent);
        List<Bounds> bounds = new ArrayList<>(siblings.stream().map(this::original).filter(Bounds::positive).toList());
        // The target may no longer be a visible child, yet its box still counts when the axis is
        // chosen.
        if (!siblings.contains(target)) bounds.add(targetBounds);
        if (bounds.size() < 2) return false;
        boolean horizontal = aligned(bounds, true);
        if (!horizontal && !aligned(bounds, false)) return false;
        // The first captured gap fixes the parent's axis and cross extent. A later target that
        // disagrees is not captured and stays pending.
        Plan plan = plans.get(parent);
        if (plan == null) {
            plan = new Plan(horizontal, targetBounds);
            plans.put(parent, plan);
        }
        if (plan.horizontal != horizontal || !plan.aligned(targetBounds)) return false;

        int targetStart = targetBounds.start(horizontal);
        List<Integer> later = new ArrayList<>();
        bounds.stream().map(value -> value.start(horizontal)).filter(position -> position > targetStart).forEach(later::add);
        // Other rules' gaps count as content, so neighbouring removed views end their gaps where
        // the next one starts.
        plan.gaps.forEach((id, gap) -> { if (!id.equals(ruleId) && gap.start() > targetStart) later.add(gap.start()); });
        // For a row 0..100, target 110..200, 210..300, the next start is 210, giving gap 110..210.
        // For a target that comes last at 210..300 after 0..200, nothing follows, so its leading
        // spacing is added: 300 + (210 - 200) gives 210..310.
        int previousEnd = IntStream.concat(
                        bounds.stream().mapToInt(value -> value.end(horizontal)),
                        plan.gaps.entrySet().stream()
                                .filter(entry -> !entry.getKey().equals(ruleId))
                                .mapToInt(entry -> entry.getValue().targetEnd()))
                .filter(end -> end <= targetStart).max().orElse(targetStart);
        int end = later.stream().mapToInt(Integer::intValue).min()
                .orElse(targetBounds.end(horizontal) + Math.max(0, targetStart - previousEnd));
        // Keyed by rule id, so capturing again for the same rule replaces its gap.
        plan.gaps.put(ruleId, new Gap(targetStart, end, targetBounds.end(horizontal)));
        Log.i("JieYin", "flow gap captured: " + (horizontal ? "row " : "column ") + targetStart + ".." + end);
        return true;
    }

    /**
     * A row needs every box within 2 px of the first box's top and bottom (a column, its left and
     * right), and no boxes overlapping along the axis; touching edges pass.
     */
    private boolean aligned(List<Bounds> bounds, boolean horizontal) {
        Bounds first = bounds.get(0);
        if (bounds.stream().anyMatch(next -> Math.abs(next.crossStart(horizontal) - first.crossStart(horizontal)) > 2
                || Math.abs(next.crossEnd(horizontal) - first.crossEnd(horizontal)) > 2)) return false;
        List<Bounds> sorted = bounds.stream().sorted(Comparator.comparingInt(value -> value.start(horizontal))).toList();
        return IntStream.range(1, sorted.size()).allMatch(index ->
                sorted.get(index - 1).end(horizontal) <= sorted.get(index).start(horizontal));
    }

    boolean apply() {
        // Pending requests are dropped once captured or when their parent leaves the window.
        pending.entrySet().removeIf(entry -> !entry.getValue().parent().isAttachedToWindow() || capture(entry.getValue()));
        plans.entrySet().removeIf(entry -> !entry.getKey().isAttachedToWindow());
        changed.entrySet().removeIf(entry -> !entry.getKey().isAttachedToWindow());
        boolean layoutChanged = slots.apply();
        for (var entry : plans.entrySet()) {
            ViewGroup parent = entry.getKey();
            Plan plan = entry.getValue();
            Map<View, Bounds> planned = new IdentityHashMap<>();
            for (View child : children(parent)) {
                Bounds original = original(child);
                // One child with no size or off the line cancels the whole parent for this pass.
                if (!original.positive() || !plan.aligned(original)) {
                    planned.clear();
                    break;
                }
                // The shift counts only gaps ending at or before this child's pre-move start, so
                // calling apply again gives the same place.
                planned.put(child, original.offset(plan.horizontal, plan.shift(original.start(plan.horizontal))));
            }
            // If the shifted children would overlap, nothing in this parent moves.
            if (planned.isEmpty() || !aligned(new ArrayList<>(planned.values()), plan.horizontal)) continue;
            Bounds parentBounds = original(parent);
            // Integer.MAX_VALUE counts every gap, giving the total length removed.
            int parentShift = plan.shift(Integer.MAX_VALUE);
            // Inside a matching scroll view the container itself is shortened by that total,
            // unless that would leave it no size.
            if (plan.horizontal && parent.getParent() instanceof HorizontalScrollView) {
                int right = parentBounds.right() - parentShift;
                if (right > parentBounds.left()) layoutChanged |= place(parent, parentBounds,
                        new Bounds(parentBounds.left(), parentBounds.top(), right, parentBounds.bottom()));
            } else if (!plan.horizontal && parent.getParent() instanceof ScrollView) {
                int bottom = parentBounds.bottom() - parentShift;
                if (bottom > parentBounds.top()) layoutChanged |= place(parent, parentBounds,
                        new Bounds(parentBounds.left(), parentBounds.top(), parentBounds.right(), bottom));
            }
            for (var item : planned.entrySet())
                layoutChanged |= place(item.getKey(), original(item.getKey()), item.getValue());
        }
        return layoutChanged;
    }

    /**
     * Moved views go back first; the next apply places them again using only the gaps of rules
     * still active.
     */
    void retain(Set<String> activeRules) {
        restore();
        slots.retain(activeRules);
        pending.values().removeIf(request -> !activeRules.contains(request.ruleId()));
        plans.values().forEach(plan -> plan.gaps.keySet().removeIf(id -> !activeRules.contains(id)));
        plans.entrySet().removeIf(entry -> entry.getValue().gaps.isEmpty());
    }

    void restore() {
        slots.restore();
        changed.forEach((view, layout) -> {
            // Bounds that differ from the applied ones mean the view has been laid out again
            // since, so it keeps the newer position.
            if (Bounds.of(view).equals(layout.applied())) {
                Bounds bounds = layout.original();
                view.layout(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
            }
        });
        changed.clear();
    }

    void clear() {
        restore();
        slots.clear();
        plans.clear();
        pending.clear();
    }

    private Bounds original(View view) {
        Changed current = changed.get(view);
        Bounds actual = Bounds.of(view);
        // While the view still sits where place put it, the recorded pre-move bounds are returned;
        // otherwise a later layout pass has set fresh bounds, used as they are.
        return current != null && actual.equals(current.applied()) ? current.original() : actual;
    }

    private boolean place(View view, Bounds original, Bounds target) {
        // An unchanged view keeps its existing record, so its pre-move bounds are not overwritten.
        if (Bounds.of(view).equals(target)) return false;
        changed.put(view, new Changed(original, target));
        view.layout(target.left(), target.top(), target.right(), target.bottom());
        view.invalidate();
        return true;
    }

    private List<View> children(ViewGroup parent) {
        return IntStream.range(0, parent.getChildCount()).mapToObj(parent::getChildAt)
                .filter(child -> child.getVisibility() == View.VISIBLE && !ViewIdentity.OVERLAY_TAG.equals(child.getTag()))
                .toList();
    }

    private record Pending(String ruleId, View target, ViewGroup parent) {
    }

    private record Changed(Bounds original, Bounds applied) {
    }

    private static final class Plan {
        /**
         * Gaps of every rule that removed a child of this parent, keyed by rule id.
         */
        final Map<String, Gap> gaps = new LinkedHashMap<>();
        final boolean horizontal;
        final int crossStart;
        final int crossEnd;

        Plan(boolean horizontal, Bounds bounds) {
            this.horizontal = horizontal;
            crossStart = bounds.crossStart(horizontal);
            crossEnd = bounds.crossEnd(horizontal);
        }

        boolean aligned(Bounds bounds) {
            return Math.abs(crossStart - bounds.crossStart(horizontal)) <= 2
                    && Math.abs(crossEnd - bounds.crossEnd(horizontal)) <= 2;
        }

        // Total length of the gaps ending at or before the given position, overlaps counted once.
        int shift(int start) {
            int coveredEnd = Integer.MIN_VALUE;
            int amount = 0;
            for (Gap gap : gaps.values().stream().sorted(Comparator.comparingInt(Gap::start)).toList()) {
                // With gaps 110..210 and 150..250 and start 300, the first adds 100 and the second
                // only the 40 past 210, for 140. A gap ending exactly at start counts; the scan
                // stops at the first gap, by start, that ends beyond it.
                if (gap.end() > start) break;
                amount += Math.max(0, gap.end() - Math.max(coveredEnd, gap.start()));
                coveredEnd = Math.max(coveredEnd, gap.end());
            }
            return amount;
        }
    }

    /**
     * end is where following content starts, so it can include spacing. targetEnd is the removed
     * view's own end, which other captures use as a previous end.
     */
    private record Gap(int start, int end, int targetEnd) {
    }

    private record Bounds(int left, int top, int right, int bottom) {
        static Bounds of(View view) {
            return new Bounds(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }

        Bounds offset(boolean horizontal, int amount) {
            return horizontal
                    ? new Bounds(left - amount, top, right - amount, bottom)
                    : new Bounds(left, top - amount, right, bottom - amount);
        }

        int start(boolean horizontal) { return horizontal ? left : top; }

        int end(boolean horizontal) { return horizontal ? right : bottom; }

        int crossStart(boolean horizontal) { return horizontal ? top : left; }

        int crossEnd(boolean horizontal) { return horizontal ? bottom : right; }

        /**
         * True only for a box with nonzero width and height, so views not yet laid out fail it.
         */
        boolean positive() { return right > left && bottom > top; }
    }
}
