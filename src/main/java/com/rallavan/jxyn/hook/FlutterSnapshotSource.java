/*
 * Loads the complete bytes of an app's libapp.so into memory. It prefers the file the installer
 * extracted and otherwise reads the library straight out of the installed APKs. The search runs by
 * ABI first and APK second, so the device's most preferred ABI wins even when only a split APK
 * carries it.
 */
package com.rallavan.jxyn.hook;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads an app's Flutter AOT library, libapp.so. */
final class FlutterSnapshotSource {
    private static final String LIBRARY = "libapp.so";

    private FlutterSnapshotSource() {}

    /**
     * The extracted library in nativeLibraryDir, or else the lib/ABI/libapp.so entry of the base or
     * split APKs for the device's first supported ABI that has one. Null when the app has none.
     */
    static ByteBuffer read(ApplicationInfo info) throws IOException {
        if (info.nativeLibraryDir != null) {
            File extracted = new File(info.nativeLibraryDir, LIBRARY);
            // The whole file is read into one heap array.
            if (extracted.isFile()) return ByteBuffer.wrap(Files.readAllBytes(extracted.toPath()));
        }
        List<String> apks = new ArrayList<>();
        // For each ABI, the base APK is searched before the splits.
        if (info.sourceDir != null) apks.add(info.sourceDir);
        if (info.splitSourceDirs != null) apks.addAll(List.of(info.splitSourceDirs));
        // Build.SUPPORTED_ABIS lists the device's ABIs in order of preference.
        for (String abi : Build.SUPPORTED_ABIS) {
            for (String apk : apks) {
                if (!new File(apk).isFile()) continue;
                // A path that exists but cannot be opened as a zip throws IOException out of read,
                // which ends the search.
                try (ZipFile zip = new ZipFile(apk)) {
                    ZipEntry entry = zip.getEntry("lib/" + abi + "/" + LIBRARY);
                    // Leaving the block through continue or return still closes the zip.
                    if (entry == null) continue;
                    try (InputStream input = zip.getInputStream(entry)) {
                        return ByteBuffer.wrap(input.readAllBytes());
                    }
                }
            }
        }
        // Reached only when neither the extracted file nor any APK entry exists for any supported
        // ABI.
        return null;
    }
}
