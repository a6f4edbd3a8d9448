/*
 * Computes content fingerprints of views as SHA-256 digests, built bottom-up by read. Each view's
 * record holds its class name, resource id, own text, content description and public
 * getText/getUrl values, followed by the digests of its visible children. of returns a value only
 * when the whole subtree was read and some node in it carries text. navigationSlot covers textless
 * clickable items in a horizontal row that has a resource id. Results are cached per view for the
 * life of the instance, and reads draw on one budget that is never refilled. Budget exhaustion,
 * depth overflow and failed reads all clear reliable, which callers check before trusting a match.
 */
package com.rallavan.jxyn.hook;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

final class ViewFingerprint {
    /**
     * Neither anchored nor complete, so a view cached with this node can never produce a
     * fingerprint.
     */
    private static final Node INCOMPLETE = new Node("", false, false);
    /**
     * Shared by all instances and thread-safe, so each class's accessors are looked up once.
     */
    private static final Map<Class<?>, List<Method>> CONTENT_ACCESSORS = new ConcurrentHashMap<>();
    private final Map<View, Node> cache = new IdentityHashMap<>();
    private final MessageDigest digest = sha256();
    /**
     * At most 6000 node reads for the life of this instance, counted across all views.
     */
    private int remaining = 6000;
    private boolean reliable = true;

    boolean reliable() { return reliable; }

    String of(View view) {
        try {
            Node node = read(view, 0);
            // A subtree that was not fully read, or that holds only structure and no text, yields
            // an empty string.
            return node.complete() && node.anchored() ? "v1:" + node.digest() : "";
        } catch (RuntimeException throwable) {
            reliable = false;
            // Caching INCOMPLETE makes later reads of this view fail at once instead of retrying.
            cache.put(view, INCOMPLETE);
            Log.w("JieYin", "组件指纹读取失败，跳过匹配", throwable);
            return "";
        }
    }

    /** Content fingerprint first; the navigation slot is the fallback. */
    String identity(View view) {
        String fingerprint = of(view);
        return fingerprint.isEmpty() ? navigationSlot(view) : fingerprint;
    }

