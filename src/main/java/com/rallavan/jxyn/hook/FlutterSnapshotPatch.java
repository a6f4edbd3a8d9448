/*
 * The rewrite of the Dart AOT code at a rule's address is a plain stand-in: it needs the Dart VM's
 * snapshot and instruction formats, which no served package reads and which would outgrow all
 * callers. rewrite() returns null, so the engine keeps its own library. Hashing and the choice of
 * the rules that fit this snapshot are real.
 */
package com.rallavan.jxyn.hook;

import cn.hutool.core.util.HexUtil;

import com.rallavan.jxyn.FlutterListMatch;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

final class FlutterSnapshotPatch {
    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private FlutterSnapshotPatch() {}

    /** Lowercase hex SHA-256 of the remaining bytes; the buffer's position is left alone. */
    static String sha256(ByteBuffer bytes) {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The duplicate shares the bytes but has its own position, so digesting consumes only
            // the copy's remaining bytes.
            digest.update(bytes.duplicate());
            return HexUtil.encodeHexStr(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Keeps the rules made for this very snapshot (after an app update they no longer fit); null
     * when none is left.
     */
    static ByteBuffer build(ByteBuffer source, List<FlutterListMatch> rules) {
        // Hashed once for all rules, over the bytes from the source's position to its limit.
        String hash = sha256(source);
        // A rule whose snapshotHash is null or came from another libapp.so never equals hash; the
        // fitting rules keep their original order.
        List<FlutterListMatch> fitting = rules.stream().filter(rule -> hash.equals(rule.snapshotHash())).toList();
        return fitting.isEmpty() ? null : rewrite(source, fitting);
    }

    /** Stand-in, see the top of this file. */
    private static ByteBuffer rewrite(ByteBuffer source, List<FlutterListMatch> rules) {
        return null;
    }
}
