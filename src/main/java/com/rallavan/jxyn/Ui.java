/*
 * Builds the app's views in code and fixes one palette per instance. The constructor reads night
 * mode once and picks every colour from it, so a Ui made before a configuration change keeps the
 * old palette. The builders all use the same activity as context; button combines text, dp and
 * clickable, so its background and ripple come from the palette fields. window applies the same
 * colours to any activity's window and insets, and icon returns a drawn view whose shape is chosen
 * by its key string.
 */
package com.rallavan.jxyn;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Builds the app's views and holds its light and dark palettes. */
final class Ui {
    /**
     * Context for every view built here, and the source of the display density used by dp, shape
     * and sheetBackground.
     */
    private final Activity activity;
    /** Night mode, decided from the configuration's uiMode as the editor overlay decides it. */
    final boolean dark;
    /**
     * ARGB colours fixed in the constructor; blue and tint are the same in both modes, while the
     * others switch on dark.
     */
    final int blue, green, text, muted, bg, surface, soft, tint, line;

    Ui(Activity activity) {
        this.activity = activity;
        dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        blue = Color.rgb(35, 108, 245);
        // Same RGB as blue (0x236CF5) with alpha 0x18, about 9 percent opacity.
        tint = 0x18236CF5;
        green = dark ? 0xff4cc277 : 0xff1e8e3e;
        text = dark ? Color.rgb(242, 244, 248) : Color.rgb(27, 31, 38);
        muted = dark ? Color.rgb(166, 174, 185) : Color.rgb(111, 120, 132);
        surface = dark ? Color.rgb(34, 39, 47) : Color.WHITE;
        bg = dark ? 0xff15181d : 0xfff2f4f7;
        soft = dark ? 0xff2c323b : 0xffe9ecf1;
        line = dark ? 0xff2e343d : 0xffe3e6eb;
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest; at density 2.75,
     * dp(48) is 132 and dp(1) is 3.
     */
    int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    TextView text(String value, int sp, int colour, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(colour);
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    /**
     * Unlike dp, the radius is not rounded: a radius of 10 at density 2.625 stays 26.25 px.
     */
    GradientDrawable shape(int colour, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(colour);
        shape.setCornerRadius(radiusDp * activity.getResources().getDisplayMetrics().density);
        return shape;
    }

    /** The background shape, a ripple in the text colour while pressed, and the click action. */
    void clickable(View view, int colour, int radiusDp, Runnable action) {
        // Keeps the text colour's RGB and sets its alpha to 0x22, so light text 0xff1b1f26 gives
        // 0x221b1f26.
        int press = (text & 0x00ffffff) | 0x22000000;
        // The white shape is the ripple's mask, which only keeps the ripple inside the rounded
        // corners; its colour is not what shows.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(press), shape(colour, radiusDp),
                shape(Color.WHITE, radiusDp)));
        view.setClickable(true);
        // The clicked view passed to the listener is ignored; the action runs on every click.
        view.setOnClickListener(ignored -> action.run());
    }

    TextView button(String label, boolean primary, Runnable action) {
        // Primary buttons get white text on blue and the others get text-coloured text on soft; 15
        // is in sp.
        TextView button = text(label, 15, primary ? Color.WHITE : text, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        // Corner radius of 16 dp, converted unrounded by shape.
        clickable(button, primary ? blue : soft, 16, action);
        return button;
    }

    Drawable sheetBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(surface);
        // Rounded through dp to whole pixels and set only in the first four entries, the x and y
        // radii of the top-left and top-right corners; the bottom corners stay square.
        float radius = dp(24);
        shape.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        return shape;
    }