    /**
     * Identifies a clickable child without own content in a horizontal row that has a resource id,
     * by the row id and the child's structure, when no other visible child shares that structure.
     */
    String navigationSlot(View clicked) {
        // Applies only to a clickable view directly inside a horizontal LinearLayout with at least
        // two children.
        if (!clicked.isClickable() || !(clicked.getParent() instanceof LinearLayout row)
                || row.getOrientation() != LinearLayout.HORIZONTAL || row.getChildCount() < 2) {
            return "";
        }
        String rowId = ViewIdentity.resourceId(row);
        if (rowId.isEmpty()) {
            return "";
        }
        Node selected = read(clicked, 0);
        // Only textless selections use a slot, since a selection that carries text has a content
        // fingerprint.
        if (!selected.complete() || selected.anchored()) {
            return "";
        }
        int shellCount = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Any visible child that is not clickable disqualifies the whole row.
            if (!child.isClickable()) {
                return "";
            }
            Node childNode = read(child, 0);
            if (!childNode.complete()) {
                return "";
            }
            // The count includes the selection itself, so a count of 1 means no other visible
            // child shares its structure.
            if (selected.digest().equals(childNode.digest()) && ++shellCount > 1) {
                // A repeated strip is a collection, not a named component.
                return "";
            }
        }
        // The row id is hashed in, so the same empty shell in a different row gives a different
        // value.
        return shellCount == 1
                ? "v1:" + HexUtil.encodeHexStr(digest.digest(StrUtil.utf8Bytes(
                        "navigation-slot:" + rowId + ":" + selected.digest())))
                : "";
    }

    private Node read(View view, int depth) {
        Node cached = cache.get(view);
        if (cached != null) return cached;
        // Deeper than 100 levels, or past the read budget, the node is incomplete and the instance
        // becomes unreliable.
        if (depth > 100 || --remaining < 0) {
            reliable = false;
            return INCOMPLETE;
        }
        String ownText = text(view);
        String contentDescription = normalized(view.getContentDescription());
        String publicContent = customContent(view);
        StringBuilder builder = new StringBuilder();
        append(builder, view.getClass().getName());
        append(builder, ViewIdentity.resourceId(view));
        append(builder, ownText);
        append(builder, contentDescription);
        append(builder, publicContent);
        // A view is anchored when it has its own text, a description or public content, or when
        // any included child is anchored.
        boolean anchored = !ownText.isEmpty() || !contentDescription.isEmpty() || !publicContent.isEmpty();
        boolean complete = true;
        int includedChildren = 0;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View child = group.getChildAt(index);
                // Invisible and overlay-tagged children are left out, so showing or hiding them
                // does not change the parent's digest.
                if (child.getVisibility() != View.VISIBLE) continue;
                if (ViewIdentity.OVERLAY_TAG.equals(child.getTag())) continue;
                Node childNode = read(child, depth + 1);
                append(builder, childNode.digest());
                includedChildren++;
                anchored |= childNode.anchored();
                complete &= childNode.complete();
            }
        }
        // The included child count distinguishes an empty group from a leaf.
        builder.append('#').append(includedChildren);
        // Calling digest() resets the MessageDigest, so the single shared instance can hash each
        // node in turn.
        Node node = new Node(HexUtil.encodeHexStr(
                digest.digest(StrUtil.utf8Bytes(builder))), anchored, complete);
        cache.put(view, node);
        return node;
    }

    /**
     * For example, "ok" appends "2:ok;" and an empty value appends "0:;".
     */
    private static void append(StringBuilder builder, String value) {
        // Length-prefix every field so no crafted value can occupy more than one slot.
        builder.append(value.length()).append(':').append(value).append(';');
    }

    private String normalized(CharSequence value) {
        // Null becomes empty, and at most the first 512 characters are kept before trimming.
        return value == null ? "" : StrUtil.trim(StrUtil.sub(value.toString(), 0, 512));
    }

    /**
     * A missing SHA-256 becomes an unchecked error, so the constructor does not declare a checked
     * exception.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException throwable) {
            throw new IllegalStateException("当前系统缺少 SHA-256", throwable);
        }
    }

    private String text(View view) {
        if (view instanceof TextView textView) return normalized(textView.getText());
        // Containers are described by their children instead.
        if (view instanceof ViewGroup) return "";
        // For non-text leaves, the text comes from the accessibility node, which is recycled in
        // the finally block.
        AccessibilityNodeInfo info = view.createAccessibilityNodeInfo();
        if (info == null) return "";
        try { return normalized(info.getText()); }
        finally { info.recycle(); }
    }

    /** Reads the view's public getText/getUrl accessors that return text. */
    private String customContent(View view) {
        StringBuilder builder = new StringBuilder();
        for (Method accessor : CONTENT_ACCESSORS.computeIfAbsent(view.getClass(),
                ViewFingerprint::accessors)) {
            try {
                // A blank value adds nothing. A failing accessor marks the instance unreliable,
                // but the remaining accessors are still read.
                CharSequence value = (CharSequence) accessor.invoke(view);
                if (value != null && !StrUtil.isBlank(value)) {
                    // The accessor name is included, so the same string returned by getText and by
                    // getUrl gives different records.
                    append(builder, accessor.getName());
                    append(builder, StrUtil.trim(value.toString()));
                }
            } catch (ReflectiveOperationException | RuntimeException throwable) {
                reliable = false;
                Log.w("JieYin", "读取组件公开内容失败，跳过匹配", throwable);
            }
        }
        return builder.toString();
    }

    private static List<Method> accessors(Class<?> type) {
        // Keeps only public no-argument methods that return a CharSequence type. A TextView's
        // getText qualifies, so its text enters both as own text and as public content.
        return List.of("getText", "getUrl").stream()
                .map(name -> {
                    try {
                        Method method = type.getMethod(name);
                        return CharSequence.class.isAssignableFrom(method.getReturnType())
                                ? method : null;
                    } catch (NoSuchMethodException ignored) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
    }

    private record Node(String digest, boolean anchored, boolean complete) {}
}
