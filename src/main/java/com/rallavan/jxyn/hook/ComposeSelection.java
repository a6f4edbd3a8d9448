package com.rallavan.jxyn.hook;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import cn.hutool.core.util.HexUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Approximate Jetpack Compose targeting without depending on the target's Compose version.
 *
 * <p>The class uses structural discovery rather than assuming one fixed internal layout:
 * different APKs can obfuscate Compose implementation class names and fields. Unsupported or
 * unexpected shapes yield no targets instead of throwing.
 */
final class ComposeSelection {
    /** Visitation bound; reaching it fails the snapshot closed. */
    private static final int MAX_NODES = 2048;
    private static final String HOST = "androidx.compose.ui.platform.AndroidComposeView";
    private static final Map<Class<?>, Boolean> HOSTS = new WeakHashMap<>();

    private ComposeSelection() {}

    /** True when a generic ViewGroup's type chain is the known host or proves the same contract. */
    static boolean isHost(View view) {
        // Results are cached per class. The weak keys let the map drop entries when a class is
        // unloaded.
        return view instanceof ViewGroup && HOSTS.computeIfAbsent(view.getClass(), ComposeSelection::isHostType);
    }

    private static boolean isHostType(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (HOST.equals(c.getName())) return true;
        }
        // Derived Views are recognized by the return types of their accessors, without invoking them.
        try {
            Class<?> tree = type.getMethod("getRoot").getReturnType();
            Class<?> owner = type.getMethod("getSemanticsOwner").getReturnType();
            // The tree type must come from the host's class loader, which rejects same-named types
            // from another loader.
            return tree.getClassLoader() == type.getClassLoader()
                    && hasField(owner, tree)
                    && type.getMethod("getView").getReturnType() == View.class;
        } catch (NoSuchMethodException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Topmost actionable target, preferring clickable and then smaller nodes. Any internal schema
     * mismatch returns null without throwing.
     *
     * @param sx tap x on the screen, the space of the picks' bounds
     * @param sy tap y on the screen
     */
    static Pick pick(View view, int sx, int sy) {
        var visible = new Rect();
        var screen = new int[2];
        var window = new int[2];
        view.getLocationOnScreen(screen);
        view.getLocationInWindow(window);
        // A tap outside the host's visible area selects nothing, and the tree is not read. The
        // tap is moved into the window's space of getGlobalVisibleRect.
        if (!view.getGlobalVisibleRect(visible)
                || !visible.contains(sx - screen[0] + window[0], sy - screen[1] + window[1])) return null;
        return snapshot(view).stream().filter(p -> p.bounds().contains(sx, sy))
            .min(Comparator.<Pick, Boolean>comparing(p -> !p.clickable()).thenComparingLong(Pick::area)).orElse(null);
    }

    /** Actionable nodes for one target; failure of any internal link aborts the whole snapshot. */
    static List<Pick> snapshot(View host) {
        if (!host.isShown()) return List.of();
        var visible = new Rect();
        // Compose reports root-local coordinates; a host whose original ancestor chain is invisible
        // must not be resurrected by adding those local bounds to an unrelated screen point.
        if (!host.getGlobalVisibleRect(visible)) return List.of();
        Tree tree;
        try {
            tree = open(host);
            if (tree == null) return List.of();
            var screen = new int[2];
            var window = new int[2];
            host.getLocationOnScreen(screen);
            host.getLocationInWindow(window);
            // The visible rect is window-relative; it moves to the screen like the bounds below.
            visible.offset(screen[0] - window[0], screen[1] - window[1]);
            var pending = new ArrayDeque<Entry>();
            var entries = new ArrayList<Entry>();
            var semantics = new ArrayList<Semantics>();
            var labels = new ArrayList<LinkedHashSet<String>>();
            // Identity comparison keeps distinct nodes apart even if their equals treats them as
            // the same.
            var seen = Collections.<Object>newSetFromMap(new IdentityHashMap<>());
            pending.add(new Entry(tree.root(), -1));
            while (!pending.isEmpty()) {
                var entry = pending.removeFirst();
                if (!seen.add(entry.node())) continue;
                // A large graph must fail closed instead of exhausting memory.
                if (seen.size() > MAX_NODES) return List.of();
                var index = entries.size();
                entries.add(entry);
                var value = readSemantics(tree, entry.node());
                semantics.add(value);
                labels.add(new LinkedHashSet<>(value.labels()));
                // Only the first children accessor that yields a non-empty list is followed.
                for (var children : tree.children()) {
                    // Two-boolean children accessors are called with false, false; zero-argument
                    // accessors receive no arguments.
                    var args = children.getParameterCount() == 0 ? null : new Object[] {false, false};
                    var next = children.invoke(entry.node(), args);
                    if (!(next instanceof List<?> all)) continue;
                    for (var child : all) {
                        // Parent links and cycle checks retain every explored node; count accepted
                        // frontier work too so duplicate-edge explosion stays bounded.
                        if (pending.size() >= MAX_NODES) return List.of();
                        // Only children of the root's runtime class are queued; any other list
                        // element is ignored.
                        if (tree.root().getClass().isInstance(child)) pending.addLast(new Entry(child, index));
                    }
                    // An accessor that returns an empty list lets the next accessor be tried.
                    if (!all.isEmpty()) break;
                }
            }

            var result = new ArrayList<Pick>();
            // Breadth-first order gives every child a higher index than its parent. Walking
            // backwards therefore merges a subtree's labels upward before the parent is visited.
            // Index 0 is the root, which is never a pick and has no parent.
            for (int i = entries.size() - 1; i > 0; i--) {
                var node = entries.get(i);
                // A clickable wrapper often contains the label-only child. Flatten that subtree's
                // labels into the parent, up to twelve entries.
                var text = labels.get(i);
                var parentText = labels.get(node.parent());
                for (var value : text) {
                    if (parentText.size() >= 12) break;
                    parentText.add(value);
                }
                var value = semantics.get(i);
                if (!value.clickable() && value.labels().isEmpty()) continue;
                // Bounds are shifted by the host's screen position minus its window position. A
                // host at screen (0, 80) and window (0, 0) moves each rect down by 80. The
                // structural path reports screen coordinates directly and ignores this offset.
                var bounds = bounds(tree, node.node(), screen[0] - window[0],
                    screen[1] - window[1]);
                // Clamp to the host's visible area on the screen; nodes outside it get empty bounds.
                if (bounds == null || !bounds.intersect(visible)) bounds = new Rect();
                // A node covering the host's whole visible area is not a selectable child.
                if (bounds.equals(visible)) continue;
                // Clickable nodes use the labels merged from their subtree. Label-only nodes use
                // just their own labels, so a child's text is not reported twice.
                var currentText = value.clickable() ? labels.get(i) : new LinkedHashSet<>(value.labels());
                var fingerprint = currentText.isEmpty() ? "" : "compose:" + digest(
                    (value.clickable() ? "action:" : "label:") + currentText.stream().sorted()
                        .map(s -> s.length() + ":" + s).reduce("", String::concat));
                // The first label in insertion order becomes the display name.
                var label = currentText.isEmpty() ? "" : currentText.iterator().next();
                result.add(new Pick(host, bounds, label, value.clickable(), tree.layout().get(node.node()), fingerprint));
            }
            return result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Reflection failures, cast/access races and linkage changes are compatibility failures.
            return List.of();
        }
    }

    private static String digest(String value) {
        try {
            return HexUtil.encodeHexStr(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to occur.
            throw new IllegalStateException(e);
        }
    }

    /** Reads the action and label properties of one node; unknown keys are ignored. */
    private static Semantics readSemantics(Tree tree, Object node) throws ReflectiveOperationException {
        // The structural and renamed paths read a field directly; the named path calls getConfig.
        var config = tree.config() == null
            ? tree.namedConfig().invoke(node) : tree.config().get(node);
        var labels = new ArrayList<String>();
        boolean clickable = false;
        if (config instanceof Iterable<?> iterable) {
            for (var item : iterable) {
                // Only Map.Entry items are read, as key/value pairs; anything else in the
                // configuration is skipped.
                if (!(item instanceof Map.Entry<?, ?> property)) continue;
                var name = propertyName(property.getKey());
                if ("OnClick".equals(name) || "OnLongClick".equals(name)) clickable = true;
                // An explicit testTag is used as a stable label.
                if ("TestTag".equals(name) && property.getValue() instanceof String tag
                        && !tag.isBlank()) labels.add(tag);
                if (!"Text".equals(name) && !"ContentDescription".equals(name)) continue;
                // These semantic values are lists; every non-empty entry up to 256 characters is
                // kept while fewer than twelve labels are collected.
                var value = property.getValue();
                if (!(value instanceof List<?> values)) continue;
                for (var text : values) {
                    var visible = String.valueOf(text).strip();
                    // Once twelve labels are collected, further Text and ContentDescription values
                    // are dropped. Strings longer than 256 characters are always dropped.
                    if (!visible.isEmpty() && visible.length() <= 256 && labels.size() < 12) {
                        labels.add(visible);
                    }
                }
            }
        }
        return new Semantics(clickable, labels);
    }

    /** @return null when no supported semantics tree is found; callers then fail the snapshot closed */
    private static Tree open(View host) throws ReflectiveOperationException {
        var hostType = host.getClass();
        try {
            // A prefix match also accepts a getter whose name carries a suffix after
            // getSemanticsOwner.
            var getter = Arrays.stream(hostType.getMethods()).filter(ComposeSelection::getter)
                .filter(m -> m.getName().startsWith("getSemanticsOwner")).findFirst()
                .orElseThrow(NoSuchMethodException::new);
            var ownerValue = getter.invoke(host);
            var treeCls = ownerValue.getClass();
            var getRoot = treeCls.getMethod("getUnmergedRootSemanticsNode");
            var node = getRoot.invoke(ownerValue);
            var nodeCls = node.getClass();
            return new Tree(node, List.of(nodeCls.getMethod("getChildren")),
                null, null, null, null, nodeCls.getMethod("getConfig"),
                nodeCls.getMethod("getBoundsInWindow"),
                layoutField(nodeCls, hostType.getMethod("getRoot").getReturnType()), null);
        } catch (NoSuchMethodException e) {
            // Minification can remove accessors while retaining distinctive node fields. Only the
            // exact-one shape in `openByStructure` is accepted, otherwise the caller falls closed.
            try {
                return openByStructure(host, hostType);
            } catch (ClassNotFoundException ignored) {
                return openRenamed(host, hostType);
            }
        }
    }

    /** Recognizes a Compose schema without named accessors by its semantics carrier and layout tree. */
    private static Tree openByStructure(View host, Class<?> hostType) throws ReflectiveOperationException {
        var root = hostType.getMethod("getRoot");
        var layoutCls = root.getReturnType();
        var layoutLoader = hostType.getClassLoader();
        var modifierNode = Class.forName("androidx.compose.ui.Modifier$Node", false, layoutLoader);
        var coordinates = Class.forName("androidx.compose.ui.layout.LayoutCoordinates", false, layoutLoader);
        Class<?> rectCls = Class.forName("androidx.compose.ui.geometry.Rect", false, layoutLoader);
        var size = Arrays.stream(coordinates.getMethods())
            .filter(ComposeSelection::getter)
            .filter(s -> s.getName().startsWith("getSize-") && s.getReturnType() == long.class)
            .findFirst().orElseThrow(NoSuchMethodException::new);
        var screen = Arrays.stream(coordinates.getMethods())
            .filter(s -> s.getName().startsWith("localToScreen-") && s.getReturnType() == long.class
                && Arrays.equals(s.getParameterTypes(), new Class<?>[] {long.class}))
            .findFirst().orElseThrow(NoSuchMethodException::new);

        for (var getSemantics : hostType.getMethods()) {
            if (!getter(getSemantics)) continue;
            var semanticsCls = getSemantics.getReturnType();
            // The holder must share the host's loader and carry a field of the layout node type
            // before its getters are searched.
            if (semanticsCls.getClassLoader() != layoutLoader || !hasField(semanticsCls, layoutCls)) continue;
            for (var getRoot : semanticsCls.getMethods()) {
                if (!getter(getRoot)) continue;
                var treeCls = getRoot.getReturnType();
                if (treeCls.getClassLoader() != layoutLoader
                    || !hasField(treeCls, layoutCls) || !hasField(treeCls, modifierNode)) continue;

                var methods = Arrays.stream(treeCls.getMethods()).filter(ComposeSelection::getter).toList();
                // Requiring a Compose Rect accessor and Compose UI coordinates distinguishes the
                // node from arbitrary collection containers.
                if (methods.stream().noneMatch(m -> m.getReturnType() == rectCls)) continue;
                var children = methods.stream().filter(m -> m.getReturnType() == List.class).toList();
                var coordinatesMethods = methods.stream()
                    .filter(m -> coordinates.isAssignableFrom(m.getReturnType())).toList();
                var configs = Arrays.stream(treeCls.getDeclaredFields())
                    .filter(f -> !Modifier.isStatic(f.getModifiers()) && Iterable.class.isAssignableFrom(f.getType()))
                    .toList();
                // Exact-one mapping is the fail-closed boundary against unexpected shapes.
                if (children.isEmpty() || coordinatesMethods.size() != 1 || configs.size() != 1) continue;
                var holder = getSemantics.invoke(host);
                if (holder == null) continue;
                var tree = getRoot.invoke(holder);
                if (tree == null) continue;
                // The field may be private; making it accessible once here lets readSemantics call
                // get for every node.
                configs.get(0).setAccessible(true);
                return new Tree(tree, children, configs.get(0), coordinatesMethods.get(0),
                    size, screen, null, null, layoutField(treeCls, layoutCls), null);
            }
        }
        return null;
    }

    /**
     * Fallback for renamed semantics accessors: the node type is recognized by its fields, a single
     * two-boolean children accessor and a getter returning a Compose Rect-shaped value.
     */
    private static Tree openRenamed(View host, Class<?> hostType) throws ReflectiveOperationException {
        var root = hostType.getMethod("getRoot");
        var layoutCls = root.getReturnType();
        var semanticsOwner = hostType.getMethod("getSemanticsOwner");
        var owner = semanticsOwner.invoke(host);
        if (owner == null) return null;
        for (var getRoot : owner.getClass().getMethods()) {
            if (!getter(getRoot)) continue;
            var treeCls = getRoot.getReturnType();
            if (!hasField(treeCls, layoutCls)) continue;
            var configs = Arrays.stream(treeCls.getDeclaredFields())
                .filter(f -> !Modifier.isStatic(f.getModifiers()) && Iterable.class.isAssignableFrom(f.getType()))
                .toList();
            var children = Arrays.stream(treeCls.getMethods())
                .filter(m -> !Modifier.isStatic(m.getModifiers()) && m.getReturnType() == List.class
                    && Arrays.equals(m.getParameterTypes(), new Class<?>[] {boolean.class, boolean.class}))
                .toList();
            // Exact-one mapping is the fail-closed boundary against custom/forked Compose internals.
            if (configs.size() != 1 || children.size() != 1) continue;
            // The first getter whose return type passes rectFields supplies the window bounds.
            for (var getWindow : treeCls.getMethods()) {
                if (!getter(getWindow)) continue;
                var boundsCls = getWindow.getReturnType();
                var edges = rectFields(boundsCls);
                if (edges == null) continue;
                var tree = getRoot.invoke(owner);
                if (tree == null) return null;
                configs.get(0).setAccessible(true);
                return new Tree(tree, children, configs.get(0), null, null, null, null,
                    getWindow, layoutField(treeCls, layoutCls), edges);
            }
        }
        return null;
    }

    /** Structural Compose Rect validation, sorted by its unique `Rect.fromLTRB` diagnostic order. */
    private static Field[] rectFields(Class<?> cls) throws ReflectiveOperationException {
        // Primitives and platform types can never be the Compose Rect, and this check avoids
        // building probes of them.
        if (cls.isPrimitive() || cls.getName().startsWith("java.")) return null;
        var floats = Arrays.stream(cls.getDeclaredFields())
            .filter(f -> !Modifier.isStatic(f.getModifiers())).toList();
        if (floats.size() != 4 || floats.stream().anyMatch(f -> f.getType() != float.class)) return null;
        var ctor = cls.getConstructor(float.class, float.class, float.class, float.class);
        // Constructing a probe requires a public four-float constructor; without one,
        // getConstructor throws and the whole snapshot is abandoned.
        var value = ctor.newInstance(1f, 2f, 3f, 4f);
        if (!value.toString().startsWith("Rect.fromLTRB(")) return null;
        var result = new Field[4];
        for (var field : floats) {
            field.setAccessible(true);
            // The probe instance was built with 1, 2, 3, 4, so a field holding 3f lands at index
            // 2. Together with the fromLTRB check this orders the fields left, top, right, bottom.
            // Duplicate or out-of-range values reject the type.
            int index = (int) field.getFloat(value) - 1;
            if (index < 0 || index >= result.length || result[index] != null) return null;
            result[index] = field;
        }
        return result;
    }

    private static Field layoutField(Class<?> cls, Class<?> target) throws NoSuchFieldException {
        var fields = Arrays.stream(cls.getDeclaredFields())
            .filter(f -> !Modifier.isStatic(f.getModifiers()) && f.getType() == target).toList();
        // This is thrown outside the NoSuchMethodException handling in open, so snapshot catches
        // it and returns no targets.
        if (fields.size() != 1) throw new NoSuchFieldException("Compose layout node");
        fields.get(0).setAccessible(true);
        return fields.get(0);
    }

    private static boolean getter(Method method) {
        return method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers());
    }

    private static boolean hasField(Class<?> cls, Class<?> target) {
        return Arrays.stream(cls.getDeclaredFields())
            .anyMatch(f -> !Modifier.isStatic(f.getModifiers()) && f.getType() == target);
    }

    /**
     * The key's name comes from getName when that exists, otherwise from its only instance String
     * field. If there is not exactly one such field, the name is "", which matches no property.
     */
    private static String propertyName(Object key) throws ReflectiveOperationException {
        try {
            return String.valueOf(key.getClass().getMethod("getName").invoke(key));
        } catch (NoSuchMethodException ignored) {
            var field = Arrays.stream(key.getClass().getDeclaredFields())
                .filter(f -> !Modifier.isStatic(f.getModifiers()) && f.getType() == String.class)
                .toList();
            if (field.size() != 1) return "";
            field.get(0).setAccessible(true);
            return (String) field.get(0).get(key);
        }
    }

    private static Rect bounds(Tree tree, Object node, int translateX, int translateY) throws ReflectiveOperationException {
        if (tree.windowBounds() != null) {
            var value = tree.windowBounds().invoke(node);
            if (tree.edges() != null) {
                var edge = tree.edges();
                var bounds = new Rect(Math.round(edge[0].getFloat(value)), Math.round(edge[1].getFloat(value)),
                    Math.round(edge[2].getFloat(value)), Math.round(edge[3].getFloat(value)));
                bounds.offset(translateX, translateY);
                return bounds;
            }
            var cls = value.getClass();
            var bounds = new Rect(Math.round((float) cls.getMethod("getLeft").invoke(value)),
                Math.round((float) cls.getMethod("getTop").invoke(value)),
                Math.round((float) cls.getMethod("getRight").invoke(value)),
                Math.round((float) cls.getMethod("getBottom").invoke(value)));
            bounds.offset(translateX, translateY);
            return bounds;
        }
        var coordinates = tree.coordinates().invoke(node);
        if (coordinates == null) return null;
        var packed = (long) tree.size().invoke(coordinates);
        // Compose packs the size into one long with width in the high 32 bits and height in the
        // low 32, so a 100×50 node reads as (100L << 32) | 50. A node with zero width or height
        // yields no bounds.
        int width = (int) (packed >>> 32), height = (int) packed;
        if (width <= 0 || height <= 0) return null;
        float left = Float.POSITIVE_INFINITY, top = Float.POSITIVE_INFINITY;
        float right = Float.NEGATIVE_INFINITY, bottom = Float.NEGATIVE_INFINITY;
        // Map the four corners to screen space and take their bounding box.
        for (int i = 0; i < 4; i++) {
            // Each corner is packed as two raw float bit patterns, x high and y low. The mask
            // keeps y's bits from sign-extending into x. i = 0..3 visits (0,0), (w,0), (0,h) and
            // (w,h).
            var x = (long) Float.floatToRawIntBits((i & 1) == 0 ? 0f : width) << 32;
            var y = (long) Float.floatToRawIntBits((i & 2) == 0 ? 0f : height);
            var point = (long) tree.toScreen().invoke(coordinates, x | (y & 0xffffffffL));
            float px = Float.intBitsToFloat((int) (point >>> 32));
            float py = Float.intBitsToFloat((int) point);
            // A non-finite corner yields no bounds, and the caller then uses an empty rect.
            if (!Float.isFinite(px) || !Float.isFinite(py)) return null;
            left = Math.min(left, px); top = Math.min(top, py);
            right = Math.max(right, px); bottom = Math.max(bottom, py);
        }
        return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    /**
     * Accessors for the semantics holder and its tree shape. Edge field indexes are L/T/R/B; absent
     * on paths whose holder exposes geometry through methods.
     */
    private record Tree(Object root, List<Method> children, Field config, Method coordinates, Method size,
                        Method toScreen, Method namedConfig, Method windowBounds, Field layout, Field[] edges) {}

    private record Entry(Object node, int parent) {}
    private record Semantics(boolean clickable, List<String> labels) {}

    /** Actionable node found under a Compose host. */
    record Pick(View host, Rect bounds, String label, boolean clickable, Object layout,
                String fingerprint) {
        /**
         * The area is computed in long because a 50000×50000 rect would exceed Integer.MAX_VALUE.
         */
        long area() { return (long) bounds.width() * bounds.height(); }
    }
}