    /** Colours the window and its bars, and keeps the root's content clear of the system bars. */
    void window(Activity target, View root) {
        Window window = target.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(bg));
        window.setStatusBarColor(bg);
        window.setNavigationBarColor(surface);
        // In light mode the light-bar flags make the status and navigation icons dark, so they
        // show on bg and surface; 0 in dark mode clears both flags, leaving light icons.
        window.getDecorView().setSystemUiVisibility(dark ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // The padding is captured once before the listener, so each later insets pass adds to this
        // base and not to padding that an earlier pass already grew.
        int left = root.getPaddingLeft(), top = root.getPaddingTop();
        int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(left + insets.getSystemWindowInsetLeft(), top + insets.getSystemWindowInsetTop(),
                    right + insets.getSystemWindowInsetRight(), bottom + insets.getSystemWindowInsetBottom());
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for a fresh insets pass, so the padding is applied even when the root is already
        // attached.
        root.requestApplyInsets();
    }

    /** A placeholder icon: one solid shape in the given colour, a different one for each key. */
    View icon(String key, int colour) {
        return new Icon(activity, key, colour);
    }

    /**
     * Draws one filled shape centred in its padded content area; the key is fixed at construction
     * and checked on every draw.
     */
    private static final class Icon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Reused between draws and reset at the start of each one.
         */
        private final Path path = new Path();
        private final String key;

        Icon(Context context, String key, int colour) {
            super(context);
            this.key = key;
            paint.setColor(colour);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override protected void onDraw(Canvas canvas) {
            float left = getPaddingLeft(), top = getPaddingTop();
            float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
            // The shape fits the smaller side of the content area, so it stays square-based in a
            // wide or tall view.
            float size = Math.min(right - left, bottom - top);
            // Nothing is drawn before layout, or when the padding leaves no room.
            if (size <= 0) return;
            // For a 48 by 48 view with 6 px padding, left and top are 6 and right and bottom are
            // 42, so cx and cy are 24 and r is 18.
            float cx = (left + right) / 2, cy = (top + bottom) / 2, r = size / 2;
            path.reset();
            switch (key) {
                // Drawn directly and the path stays empty; the corner radius r/3 is 6 px in the
                // example.
                case "apps" -> canvas.drawRoundRect(new RectF(cx - r, cy - r, cx + r, cy + r), r / 3, r / 3, paint);
                // A diamond through the top, right, bottom and left midpoints of the square.
                case "settings" -> { path.moveTo(cx, cy - r); path.lineTo(cx + r, cy); path.lineTo(cx, cy + r); path.lineTo(cx - r, cy); }
                // A triangle pointing right and half the square wide, spanning x 15 to 33 in the
                // example.
                case "chevron", "telegram" -> { path.moveTo(cx - r / 2, cy - r); path.lineTo(cx + r / 2, cy); path.lineTo(cx - r / 2, cy + r); }
                // The mirror image of the chevron, pointing left.
                case "back" -> { path.moveTo(cx + r / 2, cy - r); path.lineTo(cx - r / 2, cy); path.lineTo(cx + r / 2, cy + r); }
                // A triangle pointing down, full width at y = cy - r/2 (15 in the example) with
                // its tip at cy + r/2 (33).
                case "import" -> { path.moveTo(cx - r, cy - r / 2); path.lineTo(cx + r, cy - r / 2); path.lineTo(cx, cy + r / 2); }
                // The same triangle flipped to point up.
                case "export" -> { path.moveTo(cx - r, cy + r / 2); path.lineTo(cx + r, cy + r / 2); path.lineTo(cx, cy - r / 2); }
                // A full-width rectangle 1.2 r tall.
                case "rules" -> canvas.drawRect(cx - r, cy - r * 0.6f, cx + r, cy + r * 0.6f, paint);
                // Any other key gives a circle.
                default -> canvas.drawCircle(cx, cy, r, paint);
            }
            // Closes the triangles so each fill has a closed outline.
            path.close();
            // The round rect, rect and circle cases leave the path empty, so only the path shapes
            // reach drawPath.
            if (!path.isEmpty()) canvas.drawPath(path, paint);
        }
    }
}
