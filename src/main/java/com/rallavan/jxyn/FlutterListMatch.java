package com.rallavan.jxyn;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches rows of a reused Flutter list by semantic labels plus repeated
 * class IDs and field offsets.
 */
public final record FlutterListMatch(
        String snapshotHash,
        long address,
        List<Integer> classes,
        List<Member> members
) {
    /**
     * Caps both the number of classes and every member index.
     */
    public static final int MAX_MEMBERS = 128;
    private static final int MAX_PATH = 8;

    public record Field(int ownerClass, int offset) {
        public Field {
            checkClass(ownerClass);
            // Offsets are multiples of 4 from 8 to 68, i.e. 8, 12, …, 68 (16 values).
            if (offset < 8 || offset > 68
                    || (offset & 3) != 0) {
                throw invalid();
            }
        }
    }

    public record Member(String label, int index, List<Field> path) {
        public Member {
            if (label == null || label.isBlank() || label.length() > 96
                    || index < 0 || index >= MAX_MEMBERS
                    || path.isEmpty() || path.size() > MAX_PATH) {
                throw invalid();
            }
            path = List.copyOf(path);
        }
    }

    public FlutterListMatch {
        // The hash is exactly 64 lowercase hex chars. The site address is positive, 4-aligned and
        // below 2^32. There are 2–128 classes, and members number min(3, classes): 2 classes give
        // 2 members, 5 classes give 3.
        if (snapshotHash == null || !snapshotHash.matches("[0-9a-f]{64}")
                || address <= 0 || (address & 3L) != 0
                || address >= (1L << 32)
                || classes.size() < 2 || classes.size() > MAX_MEMBERS
                || members.size() != Math.min(3, classes.size())) {
            throw invalid();
        }
        classes = List.copyOf(classes);
        members = List.copyOf(members);
        classes.forEach(FlutterListMatch::checkClass);
        // The first field of each path must belong to the class of the node
        // at the member's index.
        for (var member : members) {
            // The bounds check must come before get(). Unboxing against the int makes the
            // comparison numeric, not by reference.
            if (member.index() >= classes.size() || classes.get(member.index())
                    != member.path().get(0).ownerClass()) {
                throw invalid();
            }
        }
        // Labels and indexes must each be distinct across members.
        if (members.stream().map(Member::label).distinct().count() != members.size()
                || members.stream().map(Member::index).distinct().count() != members.size()) {
            throw invalid();
        }
    }

    public boolean matches(FlutterAnchor anchor) {
        return anchor != null && members.get(0).label().equals(anchor.label())
                && members.stream().skip(1).map(Member::label)
                        .allMatch(anchor.neighbors()::contains);
    }

    /**
     * Keys "hash" and "site" and the [ownerClass, offset] pairs are the format that from() reads
     * back.
     */
    JSONObject json() throws JSONException {
        var parts = new JSONArray();
        for (var member : members) {
            var path = new JSONArray();
            for (var field : member.path()) {
                path.put(new JSONArray().put(field.ownerClass()).put(field.offset()));
            }
            parts.put(new JSONObject()
                    .put("label", member.label())
                    .put("index", member.index())
                    .put("path", path));
        }
        return new JSONObject()
                .put("hash", snapshotHash)
                .put("site", address)
                .put("classes", new JSONArray(classes))
                .put("members", parts);
    }

    static Optional<FlutterListMatch> from(JSONObject value) {
        if (value == null) return Optional.empty();
        try {
            var classValues = value.getJSONArray("classes");
            var partValues = value.getJSONArray("members");
            // Length checks run before any lists are built; the constructor validates everything
            // again.
            if (classValues.length() > MAX_MEMBERS
                    || partValues.length()
                    != Math.min(3, classValues.length())) {
                return Optional.empty();
            }
            var classes = IntStream.range(0, classValues.length())
                    .map(index -> classValues.optInt(index, 0))
                    .boxed()
                    .toList();
            var members = new ArrayList<Member>(partValues.length());
            for (int index = 0; index < partValues.length(); index++) {
                var part = partValues.getJSONObject(index);
                var pathValues = part.getJSONArray("path");
                // Too-long paths are rejected here; empty ones are rejected by Member.
                if (pathValues.length() > MAX_PATH) return Optional.empty();
                var path = new ArrayList<Field>(pathValues.length());
                for (int step = 0; step < pathValues.length(); step++) {
                    var field = pathValues.getJSONArray(step);
                    if (field.length() != 2) return Optional.empty();
                    path.add(new Field(field.getInt(0), field.getInt(1)));
                }
                members.add(new Member(part.getString("label"), part.getInt("index"), path));
            }
            return Optional.of(new FlutterListMatch(
                    value.getString("hash"), value.getLong("site"), classes, members));
        } catch (JSONException | IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static void checkClass(int value) {
        // Class IDs must be in 1..65535.
        if (value <= 0 || value >= 65536) throw invalid();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Flutter 布局匹配数据无效");
    }
}
