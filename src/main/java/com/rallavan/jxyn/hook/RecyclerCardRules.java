/*
 * Identifies and collapses rows of a RecyclerView-style list whose content is drawn onto a canvas
 * rather than held in separate text views. anchor finds the row that contains a view, renders the
 * view through HeadingCanvas to recover the heading text drawn near its top-left corner, and
 * hashes the list's resource id together with that heading into a fingerprint that matches
 * compares against the views in a snapshot. hide shrinks the row to zero height, marks it gone and
 * saves its previous values; watchBinding hooks the adapter's bindViewHolder through the module so
 * that a reused holder is restored before new data binds. retain restores rows whose rule is no
 * longer active for a given owner.
 */
package com.rallavan.jxyn.hook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.StrUtil;

import com.rallavan.jxyn.Rule;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

final class RecyclerCardRules {
    private final JieYinModule module;
    private final Set<Method> bindings = new HashSet<>();
    private final WeakHashMap<View, Hidden> hidden = new WeakHashMap<>();

    RecyclerCardRules(JieYinModule module) {
        this.module = module;
    }

    /**
     * Returns null when the view is not inside a list row, the list has no resource id, or no
     * heading can be read; the newline keeps the id and the heading apart in the hashed text.
     */
    Anchor anchor(View item) {
        var location = item(item);
        if (location == null) return null;
        var source = ViewIdentity.resourceId(location.list());
        if (source.isEmpty()) return null;
        var heading = HeadingCanvas.read(item);
        if (heading.isEmpty()) return null;
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(StrUtil.utf8Bytes(source + "\n" + heading));
            return new Anchor("canvas:" + HexUtil.encodeHexStr(digest), heading);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this wraps a checked exception
            // that should not occur.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only shown views whose class name matches exactly are considered, and the stream stops after
     * two matches, so at most two views are returned.
     */
    List<View> matches(List<View> snapshot, String className, String fingerprint) {
        return snapshot.stream().filter(View::isShown)
                .filter(item -> item.getClass().getName().equals(className))
                .filter(item -> {
                    var current = anchor(item);
                    return current != null && fingerprint.equals(current.fingerprint());
                }).limit(2).toList();
    }

    /**
     * Also installs the rebind hook as a side effect when the row can be tracked.
     */
    boolean canHide(View target) {
        var location = item(target);
        return location != null && watchBinding(location);
    }

    boolean hide(Object owner, Rule rule, View target) {
        var location = item(target);
        // A row that is already hidden is refused, so its saved values are never overwritten with
        // the collapsed ones.
        if (location == null || hidden.containsKey(location.row())
                || !watchBinding(location)) return false;
        var row = location.row();
        // The cast holds because item only returns rows that have MarginLayoutParams.
        var params = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
        // The params object itself is stored so that restore can tell whether the app has replaced
        // it since.
        hidden.put(row, new Hidden(owner, rule.id(), params, params.height, params.topMargin,
                params.bottomMargin, row.getVisibility(), row.getAlpha()));
        params.height = 0;
        params.topMargin = 0;
        params.bottomMargin = 0;
        row.setVisibility(View.GONE);
        row.setAlpha(0F);
        row.requestLayout();
        Log.i("JieYin", "collapsed custom-drawn list item");
        return true;
    }

    void retain(Object owner, Set<String> activeRules) {
        var iterator = hidden.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var state = entry.getValue();
            // Only entries created by this same owner object and whose rule is no longer active
            // are restored and removed.
            if (state.owner() != owner || activeRules.contains(state.ruleId())) continue;
            var item = entry.getKey();
            if (item != null) state.restore(item);
            iterator.remove();
        }
    }

    /**
     * getAdapter and getChildViewHolder are called reflectively, and the public two-argument
     * bindViewHolder whose first parameter accepts this holder is chosen; if none exists,
     * orElseThrow throws a RuntimeException, which is caught below and yields false. Each binding
     * method is hooked only once, tracked in bindings.
     */
    private boolean watchBinding(Item location) {
        try {
            var list = location.list();
            var adapter = list.getClass().getMethod("getAdapter").invoke(list);
            var holder = list.getClass().getMethod("getChildViewHolder", View.class)
                    .invoke(list, location.row());
            if (adapter == null || holder == null) return false;
            var binding = List.of(adapter.getClass().getMethods()).stream()
                    .filter(method -> method.getName().equals("bindViewHolder")
                            && method.getParameterCount() == 2 && !method.isBridge())
                    .filter(method -> method.getParameterTypes()[1] == int.class
                            && method.getParameterTypes()[0].isInstance(holder))
                    .findFirst().orElseThrow();
            if (bindings.contains(binding)) return true;
            // itemView is read from the holder type declared by the bind method, so the hook can
            // reach the row view of any holder passed to it.
            var itemView = binding.getParameterTypes()[0].getField("itemView");
            // Restore a collapsed row as soon as its view holder is rebound to other data.
            module.beforeBind(binding, boundHolder -> {
                try {
                    var view = (View) itemView.get(boundHolder);
                    // Removing the entry before restoring means a row rebound to new content
                    // returns to its saved size and is no longer counted as hidden.
                    var state = hidden.remove(view);
                    if (state != null) state.restore(view);
                } catch (IllegalAccessException e) {
                    Log.w("JieYin", "恢复列表项失败", e);
                }
            });
            bindings.add(binding);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("JieYin", "列表复用回调不可用", e);
            return false;
        }
    }

