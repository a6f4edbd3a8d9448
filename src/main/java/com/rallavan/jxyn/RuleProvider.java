/*
 * Serves a single Binder `call` entry through which another app, named by package, reports its
 * current activity, uses editor session tokens, asks for a restart PendingIntent and submits
 * screenshot-backed rules to the shared RuleStore. Every call first checks that the calling uid
 * owns the named package and that the store allows that package. "report" and "consume" need no
 * live session; every other method needs `store.validSession` to accept the token. Outcomes and
 * errors go back in the Bundle under "ok" and "error" instead of being thrown, and the
 * content-table operations are not served.
 */
package com.rallavan.jxyn;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import cn.hutool.core.util.IdUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

public final class RuleProvider extends ContentProvider {
    public static final Uri URI = Uri.parse("content://io.github.sampleauthor.viewtrim.rules");
    static final Uri EDITOR_URI = URI.buildUpon().appendPath("editor").build();
    private RuleStore store;

    /**
     * The cast assumes the application object is a JieYinApp; any other application class makes
     * this throw ClassCastException.
     */
    @Override public boolean onCreate() { store = ((JieYinApp)getContext().getApplicationContext()).store(); return true; }
    @Override public Bundle call(String method, String targetPackage, Bundle extras) {
        // Holding the provider's monitor makes session checks, token consumption and rule writes
        // from concurrent Binder threads run one at a time.
        synchronized (this) {
            Bundle result = new Bundle();
            try {
                // This runs before any dispatch, so a rejected caller changes no state and only
                // gets ok=false with the security message.
                verifyCaller(targetPackage);
                String token = extras == null ? "" : extras.getString("token", "");
                if ("report".equals(method)) {
                    // The time and activity are stored under per-package keys; `apply` writes them
                    // asynchronously.
                    store.preferences().edit().putLong("seen:" + targetPackage, System.currentTimeMillis()).putString("activity:" + targetPackage, extras.getString("activity", "")).apply();
                } else if ("consume".equals(method)) {
                    if (!store.consumeSession(targetPackage, token)) throw new SecurityException("编辑请求已使用或已过期");
                } else if (store.validSession(targetPackage, token)) {
                    switch (method) {
                        case "finish" -> store.finishSession(targetPackage, token);
                        case "restart" -> {
                            // Restart needs a binder supplied by the caller and a launch intent
                            // for the target, otherwise it fails before any PendingIntent is
                            // built.
                            IBinder binder = extras.getBinder(EditorRestartActivity.PROCESS);
                            if (binder == null || getContext().getPackageManager().getLaunchIntentForPackage(targetPackage) == null) throw new IllegalArgumentException("目标应用无法重开");
                            Bundle args = new Bundle();
                            args.putString("package", targetPackage);
                            args.putString("token", token);
                            args.putBoolean("edit", extras.getBoolean("edit"));
                            args.putBinder(EditorRestartActivity.PROCESS, binder);
                            // A fresh UUID identifier makes each intent distinct, so `getActivity`
                            // with request code 0 creates a new PendingIntent rather than matching
                            // an earlier one.
                            Intent intent = new Intent(getContext(), EditorRestartActivity.class).setIdentifier(IdUtil.simpleUUID()).putExtras(args).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The PendingIntent is created under this app's identity rather than
                            // the caller's, and identity is restored in finally even if creation
                            // throws.
                            long identity = Binder.clearCallingIdentity();
                            try { result.putParcelable("restart", PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)); }
                            finally { Binder.restoreCallingIdentity(identity); }
                        }
                        case "undo" -> store.undoEditorRule(targetPackage, extras.getString("id", ""));
                        case "save" -> {
                            byte[] png = extras.getByteArray("png");
                            // Accepted sizes run from 1 to 600000 bytes inclusive.
                            if (png == null || png.length == 0 || png.length > 600000) throw new IllegalArgumentException("截图大小不合法");
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            // Bounds-only decoding reads the header into outWidth, outHeight and
                            // outMimeType without allocating pixels; a 1080x2400 capture fails the
                            // check below because 2400 > 2048.
                            BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
                            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 2048 || bounds.outHeight > 2048 || !"image/png".equals(bounds.outMimeType)) throw new IllegalArgumentException("截图格式不合法");
                            String ruleJson = extras.getString("rule", "");
                            if (ruleJson.length() > 12000) throw new IllegalArgumentException("组件信息过大");
                            Rule candidate = Rule.from(new JSONObject(ruleJson));
                            // The rule must name the calling package, an activity and view class,
                            // and a path unless it is Flutter, and must not need reselection.
                            if (!targetPackage.equals(candidate.packageName()) || candidate.activity().isEmpty() || candidate.viewClass().isEmpty() || (!candidate.isFlutter() && candidate.path().isEmpty()) || candidate.needsReselection()) throw new IllegalArgumentException("组件信息不完整");
                            // The same fresh id names both the rule and its screenshot file.
                            String id = IdUtil.simpleUUID();
                            File image = store.screenshotFile(id + ".png");
                            if (!image.getParentFile().isDirectory() && !image.getParentFile().mkdirs()) throw new IllegalStateException("无法创建截图目录");
                            // Syncing the descriptor pushes the bytes to storage before a rule
                            // referencing the file is stored.
                            try (FileOutputStream output = new FileOutputStream(image)) { output.write(png); output.getFD().sync(); }
                            // The stored rule takes its id, image name, dimensions, time and the
                            // true flag from this method, not from the submitted JSON.
                            Rule rule = new Rule(id, targetPackage, candidate.activity(), candidate.resourceId(), candidate.viewClass(), candidate.path(), candidate.text(), image.getName(), bounds.outWidth, bounds.outHeight, System.currentTimeMillis(), true, candidate.matchByPath(), candidate.fingerprint(), candidate.flutterAnchor());
                            store.addEditorRule(rule);
                            result.putString("rule", rule.json().toString());
                            result.putString("id", id);
                        }
                        default -> throw new IllegalArgumentException("未知操作");
                    }
                } else {
                    throw new SecurityException("无有效编辑会话");
                }
                result.putBoolean("ok", true);
            } catch (Exception error) { result.putBoolean("ok", false); result.putString("error", error.getMessage()); }
            return result;
        }
    }

    private void verifyCaller(String targetPackage) {
        // A null target or this app's own package is refused outright.
        if (targetPackage == null || targetPackage.equals(getContext().getPackageName())) throw new SecurityException("无效目标应用");
        // A shared uid can map to several packages, so the target only has to be one of them.
        String[] packages = getContext().getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages == null || Arrays.stream(packages).noneMatch(targetPackage::equals) || !store.callerAllowed(targetPackage)) throw new SecurityException("调用方未授权");
    }

    /**
     * Querying returns no cursor and no type is reported; writes throw
     * UnsupportedOperationException.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
