/*
 * Gives views in an Android view tree stable identities: resource name, a slash-separated chain of
 * child indexes up to a root, and leading text. snapshot walks the tree depth-first, skipping
 * overlay-tagged subtrees, and records whether the walk finished within its caps. removable
 * refuses the root, the content frame, overlay views and children of adapter or RecyclerView
 * containers.
 */
package com.rallavan.jxyn.hook;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class ViewIdentity {
    static final String OVERLAY_TAG = "com.rallavan.jxyn.editor";

    static String resourceId(View view) {
        // Both NO_ID and 0 count as unset, giving an empty string.
        if (view.getId() == View.NO_ID || view.getId() == 0) return "";
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (Resources.NotFoundException ignored) {
            return "";
        }
    }

    static String path(View view, View root) {
        ArrayDeque<String> indexes = new ArrayDeque<>();
        View current = view;
        int depth = 0;
        // The cap of 128 stops the climb. If root is never reached, or is more than 128 levels up,
        // the result is empty. For example, child 2 of a group that is child 0 of root gives
        // "/0/2", and root itself gives "/".
        while (current != root && depth < 128) {
            ViewParent parent = current.getParent();
            if (!(parent instanceof ViewGroup group)) return "";
            indexes.addFirst(Integer.toString(group.indexOfChild(current)));
            current = group;
            depth++;
        }
        return current == root ? "/" + String.join("/", indexes) : "";
    }

    static String text(View view) {
        // Keeps at most the first 100 characters.
        return view instanceof TextView textView ? StrUtil.sub(textView.getText().toString(), 0, 100) : "";
    }

    static List<View> descendants(View root) {
        return snapshot(root).views();
    }

    static Snapshot snapshot(View root) {
        ArrayList<View> views = new ArrayList<>();
        return new Snapshot(views, collect(root, views, 0));
    }

    private static boolean collect(View view, List<View> views, int depth) {
        // Returns true so that skipping an overlay does not mark the snapshot incomplete.
        if (OVERLAY_TAG.equals(view.getTag())) return true;
        // Keep traversal bounded by depth and view count
        if (depth > 100 || views.size() >= 6000) return false;
        views.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                // One false stops the whole walk, and views keeps what was gathered so far.
                if (!collect(group.getChildAt(i), views, depth + 1)) return false;
            }
        }
        return true;
    }

    record Snapshot(List<View> views, boolean complete) {
    }

    static boolean removable(View view, View root) {
        if (view == root || view.getId() == android.R.id.content) return false;
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup group)) return false;
        return !OVERLAY_TAG.equals(view.getTag()) && !(group instanceof AdapterView) && !recyclerView(group);
    }

    static boolean recyclerView(View view) {
        // Walking the superclasses also catches subclasses, and comparing names needs neither
        // library present.
        for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("androidx.recyclerview.widget.RecyclerView") || type.getName().equals("android.support.v7.widget.RecyclerView")) {
                return true;
            }
        }
        return false;
    }
}
