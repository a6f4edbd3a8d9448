/*
 * Shows the screenshot kept for the rule whose id arrives in the "rule_id" extra, searching every
 * package's rules and closing at once if none matches. The screen stacks a back header, the rule
 * identity, a zoomable view and a hint. A single background thread decodes the file, first reading
 * only its bounds to reject sizes outside 1–2048 px. The bitmap then goes to the UI thread, or is
 * recycled if the activity was destroyed. ZoomImage draws the bitmap scaled to fit, times a zoom
 * of 1–6, centred and shifted by a pan offset that constrain keeps inside the overflow.
 */
package com.rallavan.jxyn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shows a rule's preserved component screenshot with mobile-friendly zoom gestures. */
public final class ScreenshotActivity extends Activity {
    /**
     * One thread keeps decoding off the main thread; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ZoomImage picture;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui ui = new Ui(this);
        var root = ui.column();
        root.setPadding(ui.dp(20), 0, ui.dp(20), 0);
        RuleStore store = ((JieYinApp) getApplication()).store();
        String id = getIntent().getStringExtra("rule_id");
        Rule rule = store.allRules().stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
        if (rule == null) { finish(); return; }
        var header = ui.row();
        header.setPadding(ui.dp(14), ui.dp(14), ui.dp(20), ui.dp(10));
        var back = ui.icon("back", ui.text);
        back.setContentDescription("返回规则");
        back.setPadding(ui.dp(9), ui.dp(9), ui.dp(9), ui.dp(9));
        ui.clickable(back, ui.bg, 22, this::finish);
        header.addView(back, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        var title = ui.text("组件截图", 21, ui.text, true);
        title.setPadding(ui.dp(7), 0, 0, 0);
        header.addView(title);
        root.addView(header);
        var identity = ui.text(rule.identity(), 11, ui.muted, false);
        identity.setTextIsSelectable(true);
        identity.setPadding(ui.dp(24), 0, ui.dp(24), ui.dp(12));
        root.addView(identity);
        picture = new ZoomImage(this);
        picture.setContentDescription("组件截图，双指或双击缩放");
        // Height 0 with weight 1 gives the picture all space left between identity and hint.
        root.addView(picture, new LinearLayout.LayoutParams(-1, 0, 1f));
        var hint = ui.text("移除前截图 · 双指缩放 · 双击放大或还原", 11, ui.muted, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(ui.dp(20), ui.dp(16), ui.dp(20), ui.dp(22));
        root.addView(hint);
        setContentView(root);
        ui.window(this, root);
        io.execute(() -> {
            try {
                String path = store.screenshotFile(rule.screenshot()).getAbsolutePath();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // A bounds-only decode reads the dimensions without allocating pixels; an
                // unreadable file leaves them non-positive, and a 3000×1000 image is rejected for
                // its width.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 2048 || bounds.outHeight > 2048)
                    throw new IllegalArgumentException("截图文件无效");
                bounds.inJustDecodeBounds = false;
                var bitmap = BitmapFactory.decodeFile(path, bounds);
                if (bitmap == null) throw new IllegalArgumentException("截图无法读取");
                runOnUiThread(() -> {
                    // The activity may have closed during decoding, so the bitmap is released
                    // instead of shown.
                    if (isDestroyed()) bitmap.recycle();
                    else picture.setBitmap(bitmap);
                });
            } catch (Exception failure) {
                // Any failure, including an invalid screenshot name from screenshotFile, only
                // changes the hint text.
                runOnUiThread(() -> { if (!isDestroyed()) hint.setText("截图暂时无法读取"); });
            }
        });
    }

    /**
     * shutdown does not stop a running decode; the isDestroyed checks cover its late result.
     */
    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }

    private static final class ZoomImage extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix matrix = new Matrix();
        private final ScaleGestureDetector scale;
        private final GestureDetector taps;
        private Bitmap bitmap;
        /**
         * zoom multiplies the fit scale; x and y are the pan offset in pixels from the centred
         * position.
         */
        private float zoom = 1f, x, y, previousX, previousY;

        ZoomImage(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
            scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    float old = zoom;
                    // The factor actually applied is taken after clamping, so at zoom 5 a pinch of
                    // 1.5 gives 6, and the factor is 1.2 rather than 1.5.
                    zoom = Math.max(1f, Math.min(6f, zoom * detector.getScaleFactor()));
                    float factor = zoom / old;
                    // Keeps the point under the fingers fixed, measuring offsets from the view
                    // centre: width 1000, x 0, focus 700, factor 2 gives x = (0-700+500)*2+700-500
                    // = -200.
                    x = (x - detector.getFocusX() + getWidth() / 2f) * factor + detector.getFocusX() - getWidth() / 2f;
                    y = (y - detector.getFocusY() + getHeight() / 2f) * factor + detector.getFocusY() - getHeight() / 2f;
                    transformed();
                    return true;
                }
            });
            taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Claiming the down event lets the detector see the rest of the gesture, which it
                // needs to report a double tap.
                @Override public boolean onDown(MotionEvent event) { return true; }
                @Override public boolean onDoubleTap(MotionEvent event) {
                    // Above 1.1 the view resets to fit; otherwise it jumps to 3×, recentred either
                    // way.
                    zoom = zoom > 1.1f ? 1f : 3f;
                    x = 0;
                    y = 0;
                    transformed();
                    Log.i("JieYin", "preview double tap: zoom=" + zoom);
                    return true;
                }
            });
            // With quick scale off, a double tap is handled only by the tap toggle instead of also
            // starting a drag-to-zoom.
            scale.setQuickScaleEnabled(false);
        }

        private void transformed() {
            constrain();
            // zoom 3 is announced as 300%.
            setContentDescription("组件截图 · " + Math.round(zoom * 100) + "% · 双指或双击缩放");
            invalidate();
        }
        void setBitmap(Bitmap value) { bitmap = value; invalidate(); }
        /**
         * The largest scale at which the whole bitmap is visible: a 500×500 bitmap in a 1000×2000
         * view gives min(2, 4) = 2.
         */
        private float fit() {
            if (bitmap == null) return 1f;
            return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        }
        private void constrain() {
            if (bitmap == null) return;
            // Panning is limited to half the overflow: 500 px wide at fit 2 and zoom 3 is 3000 px
            // in a 1000 px view, so maxX is 1000; at zoom 1 it is 0.
            float maxX = Math.max(0, (bitmap.getWidth() * fit() * zoom - getWidth()) / 2f);
            float maxY = Math.max(0, (bitmap.getHeight() * fit() * zoom - getHeight()) / 2f);
            x = Math.max(-maxX, Math.min(maxX, x));
            y = Math.max(-maxY, Math.min(maxY, y));
        }
        /**
         * A new size changes fit, so the old offset is clamped again.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { constrain(); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null) return;
            float base = fit() * zoom;
            matrix.reset();
            matrix.postScale(base, base);
            // Centres the scaled bitmap, then adds the pan offset.
            matrix.postTranslate((getWidth() - bitmap.getWidth() * base) / 2f + x,
                    (getHeight() - bitmap.getHeight() * base) / 2f + y);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            scale.onTouchEvent(event);
            taps.onTouchEvent(event);
            // One-finger moves pan only while no pinch is running, so pinch steps are not also
            // counted as drags.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scale.isInProgress()) {
                x += event.getX() - previousX;
                y += event.getY() - previousY;
                constrain();
                invalidate();
            }
            // Updated on every event, including down, so the first move measures from the
            // touch-down point. When the first finger lifts, the one that stays is followed.
            int kept = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            previousX = event.getX(kept);
            previousY = event.getY(kept);
            return true;
        }
    }
}
