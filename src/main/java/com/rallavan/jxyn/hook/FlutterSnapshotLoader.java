package com.rallavan.jxyn.hook;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import com.rallavan.jxyn.FlutterListMatch;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Points the engine's AOT library flag at a patched, cached copy of the Flutter snapshot. */
final class FlutterSnapshotLoader {
    private static final String FLAG = "--aot-shared-library-name=";
    static final String JNI = "io.flutter.embedding.engine.FlutterJNI";

    private FlutterSnapshotLoader() {}

    static String[] flags(Context context, String[] original, List<FlutterListMatch> rules) {
        // No rules, or any failure, leaves the original flags untouched.
        if (rules.isEmpty()) return original;
        try {
            var source = FlutterSnapshotSource.read(context.getApplicationInfo());
            if (source == null) return original;
            var patched = FlutterSnapshotPatch.build(source, rules);
            if (patched == null) return original;
            return replaceFlags(original, cache(context.getCodeCacheDir(), patched));
        } catch (IOException | RuntimeException e) {
            Log.w("JieYin", "Flutter 布局规则未应用", e);
            return original;
        }
    }

    static String[] replaceFlags(String[] original, File target) {
        var result = new ArrayList<String>(original.length + 1);
        // The new library flag goes first and any earlier one is dropped. Null entries are kept.
        result.add(FLAG + target.getAbsolutePath());
        for (var value : original)
            if (value == null || !value.startsWith(FLAG)) result.add(value);
        return result.toArray(String[]::new);
    }

    /**
     * Synchronized so concurrent callers never write the same cache file together.
     */
    static synchronized File cache(File directory, ByteBuffer bytes) throws IOException {
        var digest = FlutterSnapshotPatch.sha256(bytes);
        // The digest in the name keeps different patches apart. A cached copy is reused only if
        // its length and content hash match.
        var cached = new File(directory, "viewtrim-layout-" + digest + ".so");
        if (cached.isFile() && cached.length() == bytes.remaining()
                && digest.equals(FlutterSnapshotPatch.sha256(
                    ByteBuffer.wrap(Files.readAllBytes(cached.toPath())))))
            if (cached.setReadOnly())
                return cached;
            else
                throw new IOException("无法将 Flutter 副本设为只读");
        var file = new AtomicFile(cached);
        var output = file.startWrite();
        try {
            // Only heap buffers can be written. On failure the temporary file is discarded and the
            // error rethrown.
            if (!bytes.hasArray()) throw new IOException("Flutter 副本不可写入");
            output.write(bytes.array(), bytes.arrayOffset() + bytes.position(),
                    bytes.remaining());
            // Sync before finishWrite so the renamed file is durable.
            output.getFD().sync(); file.finishWrite(output);
        } catch (IOException | RuntimeException e) {
            file.failWrite(output); throw e;
        }
        if (!cached.setReadOnly()) throw new IOException("无法将 Flutter 副本设为只读");
        return cached;
    }
}