    /**
     * Walks up from the view through ancestors that wrap it exactly, each having one child at
     * offset 0 with the same size; the first ancestor that is a recycler list makes the current
     * view the row. A zero-sized view, a wrapper with two children or a row without
     * MarginLayoutParams gives null.
     */
    private static Item item(View item) {
        if (item.getWidth() < 1 || item.getHeight() < 1) return null;
        var current = item;
        while (true) {
            var parent = current.getParent();
            if (!(parent instanceof ViewGroup list)) return null;
            if (ViewIdentity.recyclerView(list)) {
                if (current instanceof ViewGroup row
                        && row.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    return new Item(row, list);
                }
                return null;
            }
            if (list.getChildCount() != 1
                    || current.getLeft() != 0 || current.getTop() != 0
                    || current.getWidth() != list.getWidth()
                    || current.getHeight() != list.getHeight()) return null;
            current = list;
        }
    }

    private record Hidden(Object owner, String ruleId, ViewGroup.MarginLayoutParams params,
                          int height, int top, int bottom, int visibility, float alpha) {
        /**
         * Height and margins are written back only if the row still holds the saved params object;
         * visibility and alpha are always restored.
         */
        void restore(View item) {
            if (item.getLayoutParams() == params) {
                params.height = height;
                params.topMargin = top;
                params.bottomMargin = bottom;
                item.requestLayout();
            }
            item.setVisibility(visibility);
            item.setAlpha(alpha);
        }
    }

    private record Item(ViewGroup row, ViewGroup list) {
    }

    /**
     * Text draw calls are captured and not drawn to the bitmap, while other drawing still reaches
     * it.
     */
    static final class HeadingCanvas extends Canvas {
        private final List<Run> runs = new ArrayList<>();
        private final Matrix matrix = new Matrix();
        private final float[] point = new float[2];

        private HeadingCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        // Draws the view offscreen and collects the text drawn near its top-left corner.
        static String read(View item) {
            // The longer side is scaled down to at most 384 px and never scaled up. Example: a
            // 1080x300 item gets scale 384/1080 ≈ 0.356 and a 384x107 bitmap.
            var scale = Math.min(1F, 384F / Math.max(item.getWidth(), item.getHeight()));
            var bitmap = Bitmap.createBitmap(Math.max(1, Math.round(item.getWidth() * scale)),
                    Math.max(1, Math.round(item.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            try {
                var canvas = new HeadingCanvas(bitmap);
                canvas.scale(scale, scale);
                item.draw(canvas);
                return canvas.heading();
            } catch (RuntimeException ignored) {
                return "";
            } finally {
                bitmap.recycle();
            }
        }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            add(text, x, y, paint);
        }

        @Override public void drawText(String text, int start, int end, float x, float y,
                                       Paint paint) {
            add(text.substring(start, end), x, y, paint);
        }

        @Override public void drawText(CharSequence text, int start, int end, float x, float y,
                                       Paint paint) {
            add(text.subSequence(start, end).toString(), x, y, paint);
        }

        @Override public void drawText(char[] text, int start, int count, float x, float y,
                                       Paint paint) {
            add(new String(text, start, count), x, y, paint);
        }

        /**
         * Text runs go through drawText so they are collected the same way as plain text.
         */
        @Override public void drawTextRun(CharSequence text, int start, int end, int contextStart,
                                          int contextEnd, float x, float y, boolean rtl,
                                          Paint paint) {
            drawText(text, start, end, x, y, paint);
        }

        @Override public void drawTextRun(char[] text, int index, int count, int contextIndex,
                                          int contextCount, float x, float y, boolean rtl,
                                          Paint paint) {
            drawText(text, index, count, x, y, paint);
        }

        /**
         * Blank or fully transparent text is ignored and at most 80 runs are kept; the position is
         * mapped through the current matrix, including the downscale, into bitmap pixels and kept
         * only within the left 78% and top 40%. Example: on a 384x107 bitmap, x must be below
         * 299.52 and y below 42.8.
         */
        private void add(String text, float x, float y, Paint paint) {
            if (text.isBlank() || paint.getAlpha() == 0 || runs.size() >= 80) return;
            getMatrix(matrix);
            point[0] = x;
            point[1] = y;
            matrix.mapPoints(point);
            if (point[0] < 0F || point[0] >= getWidth() * 0.78F
                    || point[1] < 0F || point[1] >= getHeight() * 0.4F) return;
            runs.add(new Run(point[0], point[1], matrix.mapRadius(paint.getTextSize()), text));
        }

        /**
         * The topmost run containing a letter sets the line; runs whose baseline lies within a
         * quarter of its text size are joined left to right, exact duplicates are dropped, and
         * anything that is not a letter or digit is removed. Example: y 30 and size 16 accept y
         * from 26 to 34. The result needs at least 3 code points and at most 80 chars.
         */
        private String heading() {
            var first = runs.stream().filter(run -> run.text().codePoints()
                            .anyMatch(Character::isLetter))
                    .min(Comparator.comparingDouble(Run::y)).orElse(null);
            if (first == null) return "";
            var text = new StringBuilder();
            runs.stream().filter(run -> Math.abs(run.y() - first.y()) <= first.size() * 0.25F)
                    .sorted(Comparator.comparingDouble(Run::x)).distinct()
                    .forEach(run -> text.append(run.text()));
            var result = text.toString().replaceAll("[^\\p{L}\\p{N}]", "");
            var count = result.codePointCount(0, result.length());
            return count >= 3 && result.length() <= 80 ? result : "";
        }

        /**
         * Position and text size are in bitmap pixels after the canvas matrix is applied.
         */
        record Run(float x, float y, float size, String text) {
        }
    }

    record Anchor(String fingerprint, String heading) {
    }
}
