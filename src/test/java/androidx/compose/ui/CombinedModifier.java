/*
 * Joins two chains so that folds see outer's elements before inner's going in and after them going
 * out. For element a as outer and b as inner, foldIn gives op(op(initial, a), b) and foldOut gives
 * op(a, op(b, initial)).
 */
package androidx.compose.ui;

import java.util.function.BiFunction;

/** Test double of Compose's pair of chains: outer comes before inner. */
public final class CombinedModifier implements Modifier {
    private final Modifier outer, inner;

    public CombinedModifier(Modifier outer, Modifier inner) {
        this.outer = outer;
        this.inner = inner;
    }

    @Override public <R> R foldIn(R initial, BiFunction<R, Element, R> operation) {
        return inner.foldIn(outer.foldIn(initial, operation), operation);
    }

    @Override public <R> R foldOut(R initial, BiFunction<Element, R, R> operation) {
        return outer.foldOut(inner.foldOut(initial, operation), operation);
    }
}
