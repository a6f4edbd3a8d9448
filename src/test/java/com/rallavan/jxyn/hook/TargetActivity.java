/*
 * Builds the page the hook acts on: a banner with a stable id, a row of three clickable buttons,
 * then two texts with no id. The tests look views up by these exact texts, so changing a text
 * breaks every test that finds it. The banner counts its draws, so a test can tell removal before
 * the first draw from hiding later. OtherActivity adds a second copy of the recommendation, which
 * makes its fingerprint match two views.
 */
package com.rallavan.jxyn.hook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The target app's part: a page with a banner, a row of buttons and texts without ids. */
public class TargetActivity extends Activity {
    Banner banner;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        banner = new Banner(this);
        banner.setId(android.R.id.title);
        banner.setText("限时广告：点击领取会员");
        banner.setTextSize(20);
        banner.setBackgroundColor(0xffffd54f);
        banner.setPadding(24, 36, 24, 36);
        page.addView(banner);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setId(android.R.id.widget_frame);
        for (String label : new String[]{"首页", "推荐", "会员"}) {
            Button button = new Button(this);
            button.setText(label);
            // Setting even an empty listener makes each button clickable.
            button.setOnClickListener(view -> { });
            // Width 0 with weight 1 and height -2 (wrap content) splits the row equally among the
            // three buttons.
            buttons.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        }
        page.addView(buttons);
        page.addView(text("今日要闻：本地天气晴朗。"));
        page.addView(text("猜你喜欢：热门推荐"));
        setContentView(page);
    }

    TextView text(String value) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(18);
        text.setTextColor(Color.BLACK);
        text.setPadding(24, 24, 24, 24);
        return text;
    }

    /** A banner that counts how often it was drawn. */
    public static final class Banner extends TextView {
        public int draws;

        public Banner(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Counted before drawing, so a banner removed before its first frame keeps 0.
            draws++;
            super.onDraw(canvas);
        }
    }

    /** Another page of the same app, which shows the recommendation twice. */
    public static final class OtherActivity extends TargetActivity {
        @Override protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            ((LinearLayout) findViewById(android.R.id.title).getParent()).addView(text("猜你喜欢：热门推荐"));
        }
    }
}
