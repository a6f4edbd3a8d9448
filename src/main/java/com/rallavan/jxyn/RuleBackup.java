/*
 * Exports rules with their screenshots into one UTF-8 JSON document, tagged with a format name and
 * version 1, and imports that document again. encode embeds each existing screenshot as Base64 PNG
 * and caps rule count, image size and total size. read checks the same limits plus the tag,
 * version and required fields before any file is written. restore is then called once per returned
 * entry: it gives the rule a new id, checks the PNG header and writes the image into the store.
 */
package com.rallavan.jxyn;

import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RuleBackup {
  private static final String FORMAT = "jxyn-rules";
  private static final int MAX_RULES = 2_000;
  private static final int MAX_BYTES = 24 * 1024 * 1024;
  private static final int MAX_IMAGE_BYTES = 600_000;

  /**
   * An image of length zero means the entry had no screenshot.
   */
  record Entry(Rule rule, byte[] image) {
  }

  /**
   * Throws before producing output if there are 0 or more than 2000 rules, if any screenshot file
   * exceeds 600,000 bytes, or if the running size gets too large.
   */
  static byte[] encode(RuleStore store, List<Rule> rules) throws Exception {
    checkCount(rules.size());
    var entries = new JSONArray();
    var size = 0L;
    for (var rule : rules) {
      var entry = new JSONObject().put("rule", rule.json());
      if (!rule.screenshot().isEmpty()) {
        var file = store.screenshotFile(rule.screenshot());
        if (file.isFile()) {
          if (file.length() > MAX_IMAGE_BYTES) throw new IllegalArgumentException("组件截图过大");
          entry.put("png", Base64.encodeToString(FileUtil.readBytes(file), Base64.NO_WRAP));
        }
      }
      // Adds one byte per entry for the comma separator. The 100 bytes held back below leave room
      // for the wrapping format, version and brackets, so the result stays within the
      // 25,165,824-byte limit that read enforces.
      size += entry.toString().getBytes(StandardCharsets.UTF_8).length + 1L;
      if (size > MAX_BYTES - 100) throw new IllegalArgumentException("文件过大，请分批导出");
      entries.put(entry);
    }
    return new JSONObject().put("format", FORMAT).put("version", 1)
      .put("entries", entries).toString().getBytes(StandardCharsets.UTF_8);
  }

  static void write(OutputStream output, byte[] bytes) throws Exception {
    if (output == null) throw new IllegalArgumentException("无法打开保存位置");
    output.write(bytes);
  }

  static List<Entry> read(InputStream input) throws Exception {
    if (input == null) throw new IllegalArgumentException("无法打开文件");
    // Reads one byte past the limit, so an oversized file is detected without loading all of it.
    var bytes = input.readNBytes(MAX_BYTES + 1);
    if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("规则文件过大");
    var root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    if (!FORMAT.equals(root.optString("format")) || root.optInt("version") != 1) {
      throw new IllegalArgumentException("规则文件格式或版本不受支持");
    }
    var entries = root.getJSONArray("entries");
    checkCount(entries.length());
    var result = new ArrayList<Entry>(entries.length());
    for (int index = 0; index < entries.length(); index++) {
      var item = entries.getJSONObject(index);
      var ruleJson = item.getJSONObject("rule");
      if (ruleJson.toString().length() > 12_000) throw new IllegalArgumentException("规则信息过长");
      var rule = Rule.from(ruleJson);
      // The package name must have at least two dot-separated segments that start with letters.
      // For example, "com.example" passes but "example" does not.
      if (!rule.packageName().matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
        || rule.activity().isBlank() || rule.viewClass().isBlank()) {
        throw new IllegalArgumentException("规则信息不完整");
      }
      var encodedImage = item.optString("png");
      // 800,000 Base64 characters decode to at most 600,000 bytes, which matches the export limit.
      if (encodedImage.length() > 800_000) {
        throw new IllegalArgumentException("组件截图过大");
      }
      var image = encodedImage.isEmpty() ? new byte[0]
        : Base64.decode(encodedImage, Base64.NO_WRAP);
      result.add(new Entry(rule, image));
    }
    return result;
  }

  /**
   * Writes the screenshot file before returning, so a rule that is later rejected can leave an
   * orphan PNG in the store. A fresh id is used so imported rules never overwrite existing ones.
   */
  static Rule restore(RuleStore store, Entry entry) {
    var source = entry.rule();
    var id = IdUtil.simpleUUID();
    var image = entry.image();
    int width = 0, height = 0;
    var filename = "";
    var metadata = new BitmapFactory.Options();
    if (image.length > 0) {
      // Only the header is parsed, giving the type and size without allocating pixels. Images must
      // be PNG with each side from 1 to 2048.
      metadata.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(image, 0, image.length, metadata);
      if (!"image/png".equals(metadata.outMimeType) || metadata.outWidth <= 0
        || metadata.outHeight <= 0 || metadata.outWidth > 2_048 || metadata.outHeight > 2_048) {
        throw new IllegalArgumentException("组件截图格式不合法");
      }
      filename = id + ".png";
      FileUtil.writeBytes(image, store.screenshotFile(filename));
      width = metadata.outWidth;
      height = metadata.outHeight;
    }
    return new Rule(id, source.packageName(), source.activity(), source.resourceId(),
      source.viewClass(), source.path(), source.text(), filename, width, height,
      source.createdAt(), source.enabled() && !source.needsReselection(),
      source.matchByPath(), source.fingerprint(), source.flutterAnchor());
  }

  private static void checkCount(int count) {
    if (count < 1 || count > MAX_RULES) {
      throw new IllegalArgumentException("规则文件应包含 1 至 2000 条规则");
    }
  }
}
