/*
 * Plain stand-in for the editor's Flutter support. Finding the list match of a Flutter selection
 * reads the running Dart program (its heap objects and their class ids and field offsets), which no
 * served package can do and which would outgrow all its callers. So this support is never loaded:
 * the editor then tells the user that the process has no Flutter editing support.
 */
package com.rallavan.jxyn.hook;

import com.rallavan.jxyn.FlutterAnchor;
import com.rallavan.jxyn.FlutterListMatch;

import java.util.Optional;

/**
 * Every query answers as if no Flutter support exists, whatever the process or the anchor.
 */
final class FlutterEditor {
    boolean available() {
        return false;
    }

    boolean canRestartForEdit() {
        return false;
    }

    /**
     * The anchor is never read, so any value, null included, gives an empty result.
     */
    Optional<FlutterListMatch> resolve(FlutterAnchor anchor) {
        return Optional.empty();
    }
}
