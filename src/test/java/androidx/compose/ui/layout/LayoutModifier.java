/*
 * Declares only the measure call and its result shape for tests; being an Element, it folds as a
 * single link of a chain.
 */
package androidx.compose.ui.layout;

import androidx.compose.ui.Modifier;

import java.util.Map;

/** Test double of Compose's layout element: it measures the content it wraps. */
public interface LayoutModifier extends Modifier.Element {
    MeasureResult measure(Object scope, Object measurable, long constraints);

    interface MeasureResult {
        int getWidth();

        int getHeight();

        Map<Object, Integer> getAlignmentLines();
    }
}
