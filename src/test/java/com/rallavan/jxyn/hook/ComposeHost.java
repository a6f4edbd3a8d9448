/*
 * Imitates a Compose host view for tests. Rows added with add() become layout nodes under a fixed
 * root. The semantics tree is built on each request and shows every row as a child of that root,
 * with its label, a click flag and its window bounds. A row's height is recomputed from its
 * modifier chain whenever setModifier runs, so code that replaces a row's modifier changes what
 * heights() and the bounds report. Rows stack top to bottom from the view's position in the
 * window, and each row starts below the summed heights of the rows before it.
 */
package com.rallavan.jxyn.hook;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.LayoutModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test double of a Compose host view: rows of layout nodes with modifier chains, read through their semantics. */
public final class ComposeHost extends FrameLayout {
    private final LayoutNode root = new LayoutNode("", Modifier.EMPTY);
    private final SemanticsOwner owner = new SemanticsOwner();
    /**
     * Rows in the order added; this order sets both the semantics children and the vertical
     * stacking of their bounds.
     */
    private final List<LayoutNode> nodes = new ArrayList<>();

    public ComposeHost(Context context) {
        super(context);
    }

    /** A clickable row with a label under the rows before it. */
    ComposeHost add(String label, Modifier modifier) {
        nodes.add(new LayoutNode(label, modifier));
        return this;
    }

    /** Each row's height as its chain measures it now. */
    List<Integer> heights() {
        return nodes.stream().map(node -> node.height).toList();
    }

    public LayoutNode getRoot() { return root; }

    public SemanticsOwner getSemanticsOwner() { return owner; }

    public View getView() { return this; }

    /** A row 80 px high, or what the first layout element of its chain measures. */
    public static final class LayoutNode {
        private final String label;
        private Modifier modifier;
        int height;

        LayoutNode(String label, Modifier modifier) {
            this.label = label;
            setModifier(modifier);
        }

        public Modifier getModifier() { return modifier; }

        /** As older Compose does when a modifier is set, the chain is folded from its end. */
        public void setModifier(Modifier value) {
            modifier = value;
            // foldOut walks the chain from its last element to its first, and each layout element
            // replaces the value carried in, so the first layout element in the chain wins and a
            // chain with none keeps 80. Measure gets no measurable, no scope and zero constraints,
            // so only elements that ignore them can be measured here.
            height = value.foldOut(80, (element, measured) -> element instanceof LayoutModifier layout
                    ? layout.measure(null, null, 0L).getHeight() : measured);
        }
    }

    public final class SemanticsOwner {
        private final LayoutNode rootNode = root;

        public SemanticsNode getUnmergedRootSemanticsNode() { return new SemanticsNode(rootNode); }
    }

    public final class SemanticsNode {
        private final LayoutNode node;

        SemanticsNode(LayoutNode node) { this.node = node; }

        public List<SemanticsNode> getChildren() {
            // Only the root has children: each row gets a fresh SemanticsNode, and rows have none,
            // so the tree is exactly one level deep.
            return node == root ? nodes.stream().map(SemanticsNode::new).toList() : List.of();
        }

        public Iterable<Map.Entry<Key, Object>> getConfig() {
            // Every row reports its label as a one-element text list and a click flag of true,
            // whatever its modifier.
            return Map.<Key, Object>of(new Key("Text"), List.of(node.label), new Key("OnClick"), true).entrySet();
        }

        public Bounds getBoundsInWindow() {
            int[] at = new int[2];
            getLocationInWindow(at);
            int top = at[1];
            // LayoutNode keeps Object's equals, so indexOf finds this row by identity. For
            // example, on the ComposeTest page in a popup at window top 400, the second row's top
            // is 400 + 80 = 480 and its bottom is 560.
            for (LayoutNode before : nodes.subList(0, nodes.indexOf(node))) top += before.height;
            return new Bounds(at[0], top, at[0] + getWidth(), top + node.height);
        }
    }

    public record Key(String name) {}

    /** Compose's rect, read through its getters. */
    public record Bounds(float getLeft, float getTop, float getRight, float getBottom) {}
}
