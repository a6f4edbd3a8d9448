package com.rallavan.jxyn;

import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A selected Flutter label with up to 12 ancestor and 8 neighbor labels, each non-blank and at
 * most 96 chars; both lists are stored as immutable copies.
 */
public final record FlutterAnchor(
        String label,
        List<String> ancestors,
        List<String> neighbors,
        FlutterListMatch listMatch
) {
    public FlutterAnchor(String label, List<String> ancestors, List<String> neighbors) {
        this(label, ancestors, neighbors, null);
    }

    public FlutterAnchor {
        requireLabel(label);
        var parents = checkedLabels(ancestors, 12);
        var nearby = checkedLabels(neighbors, 8);
        // Same rule as FlutterListMatch.matches: the first member is the label itself and every
        // other member must be a neighbor. members always has at least two entries.
        if (listMatch != null && (!listMatch.members().get(0).label().equals(label)
                || listMatch.members().stream().skip(1).map(FlutterListMatch.Member::label)
                        .anyMatch(value -> !nearby.contains(value)))) {
            throw new IllegalArgumentException("布局与所选控件不匹配");
        }
        ancestors = parents;
        neighbors = nearby;
    }

    public FlutterAnchor withListMatch(FlutterListMatch match) {
        if (match == null || !match.matches(this)) {
            throw new IllegalArgumentException("布局与所选控件不匹配");
        }
        return new FlutterAnchor(label, ancestors, neighbors, match);
    }

    private static void requireLabel(String value) {
        if (value == null || value.isBlank()
                || value.length() > 96) {
            throw new IllegalArgumentException("Flutter 标签无效");
        }
    }

    private static List<String> checkedLabels(List<String> values, int limit) {
        if (values.size() > limit) {
            throw new IllegalArgumentException("Flutter 匹配条件过多");
        }
        values.forEach(FlutterAnchor::requireLabel);
        return List.copyOf(values);
    }

    JSONObject json() throws JSONException {
        var value = new JSONObject()
                .put("label", label)
                .put("ancestors", new JSONArray(ancestors))
                .put("neighbors", new JSONArray(neighbors));
        if (listMatch != null) value.put("listMatch", listMatch.json());
        return value;
    }

    static FlutterAnchor from(JSONObject value) {
        // Null input, a missing or invalid field, or too many labels yields null rather than an
        // exception.
        if (value == null) return null;
        try {
            var anchor = new FlutterAnchor(value.getString("label"),
                    readLabels(value.getJSONArray("ancestors"),
                            12),
                    readLabels(value.getJSONArray("neighbors"),
                            8));
            // A listMatch that is stored but does not parse or no longer matches drops the whole
            // anchor, not just the match.
            if (!value.has("listMatch")) return anchor;
            var match = FlutterListMatch.from(value.optJSONObject("listMatch"));
            return match
                    .filter(item -> item.matches(anchor))
                    .map(anchor::withListMatch)
                    .orElse(null);
        } catch (IllegalArgumentException | JSONException ignored) {
            return null;
        }
    }

    private static List<String> readLabels(JSONArray values, int limit) {
        if (values.length() > limit) {
            throw new IllegalArgumentException("Flutter 匹配条件过多");
        }
        return IntStream.range(0, values.length())
                .mapToObj(values::opt)
                .map(value -> value instanceof String text ? text : "")
                .toList();
    }

    /**
     * listMatch is deliberately left out of this comparison.
     */
    public boolean sameSelection(FlutterAnchor value) {
        return value != null && label.equals(value.label)
                && ancestors.equals(value.ancestors)
                && neighbors.equals(value.neighbors);
    }
}
