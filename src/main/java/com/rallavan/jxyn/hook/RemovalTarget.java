/*
 * Picks which view in an Android hierarchy is actually removed for a chosen view. resolve walks up
 * through single-child parents that cover the current view, so removing its result leaves no empty
 * shell behind. forSelection first widens a non-clickable selection to the item that encloses it,
 * then passes that item through resolve. The enclosing item can be a close clickable ancestor, a
 * slot in an equal-width horizontal row, or a painted card. Both walks stop at ancestors that
 * ViewIdentity.removable rejects for the owner, and they share the geometric and visual tests
 * below.
 */
package com.rallavan.jxyn.hook;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

final class RemovalTarget {
    private RemovalTarget() {}

    /** Climbs to the outermost removable single-child wrapper that shares the view's footprint. */
    static View resolve(View child, View owner) {
        View current = child;
        while (true) {
            ViewParent parent = current.getParent();
            // The climb stops at the first parent that is not a ViewGroup, has other children, is
            // refused by ViewIdentity.removable, or differs from current by more than 2 px. For
            // example, a 100x40 child at (0,0) climbs into a 100x40 frame but stops below a 100x48
            // one.
            if (!(parent instanceof ViewGroup group) || group.getChildCount() != 1
                    || !ViewIdentity.removable(group, owner) || !sameFootprint(current, group)) {
                return current;
            }
            current = group;
        }
    }

    /** Widens a selected non-clickable view to the enclosing item it belongs to. */
    static View forSelection(View selected, View owner) {
        // A clickable or long-clickable selection is already an item and is returned as is,
        // without the resolve climb.
        if (actionable(selected)) {
            return selected;
        }
        Rect selectedBounds = new Rect();
        Rect ancestorBounds = new Rect();
        // A view with no visible screen area has no bounds to compare ancestors against, so it
        // stays unchanged.
        if (!selected.getGlobalVisibleRect(selectedBounds)) {
            return selected;
        }
        // result moves only through ancestors with exactly the same screen rectangle, while child
        // follows every level the loop climbs.
        View result = selected;
        View child = selected;
        // Each step needs a removable parent whose visible rectangle contains the selection's.
        while (child.getParent() instanceof ViewGroup parent && ViewIdentity.removable(parent, owner)
                && parent.getGlobalVisibleRect(ancestorBounds) && ancestorBounds.contains(selectedBounds)) {
            // A same-size wrapper adds nothing of its own. If it is clickable it is the item;
            // otherwise it is remembered as the fallback and the climb goes on.
            if (selectedBounds.equals(ancestorBounds) && sameFootprint(child, parent)) {
                if (actionable(parent)) {
                    return resolve(parent, owner);
                }
                result = parent;
                child = parent;
                continue;
            }
            // A larger parent is the item if it is an equal-width row slot, or if it is clickable
            // and at most 5 times as wide and 6 times as tall as the selection.
            if (rowItem(parent) || nearbyClickOwner(parent, selectedBounds, ancestorBounds)) {
                return resolve(parent, owner);
            }
            // When parent fills a wrapper that is itself a row slot, move up one level so the next
            // pass returns that wrapper through rowItem.
            if (wrappedRowItem(parent)) {
                child = parent;
                continue;
            }
            // A clickable parent reaching this point is too large to be the item, and any other
            // parent outside the size limit is too far away; either one ends the climb.
            if (actionable(parent) || !nearby(selectedBounds, ancestorBounds)) {
                break;
            }
            // A close, non-clickable parent that paints a gradient background or has elevation is
            // taken as a card that holds the selection.
            if (paints(parent) && (parent.getBackground() instanceof GradientDrawable
                    || parent.getElevation() > 0F)) {
                return resolve(parent, owner);
            }
            child = parent;
        }
        return resolve(result, owner);
    }

    static boolean actionable(View view) {
        return view.isClickable() || view.isLongClickable();
    }

