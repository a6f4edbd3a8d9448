/*
 * Keeps ConstraintLayout siblings in order when a target view collapses. For each sibling
 * constrained to the target on a side, it copies the sibling's params and repoints that side at
 * the target's own anchor for that side, then installs the copy. Each swapped child is recorded
 * with its params from before any collapse, so restore can put those back while the copy is still
 * installed. Params are read through reflection on public fields, so either the AndroidX or the
 * support-library class is accepted.
 */
package com.rallavan.jxyn.hook;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.IdentityHashMap;
import java.util.Map;

final class ConstraintCompactor {
    private static final String CONSTRAINT_LAYOUT = "androidx.constraintlayout.widget.ConstraintLayout$LayoutParams";
    private static final String LEGACY_CONSTRAINT_LAYOUT = "android.support.constraint.ConstraintLayout$LayoutParams";

    /**
     * Keyed by view identity. Each entry pairs the params seen before any change with the copy now
     * installed.
     */
    private final Map<View, Changed> changed = new IdentityHashMap<>();

    // Constraint anchors usually form a chain. Siblings anchored to the target are
    // re-anchored to the target's own anchors so they keep their order once it collapses.
    void collapse(View target, ViewGroup parent, ViewGroup.LayoutParams targetParams) {
        // A target without a usable id cannot be named by another view's anchor, and params of
        // other kinds have no anchor fields.
        if (target.getId() == View.NO_ID || target.getId() == 0 || !isConstraintParams(targetParams)) return;
        int updated = 0;
        try {
            for (int index = 0; index < parent.getChildCount(); index++) {
                View child = parent.getChildAt(index);
                if (child == target || !isConstraintParams(child.getLayoutParams())) continue;
                ViewGroup.LayoutParams original = child.getLayoutParams();
                ViewGroup.LayoutParams copy = copy(original);
                boolean directSibling = false;
                for (String[] chain : ANCHORS) {
                    // For example, the child has topToBottom set to the target, and the target has
                    // topToTop = 0 and topToBottom unset. The first field passes, so the child's
                    // pair is cleared and its topToTop becomes 0. Negative values are unset;
                    // anchors back to the target or to the child itself are skipped.
                    if (read(copy, chain[0]) == target.getId() || read(copy, chain[1]) == target.getId()) {
                        for (String field : chain) {
                            int anchor = read(targetParams, field);
                            if (anchor < 0 || anchor == target.getId() || anchor == child.getId()) continue;
                            write(copy, chain[0], View.NO_ID);
                            write(copy, chain[1], View.NO_ID);
                            write(copy, field, anchor);
                            directSibling = true;
                            break;
                        }
                    }
                }
                if (!directSibling) continue;
                Changed current = changed.get(child);
                // If the child still carries a copy from an earlier collapse, the earlier original
                // is kept, so restore returns to the params from before any collapse.
                changed.put(child, new Changed(current != null && current.applied() == original ? current.original() : original, copy));
                child.setLayoutParams(copy);
                updated++;
            }
            if (updated > 0) Log.i("JieYin", "reconnected constraint siblings: " + updated);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w("JieYin", "该约束布局无法自动重连，保留默认重排", error);
        }
    }

    void restore() {
        changed.forEach((view, layout) -> {
            // Params replaced by someone else since the swap are left as they are.
            if (view.getLayoutParams() == layout.applied()) view.setLayoutParams(layout.original());
        });
        changed.clear();
    }

    static boolean handles(ViewGroup.LayoutParams params) {
        // Matches by class name up the hierarchy, so subclasses count and neither library must be
        // present.
        for (Class<?> type = params.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals(CONSTRAINT_LAYOUT) || type.getName().equals(LEGACY_CONSTRAINT_LAYOUT)) return true;
        }
        return false;
    }

    private boolean isConstraintParams(ViewGroup.LayoutParams params) {
        return handles(params);
    }

    /**
     * Tries the copy constructor of the exact runtime class first, then one taking plain
     * ViewGroup.LayoutParams.
     */
    private ViewGroup.LayoutParams copy(ViewGroup.LayoutParams params) throws ReflectiveOperationException {
        try {
            return params.getClass().getConstructor(params.getClass()).newInstance(params);
        } catch (NoSuchMethodException ignored) {
            return params.getClass().getConstructor(ViewGroup.LayoutParams.class).newInstance(params);
        }
    }

    private int read(ViewGroup.LayoutParams params, String field) throws ReflectiveOperationException {
        return params.getClass().getField(field).getInt(params);
    }

    private void write(ViewGroup.LayoutParams params, String field, int value) throws ReflectiveOperationException {
        params.getClass().getField(field).setInt(params, value);
    }

    private record Changed(ViewGroup.LayoutParams original, ViewGroup.LayoutParams applied) {
    }

    /**
     * Each row holds the two fields that can constrain one side: first to the anchor's same side,
     * then to its opposite side.
     */
    private static final String[][] ANCHORS = {
            {"leftToLeft", "leftToRight"},
            {"rightToRight", "rightToLeft"},
            {"startToStart", "startToEnd"},
            {"endToEnd", "endToStart"},
            {"topToTop", "topToBottom"},
            {"bottomToBottom", "bottomToTop"}
    };
}
