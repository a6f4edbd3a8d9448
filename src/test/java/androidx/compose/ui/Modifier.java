/*
 * Mirrors the fold-and-then shape of a modifier chain for tests. A single Element folds to one
 * call of the operation, CombinedModifier nests pairs, and EMPTY folds to the initial value
 * untouched.
 */
package androidx.compose.ui;

import java.util.function.BiFunction;

/** Test double of Compose's modifier chain, in the shape that the hook side reads. */
public interface Modifier {
    /** The empty chain: combined with another, it gives the other. */
    Modifier EMPTY = new Modifier() {
        @Override public <R> R foldIn(R initial, BiFunction<R, Element, R> operation) { return initial; }
        @Override public <R> R foldOut(R initial, BiFunction<Element, R, R> operation) { return initial; }
        @Override public Modifier then(Modifier other) { return other; }
    };

    <R> R foldIn(R initial, BiFunction<R, Element, R> operation);

    <R> R foldOut(R initial, BiFunction<Element, R, R> operation);

    default Modifier then(Modifier other) {
        // An EMPTY on the right is dropped; a.then(b).then(c) nests as ((a, b), c) and still folds
        // in as a, b, c.
        return other == EMPTY ? this : new CombinedModifier(this, other);
    }

    interface Element extends Modifier {
        @Override default <R> R foldIn(R initial, BiFunction<R, Element, R> operation) {
            return operation.apply(initial, this);
        }

        @Override default <R> R foldOut(R initial, BiFunction<Element, R, R> operation) {
            return operation.apply(this, initial);
        }
    }
}
