package com.rallavan.jxyn.hook;

import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.rallavan.jxyn.FlutterAnchor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Host-side access to the Flutter accessibility bridge. */
final class FlutterSelection implements AutoCloseable {
    record Node(int id, String label, Rect bounds, boolean clickable) {
        /**
         * Long keeps large rects from overflowing. For example, 50,000 × 50,000 exceeds the int
         * range.
         */
        long area() { return (long) bounds.width() * bounds.height(); }
    }

    record Pick(Node node, FlutterAnchor anchor) {}
    private static final int MAX_NODES = 4096;
    private static final int MAX_NEIGHBORS = 8;
    private static final int MAX_ANCESTORS = 12;
    private final View host;
    private final AccessibilityNodeProvider provider;
    private final Object enabledChannel;
    private final Method semanticsToggle;
    private Field nodes;

    private FlutterSelection(View host, AccessibilityNodeProvider provider, Field nodes,
                             Object enabledChannel, Method semanticsToggle) {
        this.host = host; this.provider = provider; this.nodes = nodes;
        this.enabledChannel = enabledChannel; this.semanticsToggle = semanticsToggle;
    }

    static boolean isHost(View view) { return bridge(view) != null; }
    private static AccessibilityNodeProvider bridge(View view) {
        try {
            AccessibilityNodeProvider provider = view.getAccessibilityNodeProvider();
            if (provider != null && provider.getClass().getName().startsWith("io.flutter."))
                return provider;
            // The search stops at View and only accepts instance fields declared with an
            // io.flutter provider type.
            for (Class<?> type = view.getClass(); type != null && type != View.class;
                 type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    Class<?> fieldType = field.getType();
                    if (Modifier.isStatic(field.getModifiers())
                            || !fieldType.getName().startsWith("io.flutter.")
                            || !AccessibilityNodeProvider.class.isAssignableFrom(fieldType))
                        continue;
                    field.setAccessible(true);
                    Object value = field.get(view);
                    if (value instanceof AccessibilityNodeProvider bridge)
                        return bridge;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            /* Not a Flutter host of a recognised shape. */
        }
        return null;
    }

    static FlutterSelection open(View picked) {
        // The catch is inside the loop, so a failure at one level moves on to the parent. A
        // non-View parent ends the walk.
        for (View view = picked; view != null; view = view.getParent() instanceof View next ? next : null) try {
            AccessibilityNodeProvider provider = bridge(view);
            if (provider == null) continue;
            Field nodes = optionalField(provider.getClass(), "flutterSemanticsTree");
            Object channel = null;
            Method toggle = null;
            var manager = view.getContext().getSystemService(AccessibilityManager.class);
            // Semantics are forced on only while system accessibility is off. The channel is kept
            // so close() can undo it. toggle is set only on the FlutterJNI route.
            if (manager != null && !manager.isEnabled()) {
                Field channelField = optionalField(provider.getClass(), "accessibilityChannel");
                if (channelField != null) {
                    channel = channelField.get(provider);
                    channel.getClass().getMethod("onAndroidAccessibilityEnabled").invoke(channel);
                } else if ((channel = flutterJni(provider)) != null) {
                    toggle = channel.getClass().getMethod("setSemanticsEnabled", boolean.class);
                    toggle.invoke(channel, true);
                }
            }
            return new FlutterSelection(view, provider, nodes, channel, toggle);
        } catch (ReflectiveOperationException | RuntimeException e) {
            /* The currently drawn Flutter view might not be its accessibility host. */
        }
        return null;
    }

    private static Object flutterJni(AccessibilityNodeProvider provider) throws IllegalAccessException {
        Object jni = null;
        for (Field holder : provider.getClass().getDeclaredFields()) {
            Class<?> type = holder.getType();
            // Only instance, non-primitive fields whose type comes from the provider's class
            // loader are searched one level deeper.
            if (Modifier.isStatic(holder.getModifiers()) || type.isPrimitive()
                    || type.getClassLoader() != provider.getClass().getClassLoader()) continue;
            holder.setAccessible(true);
            Object value = holder.get(provider);
            if (value == null) continue;
            for (Field field : value.getClass().getDeclaredFields()) {
                Class<?> fieldType = field.getType();
                // Fields typed Object are also examined, but only a runtime FlutterJNI instance is
                // accepted.
                if (Modifier.isStatic(field.getModifiers()) || fieldType.isPrimitive()
                     || (fieldType != Object.class
                        && !fieldType.getName().equals(FlutterSnapshotLoader.JNI)))
                    continue;
                field.setAccessible(true);
                Object candidate = field.get(value);
                if (candidate == null
                     || !candidate.getClass().getName().equals(FlutterSnapshotLoader.JNI))
                    continue;
                // Two different FlutterJNI instances make the target ambiguous, so null is
                // returned and no semantics toggle is used.
                if (jni != null && jni != candidate) return null;
                jni = candidate;
            }
        }
        return jni;
    }

    private static Field optionalField(Class<?> type, String name) {
        try { return findField(type, name); } catch (NoSuchFieldException e) { return null; }
    }

    private Field semanticsTree() throws IllegalAccessException {
        if (nodes != null) return nodes;
        Field candidate = null;
        for (Field field : provider.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || !Map.class.isAssignableFrom(field.getType()))
                continue;
            field.setAccessible(true);
            Object value = field.get(provider);
            if (!(value instanceof Map<?, ?> map) || map.size() < 2
                    || map.size() > MAX_NODES)
                continue;
            // The tree is recognised by a root value under key 0, whose class has a resolvable
            // parent link, and which shares that class with every value.
            Object root = map.get(0);
            if (root == null
                    || parentField(root.getClass()) == null
                    || map.values().stream().anyMatch(node -> node == null
                        || node.getClass() != root.getClass()))
                continue;
            // A second qualifying map makes the tree ambiguous. This returns null without caching,
            // so the next call scans again.
            if (candidate != null) return null;
            candidate = field;
        }
        // Only a unique match is cached.
        if (candidate != null) nodes = candidate;
        return candidate;
    }
    private static Field parentField(Class<?> type) {
        Field named = optionalField(type, "parent");
        if (named != null) return named;
        Field parent = null;
        for (Field field : type.getDeclaredFields()) {
            if (field.getType() != type
                    || Modifier.isStatic(field.getModifiers()))
                continue;
            // More than one self-typed field leaves the parent link unclear, so none is used.
            if (parent != null) return null;
            parent = field;
        }
        if (parent != null) parent.setAccessible(true);
        return parent;
    }
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (; type != null; type = type.getSuperclass()) try {
            Field field = type.getDeclaredField(name); field.setAccessible(true); return field;
        } catch (NoSuchFieldException ignored) {}
        throw new NoSuchFieldException(name);
    }

    /** Finds the single rendering layer covering the selected rectangle; throws when ambiguous. */
    SurfaceView renderingSurface(Rect selection) {
        var pending = new ArrayDeque<View>();
        pending.add(host);
        SurfaceView found = null;
        // Breadth-first walk capped at MAX_NODES views. Hidden views and their subtrees are
        // skipped.
        for (int visited = 0; !pending.isEmpty() && visited < MAX_NODES; visited++) {
            View view = pending.removeFirst();
            if (!view.isShown()) continue;
            if (view instanceof SurfaceView surface) {
                int[] position = new int[2];
                surface.getLocationOnScreen(position);
                Rect bounds = new Rect(position[0], position[1],
                        position[0] + surface.getWidth(), position[1] + surface.getHeight());
                if (bounds.contains(selection)) {
                    if (found != null) throw new IllegalStateException("所选组件覆盖了多个渲染层");
                    found = surface;
                }
            } else if (view instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) pending.addLast(group.getChildAt(i));
            }
        }
        // Views left in the queue mean the cap was hit, so the result would be incomplete.
        if (!pending.isEmpty()) throw new IllegalStateException("无法确认所选组件的渲染层");
        // This is null when no shown surface contains the selection.
        return found;
    }

    /** Returns the semantic node under a point, clickable ones first, then the smallest; unlabeled non-clickable nodes are skipped. */
    Pick pick(int x, int y) {
        var snapshot = snapshot();
        // reversed() puts clickable nodes first, then the smallest area wins, and the lowest id
        // breaks ties deterministically.
        var node = snapshot.nodes().values().stream()
                .filter(candidate -> candidate.bounds().contains(x, y))
                .filter(candidate -> !candidate.label().isBlank() || candidate.clickable())
                .min(Comparator.comparing(Node::clickable).reversed()
                        .thenComparingLong(Node::area)
                        .thenComparingInt(Node::id)).orElse(null);
        return node == null ? null : new Pick(node, uniqueAnchor(snapshot, node));
    }
    Node relocate(Node expected, FlutterAnchor expectedAnchor) {
        var snapshot = snapshot();
        var node = snapshot.nodes().get(expected.id());
        if (node == null || !node.label().equals(expected.label())
                || node.clickable() != expected.clickable()) return null;
        // Without an anchor the node must be identical, bounds included. With one, the current
        // unique anchor must still equal it.
        if (expectedAnchor == null ? !node.equals(expected)
                : !expectedAnchor.equals(uniqueAnchor(snapshot, node))) return null;
        return node;
    }
    Pick parent(Node child) {
        var snapshot = snapshot();
        var current = snapshot.nodes().get(child.id());
        if (current == null || !current.equals(child)) return null;
        for (int depth = 0; depth < MAX_ANCESTORS; depth++) {
            current = snapshot.parent(current);
            if (current == null) return null;
            // Ancestors that do not strictly enlarge and contain the child are skipped. The walk
            // stops after 12 steps.
            if (current.area() > child.area() && current.bounds().contains(child.bounds()))
                return new Pick(current, uniqueAnchor(snapshot, current));
        }
        return null;
    }

    private static FlutterAnchor uniqueAnchor(Snapshot snapshot, Node node) {
        if (node.label().isBlank()) return null;
        var anchor = anchor(snapshot, node);
        long matches = snapshot.nodes().values().stream()
                .filter(candidate -> candidate.label().equals(node.label()))
                .filter(candidate -> anchor.equals(anchor(snapshot, candidate)))
                .limit(2).count();
        return matches == 1 ? anchor : null;
    }
    private static FlutterAnchor anchor(Snapshot snapshot, Node node) {
        var ancestors = new ArrayList<String>();
        var neighbors = new LinkedHashSet<String>();
        var cursor = node;
        for (int depth = 0; depth < MAX_ANCESTORS && cursor != null; depth++) {
            Integer parentId = snapshot.parents().get(cursor.id());
            if (parentId == null) break;
            int current = cursor.id();
            // At each level this takes up to 8 labelled siblings, ordered by top, left and label.
            // Siblings sharing the node's label are skipped. The LinkedHashSet keeps the first
            // occurrence of each label.
            snapshot.siblingsByParent().getOrDefault(parentId, List.<Node>of()).stream()
                    .filter(candidate -> candidate.id() != current)
                    .filter(candidate -> !candidate.label().isBlank()
                            && !node.label().equals(candidate.label()))
                    .sorted(Comparator.comparingInt((Node candidate) -> candidate.bounds().top)
                            .thenComparingInt(candidate -> candidate.bounds().left)
                            .thenComparing(Node::label))
                    .limit(MAX_NEIGHBORS).map(Node::label).forEach(neighbors::add);
            // An ancestor missing from the snapshot (filtered out, or the excluded root) makes
            // cursor null and ends the walk.
            cursor = snapshot.nodes().get(parentId);
            if (cursor == null || cursor.label().isBlank()) continue;
            ancestors.add(cursor.label());
        }
        // With fewer than two neighbours, the nearest labelled clickable nodes by centre distance
        // fill in. The result is capped at 8.
        if (neighbors.size() < 2)
            snapshot.nodes().values().stream()
                    .filter(candidate -> candidate.id() != node.id())
                    .filter(candidate -> candidate.clickable()
                            && !candidate.label().isBlank()
                            && !candidate.label().equals(node.label()))
                    .sorted(Comparator.comparingLong((Node candidate) -> distance(
                                    node.bounds(), candidate.bounds()))
                            .thenComparing(Node::label)).map(Node::label)
                    .limit(MAX_NEIGHBORS).forEach(neighbors::add);
        return new FlutterAnchor(node.label(), List.copyOf(ancestors),
                neighbors.stream().limit(MAX_NEIGHBORS).toList());
    }
    private static long distance(Rect left, Rect right) {
        // Squared centre distance in long. For example, dx 3 and dy 4 give 25.
        long horizontal = left.centerX() - right.centerX();
        long vertical = left.centerY() - right.centerY();
        return horizontal * horizontal + vertical * vertical;
    }
    private record Snapshot(Map<Integer, Node> nodes, Map<Integer, Integer> parents,
                            Map<Integer, List<Node>> siblingsByParent) {
        private static final Snapshot EMPTY =
                new Snapshot(Map.of(), Map.of(), Map.of());
        Node parent(Node node) {
            Integer parent = parents.get(node.id());
            return parent == null ? null : nodes.get(parent);
        }
    }

    private Snapshot snapshot() {
        // An empty snapshot makes every lookup return null rather than fail.
        if (!host.isAttachedToWindow()) return Snapshot.EMPTY;
        var bounds = new Rect();
        if (!host.getLocalVisibleRect(bounds)) return Snapshot.EMPTY;
        // The host rect is moved to screen coordinates to match getBoundsInScreen.
        int[] position = new int[2]; host.getLocationOnScreen(position); bounds.offset(position[0], position[1]);
        try {
            Field field = semanticsTree();
            if (field == null || !(field.get(provider) instanceof Map<?, ?> map)
                    || map.size() > MAX_NODES) return Snapshot.EMPTY;
            var result = new HashMap<Integer, Node>();
            var identities = new IdentityHashMap<Object, Integer>();
            var parents = new HashMap<Integer, Integer>();
            Field parent = null;
            for (var entry : map.entrySet()) {
                // Only non-negative ids below 65,536 with a non-null value are read.
                if (!(entry.getKey() instanceof Integer id && id >= 0 && id < 65_536
                        && entry.getValue() != null)) continue;
                // The parent field is resolved once, from the first accepted value's class, and
                // reused for every entry.
                if (identities.isEmpty()) parent = parentField(entry.getValue().getClass());
                // Every keyed object is recorded, including ones filtered out below, so parent
                // links can still resolve through them.
                identities.put(entry.getValue(), id);
                AccessibilityNodeInfo info = provider.createAccessibilityNodeInfo(id);
                if (info == null) continue;
                try {
                    // Editable and password fields are never offered.
                    if (!info.isVisibleToUser() || info.isEditable() || info.isPassword()) continue;
                    Rect nodeBounds = new Rect(); info.getBoundsInScreen(nodeBounds);
                    // This skips the root (id 0), nodes outside the host's visible rect, and nodes
                    // exactly covering it. intersect also clips the stored bounds to the visible
                    // area.
                    if (id == 0 || !nodeBounds.intersect(bounds) || nodeBounds.equals(bounds)) continue;
                    result.put(id, new Node(id, label(info), nodeBounds, info.isClickable()));
                } finally { info.recycle(); }
            }
            if (parent != null)
                for (var entry : identities.entrySet()) {
                    Integer owner = identities.get(parent.get(entry.getKey()));
                    // Self-references are ignored, so a node never becomes its own parent.
                    if (owner != null && !owner.equals(entry.getValue()))
                        parents.put(entry.getValue(), owner);
                }
            var siblings = new HashMap<Integer, List<Node>>();
            for (var node : result.values()) {
                Integer owner = parents.get(node.id());
                if (owner != null)
                    siblings.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(node);
            }
            return new Snapshot(result, parents, siblings);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Snapshot.EMPTY;
        }
    }
    private static String label(AccessibilityNodeInfo info) {
        CharSequence label = info.getContentDescription();
        if (label == null || label.toString().isBlank()) label = info.getText();
        // Labels over 96 characters become empty and are then treated as unlabelled. Text is used
        // when the content description is blank.
        return label == null || label.length() > 96 ? "" : label.toString().strip();
    }
    @Override public void close() {
        // This only undoes what open() enabled, and leaves semantics on if accessibility has since
        // been turned on.
        if (enabledChannel == null) return;
        var manager = host.getContext().getSystemService(AccessibilityManager.class);
        if (manager == null || manager.isEnabled()) return;
        try {
            if (semanticsToggle != null) semanticsToggle.invoke(enabledChannel, false);
            else enabledChannel.getClass().getMethod("onAndroidAccessibilityDisabled")
                    .invoke(enabledChannel);
        } catch (ReflectiveOperationException | RuntimeException e) {
            /* The accessibility bridge may already be unavailable. */
        }
    }
}