    /** Rejects clipping/layout frames while allowing plain app views that paint on an empty canvas. */
    static boolean paints(View view) {
        // Space never draws anything, even when it has a background set.
        if (view instanceof Space) {
            return false;
        }
        if (visibleDrawable(view.getBackground()) || visibleDrawable(view.getForeground())) {
            return true;
        }
        // Switch is tested before CompoundButton because it is one; a Switch without a visible
        // thumb still falls through to the button drawable check.
        if (view instanceof Switch control && visibleDrawable(control.getThumbDrawable())) {
            return true;
        }
        if (view instanceof CompoundButton control && visibleDrawable(control.getButtonDrawable())) {
            return true;
        }
        if (view instanceof ProgressBar progress) {
            return visibleDrawable(progress.getCurrentDrawable());
        }
        // Whitespace-only text or hint does not count, but a visible compound drawable alone does.
        if (view instanceof TextView text) {
            return !text.getText().toString().isBlank()
                    || text.getHint() != null && !text.getHint().toString().isBlank()
                    || Arrays.stream(text.getCompoundDrawables()).anyMatch(RemovalTarget::visibleDrawable);
        }
        if (view instanceof ImageView image) {
            return visibleDrawable(image.getDrawable());
        }
        // Any other framework or AndroidX class counts as a layout frame; other classes count as
        // painting unless they set willNotDraw.
        String type = view.getClass().getName();
        return !view.willNotDraw() && !type.startsWith("android.") && !type.startsWith("androidx.");
    }

    private static boolean visibleDrawable(Drawable drawable) {
        // Rejects null, hidden and zero-alpha drawables, and drawables that report a TRANSPARENT
        // opacity.
        return drawable != null && drawable.isVisible() && drawable.getAlpha() > 0
                && drawable.getOpacity() != PixelFormat.TRANSPARENT;
    }

    private static boolean nearbyClickOwner(View parent, Rect selected, Rect ancestor) {
        return actionable(parent) && nearby(selected, ancestor);
    }

    private static boolean nearby(Rect selected, Rect ancestor) {
        // Widening to long keeps the products from overflowing. For example, a 40x20 selection
        // allows an ancestor of up to 200x120.
        return ancestor.width() <= (long) selected.width() * 5L
                && ancestor.height() <= (long) selected.height() * 6L;
    }

    /** One wrapper is acceptable only when it belongs to the row layout. */
    private static boolean wrappedRowItem(View child) {
        return child.getParent() instanceof ViewGroup wrapper && sameFootprint(child, wrapper) && rowItem(wrapper);
    }

    /** True for one of several equal-width, mostly clickable items that fill a horizontal row. */
    private static boolean rowItem(View child) {
        ViewParent parent = child.getParent();
        // Only horizontal LinearLayout rows with 2 to 12 children, and a child with some width,
        // qualify.
        if (!(parent instanceof LinearLayout row) || row.getOrientation() != LinearLayout.HORIZONTAL
                || row.getChildCount() < 2 || row.getChildCount() > 12 || child.getWidth() < 1) {
            return false;
        }
        int childWidth = child.getWidth();
        int visibleItems = 0;
        int clickableMatches = 0;
        int totalWidth = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View item = row.getChildAt(i);
            if (item.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Every visible item must be within 2 px of the child's width; for example, widths
            // 120, 121 and 119 pass.
            if (Math.abs(item.getWidth() - childWidth) > 2) {
                return false;
            }
            if (item.isClickable()) {
                clickableMatches++;
            }
            totalWidth += item.getWidth();
            visibleItems++;
        }
        // All visible items but at most one must be clickable, and together they must fill the
        // row's content width within 2 px. For example, three 120 px items in a 370 px row with 5
        // px padding on each side give 360 = 360.
        return visibleItems >= 2 && clickableMatches >= visibleItems - 1
                && Math.abs(totalWidth - (row.getWidth() - row.getPaddingLeft() - row.getPaddingRight())) <= 2;
    }

    private static boolean sameFootprint(View child, ViewGroup parent) {
        // The child needs a positive size, edges within 2 px of the parent's own bounds, almost no
        // translation and no scaling.
        return child.getWidth() > 0 && child.getHeight() > 0
                && Math.abs(child.getLeft()) <= 2 && Math.abs(child.getTop()) <= 2
                && Math.abs(child.getRight() - parent.getWidth()) <= 2
                && Math.abs(child.getBottom() - parent.getHeight()) <= 2
                && Math.abs(child.getTranslationX()) <= 2F && Math.abs(child.getTranslationY()) <= 2F
                && child.getScaleX() == 1F && child.getScaleY() == 1F;
    }
}
