package com.rallavan.jxyn;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import io.github.libxposed.LSPosedStandIn;

/**
 * The companion app's start: the phone's part only. LSPosed (the stand-in) is installed, three
 * launchable apps are on the phone, then Android starts JieYinApp and MainActivity. Prints the
 * first screen and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppExample {
    @After public void reboot() { LSPosedStandIn.reset(); }

    @Test
    public void start() throws Exception {
        Phone.installApp("com.example.news", "每日新闻");
        Phone.installApp("com.example.shop", "好物商城");
        Phone.installApp("com.example.video", "短视频");
        Phone.installFramework();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = Phone.window(activity);
        // Blocks through Phone.await until some text ends with " 个应用", the count line printed
        // below.
        Phone.await(() -> Phone.texts(window).stream().anyMatch(text -> text.endsWith(" 个应用")));
        List<String> texts = Phone.texts(window);
        System.out.println("== 界律: first screen ==");
        // The two texts right after the 界律 title are printed as the status.
        System.out.println("status: " + texts.get(texts.indexOf("界律") + 1) + " / " + texts.get(texts.indexOf("界律") + 2));
        // The first ListView in the window holds the app rows.
        ListView list = (ListView) Phone.views(window, view -> view instanceof ListView).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every position, not only
            // the rows on screen.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("app: " + String.join(" | ", Phone.views(row, view -> view instanceof TextView)
                    .stream().map(view -> ((TextView) view).getText().toString()).toList()));
        }
        System.out.println("count: " + texts.stream().filter(text -> text.endsWith(" 个应用")).findFirst().orElse(""));
        // Renders the window to target/app-start.png and prints where the file went.
        System.out.println("picture: " + Phone.png(window, "app-start.png").getAbsolutePath());
    }
}
