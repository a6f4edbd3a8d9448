/*
 * Tests how the Flutter snapshot library is found and cached. The first test builds an APK holding
 * libapp.so under an unknown ABI and under the device's first supported ABI, next to an empty
 * native library folder. It expects read() to return the second entry's bytes, and null for an APK
 * without the library. The second test writes a patched snapshot into a cache folder. It expects a
 * read-only file named by the snapshot's SHA-256, the buffer's position left at 0, and a second
 * call that returns the same file without rewriting it.
 */
package com.rallavan.jxyn.hook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterSnapshotTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsLibappOfTheFirstSupportedAbiFromTheApk() throws Exception {
        File apk = folder.newFile("base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The unknown ABI is written first, so the expected bytes show that read() chooses by
            // the device's ABI list, not by entry order.
            for (String abi : new String[]{"unknown-abi", Build.SUPPORTED_ABIS[0]}) {
                zip.putNextEntry(new ZipEntry("lib/" + abi + "/libapp.so"));
                zip.write(("dart " + abi).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        ApplicationInfo info = new ApplicationInfo();
        // The extracted library folder stays empty, so the APK is the only place the library can
        // come from.
        info.nativeLibraryDir = folder.newFolder("lib").getPath();
        info.sourceDir = apk.getPath();
        ByteBuffer library = FlutterSnapshotSource.read(info);
        assertArrayEquals(("dart " + Build.SUPPORTED_ABIS[0]).getBytes(StandardCharsets.UTF_8), library.array());
        info.sourceDir = folder.newFile("plain.apk").getPath();
        // An archive with no entries at all stands for an APK without libapp.so.
        new ZipOutputStream(new FileOutputStream(info.sourceDir)).close();
        assertNull(FlutterSnapshotSource.read(info));
    }

    @Test
    public void cacheWritesAReadOnlyCopyNamedByItsHashAndReusesIt() throws Exception {
        File directory = folder.newFolder("code_cache");
        ByteBuffer patched = ByteBuffer.wrap("patched snapshot".getBytes(StandardCharsets.UTF_8));
        File first = FlutterSnapshotLoader.cache(directory, patched);
        assertEquals("viewtrim-layout-" + FlutterSnapshotPatch.sha256(patched) + ".so", first.getName());
        assertEquals(0, patched.position());
        assertFalse(Files.getPosixFilePermissions(first.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        long written = first.lastModified();
        File second = FlutterSnapshotLoader.cache(directory, patched);
        assertEquals(first, second);
        // An unchanged modification time shows that the second call reused the file instead of
        // writing it again.
        assertEquals(written, second.lastModified());
        assertArrayEquals(patched.array(), Files.readAllBytes(second.toPath()));
    }
}
