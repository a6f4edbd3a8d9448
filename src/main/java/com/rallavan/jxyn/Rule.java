/*
 * Describes one recorded target view in another app's UI as an immutable record, identified by
 * resource id, by class plus view path, by a Compose semantics fingerprint or by a Flutter anchor.
 * The draft factories build Compose and Flutter rules, and the predicates work out which kind a
 * rule is and whether it can still be matched. json and from map one rule to and from a JSONObject
 * with fixed keys. parse and encode do the same for a whole list, which is the form the list is
 * stored in.
 */
package com.rallavan.jxyn;

import cn.hutool.core.util.StrUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public record Rule(String id, String packageName, String activity, String resourceId, String viewClass,
                   String path, String text,
                   String screenshot, int imageWidth, int imageHeight, long createdAt, boolean enabled,
                   boolean matchByPath, String fingerprint, FlutterAnchor flutterAnchor) {
  private static final String FLUTTER_CLASS = "flutter:semantics";

  /**
   * Builds a rule with no Flutter anchor. Compose and classic view rules come through here.
   */
  public Rule(String id, String packageName, String activity, String resourceId, String viewClass,
              String path, String text,
              String screenshot, int imageWidth, int imageHeight, long createdAt, boolean enabled,
              boolean matchByPath, String fingerprint) {
    this(id, packageName, activity, resourceId, viewClass, path, text, screenshot, imageWidth,
      imageHeight, createdAt, enabled, matchByPath, fingerprint, null);
  }

  /**
   * The draft has an empty id, no screenshot and a zero timestamp, and it takes its text from the
   * anchor label. A null anchor fails on anchor.label().
   */
  public static Rule flutterDraft(String packageName, String activity, FlutterAnchor anchor) {
    return new Rule("", packageName, activity, "", FLUTTER_CLASS, "", anchor.label(), "", 0, 0, 0,
      true, false, "", anchor);
  }

  public static Rule composeDraft(String packageName, String activity, String text, String fingerprint) {
    return new Rule("", packageName, activity, "", "compose:semantics", "semantics", text, "", 0, 0,
      0, true, false, fingerprint);
  }

  public boolean isCompose() {
    return "compose:semantics".equals(viewClass);
  }

  public boolean isFlutter() {
    // A rule counts as Flutter if either marker is present, even if the class is wrong or the
    // anchor is missing. needsReselection then flags that mismatch.
    return FLUTTER_CLASS.equals(viewClass) || flutterAnchor != null;
  }

  /**
   * Gives a readable key for the rule. For example, a blank resourceId with viewClass
   * "android.widget.Button" and path "0/2" gives "android.widget.Button@0/2".
   */
  public String identity() {
    if (isCompose()) return "Compose · " + text;
    if (isFlutter()) return flutterAnchor == null ? "Flutter" : "Flutter · " + flutterAnchor.label();
    return StrUtil.isNotBlank(resourceId) ? resourceId : viewClass + "@" + path;
  }

  /**
   * A resource id is trusted only when matching by path is off, so a rule that matches by path
   * always falls back to the fingerprint check.
   */
  public boolean stableResourceId() {
    return !isFlutter() && !matchByPath && StrUtil.isNotBlank(resourceId);
  }

  public boolean isCanvasCard() {
    return fingerprint != null && fingerprint.startsWith("canvas:");
  }

  /**
   * Reports true when the stored data cannot locate the view, and that is why a restored backup
   * comes back disabled.
   */
  public boolean needsReselection() {
    if (isCompose()) return fingerprint == null || !fingerprint.matches("compose:[a-f0-9]{64}");
    if (isFlutter()) return !FLUTTER_CLASS.equals(viewClass) || flutterAnchor == null || flutterAnchor.listMatch() == null;
    // A classic view rule is usable if it has a stable resource id, or a "v1:" or "canvas:"
    // fingerprint followed by exactly 64 lowercase hex characters.
    return !stableResourceId() && (fingerprint == null || !fingerprint.matches("(?:v1|canvas):[a-f0-9]{64}"));
  }

  public Rule withEnabled(boolean enabled) {
    return new Rule(id, packageName, activity, resourceId, viewClass, path, text, screenshot,
      imageWidth, imageHeight, createdAt, enabled, matchByPath, fingerprint, flutterAnchor);
  }

  /**
   * A JSONException is rethrown unchecked, so callers need no try block.
   */
  public JSONObject json() {
    try {
      var object = new JSONObject().put("id", id).put("package", packageName)
        .put("activity", activity).put("resourceId", resourceId).put("viewClass", viewClass)
        .put("path", path).put("text", text).put("screenshot", screenshot)
        .put("imageWidth", imageWidth).put("imageHeight", imageHeight)
        .put("createdAt", createdAt).put("enabled", enabled).put("matchByPath", matchByPath)
        .put("fingerprint", fingerprint);
      if (flutterAnchor != null) object.put("flutterAnchor", flutterAnchor.json());
      return object;
    } catch (JSONException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Missing keys read as empty strings and zeros. enabled and matchByPath both default to true,
   * while the drafts above set matchByPath to false.
   */
  public static Rule from(JSONObject object) {
    return new Rule(object.optString("id"), object.optString("package"),
      object.optString("activity"), object.optString("resourceId"),
      object.optString("viewClass"), object.optString("path"), object.optString("text"),
      object.optString("screenshot"), object.optInt("imageWidth"), object.optInt("imageHeight"),
      object.optLong("createdAt"), object.optBoolean("enabled", true),
      object.optBoolean("matchByPath", true), object.optString("fingerprint"),
      FlutterAnchor.from(object.optJSONObject("flutterAnchor")));
  }

  public static List<Rule> parse(String json) {
    try {
      var array = new JSONArray(json);
      // Array slots that are not objects are skipped, and malformed JSON as a whole yields an
      // empty list rather than an error.
      return IntStream.range(0, array.length()).mapToObj(array::optJSONObject)
        .filter(Objects::nonNull).map(Rule::from).collect(Collectors.toList());
    } catch (JSONException exception) {
      return Collections.emptyList();
    }
  }

  public static String encode(List<Rule> rules) {
    var array = new JSONArray();
    rules.forEach(rule -> array.put(rule.json()));
    return array.toString();
  }
}
