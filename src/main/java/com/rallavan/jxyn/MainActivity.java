/*
 * Builds the whole interface in code inside one activity, with three pages (apps, rules, settings)
 * that render() swaps into a shared body above a bottom navigation row. Slow work runs in
 * submission order on a single background executor: reading installed apps, decoding screenshot
 * thumbnails, and reading or writing backups. Each result is posted back to the main-thread
 * handler, which checks isDestroyed() before touching views. The page, filter, query, rule package
 * and pending export selection are plain fields saved to and restored from the instance bundle.
 * refresh() runs on resume, on framework changes and after debounced rule preference changes, and
 * either refilters the app list in place or rebuilds the current page.
 */
package com.rallavan.jxyn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.github.libxposed.service.XposedService;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class MainActivity extends Activity {
    /**
     * Request codes passed to the system document picker; onActivityResult uses them to tell an
     * import pick from an export save.
     */
    private static final int OPEN_RULES = 31, SAVE_RULES = 32;
    private JieYinApp app;
    private RuleStore store;
    private Ui ui;
    /**
     * Handler on the main looper, used by background work to post view updates back to the UI
     * thread and to debounce refreshes.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so app loading, thumbnail decoding and backup tasks run one at a time in
     * submission order and never overlap each other.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Capacity is 8192 and sizeOf reports kibibytes, so the cache holds about 8 MiB of decoded
     * bitmaps keyed by screenshot name; for example, a 540×1200 ARGB_8888 bitmap is 2,592,000
     * bytes, about 2531 KiB, so three such thumbnails fit.
     */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<>(8192) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount() / 1024; }
    };

    private LinearLayout root, body, navigation;
    private TextView statusTitle, statusDetail, count, emptyApps;
    private AppAdapter appAdapter;
    /**
     * Empty until loadApps posts its result; the field is then replaced with a new list rather
     * than changed in place.
     */
    private List<AppItem> apps = List.of();
    private record AppItem(String packageName, String label, ApplicationInfo info) {}
    private record BackupApp(String packageName, String label, long ruleCount) {}
    /**
     * page holds one of the navigation keys, filter holds the label of the selected tab, and an
     * empty rulePackage means the rules page lists every package.
     */
    private String page = "apps", filter = "全部", query = "", rulePackage = "";
    /**
     * Packages chosen for export while the system file picker is open; it is kept in the bundle so
     * the choice survives recreation, and it is null when no export is waiting.
     */
    private ArrayList<String> pendingExport;
    /**
     * Set once loadApps has delivered its list; until then the count and empty-list texts show a
     * loading message instead of a result.
     */
    private boolean loaded;

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        app = (JieYinApp) getApplication();
        store = app.store();
        ui = new Ui(this);
        // A non-null bundle means the activity is being recreated, so the previous page, search
        // text, tab, rule filter and export selection are restored before the first render.
        if (bundle != null) {
            page = bundle.getString("page", "apps");
            query = bundle.getString("query", "");
            pendingExport = bundle.getStringArrayList("pendingExport");
            filter = bundle.getString("filter", "全部");
            rulePackage = bundle.getString("rulePackage", "");
        }
        root = ui.column();
        body = ui.column();
        navigation = ui.row();
        // The body takes all height left after the fixed 64dp navigation row, through a zero
        // height with weight 1.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(navigation, new LinearLayout.LayoutParams(-1, ui.dp(64)));
        setContentView(root);
        ui.window(this, root);
        // Both listeners are removed in onDestroy; the same field instances must be passed there
        // for the removal to match.
        app.observe(frameworkChanged);
        store.preferences().registerOnSharedPreferenceChangeListener(preferencesChanged);
        // The first render runs before the app list exists, so the apps page starts with its
        // loading texts; loadApps replaces them once its result is posted.
        render();
        loadApps();
    }

    @Override protected void onResume() {
        super.onResume();
        // Syncs the store and refreshes on every return to the foreground, so scope or rule
        // changes made while the activity was hidden are shown.
        if (store != null) { store.sync(); refresh(); }
    }

    @Override protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("page", page);
        bundle.putString("query", query);
        bundle.putStringArrayList("pendingExport", pendingExport);
        bundle.putString("filter", filter);
        bundle.putString("rulePackage", rulePackage);
    }

    @Override protected void onDestroy() {
        app.unobserve(frameworkChanged);
        store.preferences().unregisterOnSharedPreferenceChangeListener(preferencesChanged);
        // Drops pending posted work, including a debounced refresh, so none of it runs against a
        // destroyed activity.
        main.removeCallbacksAndMessages(null);
        io.shutdown();
        thumbnails.evictAll();
        super.onDestroy();
    }

    /**
     * Collects the packages that have a launcher activity plus those that already have stored
     * rules, keeps installed apps in that set other than this app, and sorts them by label.
     */
    private void loadApps() {
        io.execute(() -> {
            try {
                PackageManager manager = getPackageManager();
                Set<String> names = manager.queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                        .stream().map(info -> info.activityInfo.packageName).collect(Collectors.toSet());
                // Adds packages that only have rules, so an app without a launcher entry still
                // appears once it has rules.
                store.allRules().forEach(rule -> names.add(rule.packageName()));
                // Labels are compared with the Chinese collator rather than by raw character
                // codes.
                Collator collator = Collator.getInstance(Locale.CHINA);
                List<AppItem> loaded = manager.getInstalledApplications(0).stream()
                        .filter(info -> !info.packageName.equals(getPackageName()) && names.contains(info.packageName))
                        .map(info -> new AppItem(info.packageName, info.loadLabel(manager).toString(), info))
                        .sorted(Comparator.comparing(AppItem::label, collator))
                        .collect(Collectors.toList());
                // The local list is named loaded, so the field has to be written as this.loaded;
                // the isDestroyed() check keeps a late result from refreshing views of a closed
                // activity.
                main.post(() -> { if (!isDestroyed()) { apps = loaded; this.loaded = true; refresh(); } });
            } catch (RuntimeException exception) {
                // On failure, loaded stays false, so the list keeps showing its loading text.
                main.post(() -> toast("读取应用失败：" + exception.getMessage()));
            }
        });
    }

    /**
     * On the apps page with a live adapter, only the status card and the filtered list change, so
     * the search box keeps its text, focus and cursor; any other page is rebuilt from scratch.
     */
    private void refresh() {
        if (isDestroyed()) return;
        if ("apps".equals(page) && appAdapter != null) { updateStatus(); appAdapter.filter(); }
        else render();
    }

    /**
     * Clears the body and rebuilds the selected page, then the navigation row so the selected tab
     * is highlighted. appAdapter is reset first so text or preference callbacks don't refilter a
     * list from a discarded page; only appsPage sets it again.
     */
    private void render() {
        body.removeAllViews();
        appAdapter = null;
        body.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        switch (page) {
            case "rules" -> rulesPage();
            case "settings" -> settingsPage();
            default -> appsPage();
        }
        navigation.removeAllViews();
        navigation.setPadding(ui.dp(20), 0, ui.dp(20), 0);
        navigation.setBackgroundColor(ui.surface);
        nav("apps", "应用");
        nav("rules", "规则");
        nav("settings", "设置");
    }

    /**
     * Builds one weighted navigation cell whose icon and label turn blue when key matches the
     * current page.
     */
    private void nav(String key, String label) {
        LinearLayout cell = ui.column();
        cell.setGravity(Gravity.CENTER);
        boolean selected = key.equals(page);
        View icon = ui.icon(key, selected ? ui.blue : ui.muted);
        icon.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(4));
        icon.setBackground(ui.shape(selected ? ui.tint : ui.surface, 18));
        cell.addView(icon, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(29)));
        TextView text = ui.text(label, 11, selected ? ui.blue : ui.muted, selected);
        text.setGravity(Gravity.CENTER);
        cell.addView(text, new LinearLayout.LayoutParams(-1, ui.dp(24)));
        ui.clickable(cell, ui.surface, 16, () -> {
            // Hides the keyboard first, since the search field it may belong to is removed by the
            // render below.
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(root.getWindowToken(), 0);
            page = key;
            // Leaving the rules page clears the per-app rule filter, so coming back shows all
            // rules.
            if (!"rules".equals(key)) rulePackage = "";
            render();
        });
        cell.setContentDescription(label);
        navigation.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
    }

    private void heading(String title, String subtitle) {
        LinearLayout wrap = ui.column();
        wrap.setPadding(ui.dp(4), ui.dp(20), ui.dp(4), ui.dp(17));
        wrap.addView(ui.text(title, 31, ui.text, true));
        if (subtitle != null) wrap.addView(ui.text(subtitle, 13, ui.muted, false));
        body.addView(wrap);
    }

    /**
     * Builds the apps page: title, framework status card, search box, filter tabs with a count,
     * then the app list with an empty-state text and a hint.
     */
    private void appsPage() {
        heading("界律", null);

        LinearLayout status = ui.row();
        status.setPadding(ui.dp(15), ui.dp(14), ui.dp(15), ui.dp(14));
        View statusIcon = ui.icon("status", ui.blue);
        statusIcon.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        statusIcon.setBackground(ui.shape(ui.tint, 13));
        status.addView(statusIcon, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38)));
        LinearLayout statusText = ui.column();
        statusTitle = ui.text("", 14, ui.text, true);
        statusDetail = ui.text("", 11, ui.muted, false);
        statusText.addView(statusTitle);
        statusText.addView(statusDetail);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(0, -2, 1);
        statusLp.setMargins(ui.dp(12), 0, ui.dp(8), 0);
        status.addView(statusText, statusLp);
        status.addView(ui.icon("chevron", ui.muted), new LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)));
        ui.clickable(status, ui.surface, 23, this::openManager);
        body.addView(status);
        // Runs right after statusTitle and statusDetail are created, since updateStatus does
        // nothing while they are null.
        updateStatus();

        LinearLayout search = ui.row();
        search.setPadding(ui.dp(14), 0, ui.dp(12), 0);
        search.setBackground(ui.shape(ui.soft, 15));
        search.addView(ui.icon("search", ui.muted), new LinearLayout.LayoutParams(ui.dp(19), ui.dp(19)));
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setTextSize(13);
        input.setTextColor(ui.text);
        input.setHintTextColor(ui.muted);
        input.setHint("搜索应用或包名");
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(ui.dp(10), 0, 0, 0);
        // The restored query is set before the watcher is attached, so it does not trigger a
        // filter; filtering happens once at the end of this method.
        input.setText(query);
        input.setSelectAllOnFocus(false);
        input.setContentDescription("搜索应用或包名");
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Every keystroke updates the query field and refilters the list in place without
                // rebuilding the page.
                query = value.toString();
                if (appAdapter != null) appAdapter.filter();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        search.addView(input, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, ui.dp(46));
        searchLp.topMargin = ui.dp(18);
        body.addView(search, searchLp);

        LinearLayout tabs = ui.row();
        tabs.setPadding(0, ui.dp(12), 0, ui.dp(10));
        for (String item : List.of("全部", "已授权", "有规则")) {
            TextView tab = ui.text(item, 12, item.equals(filter) ? ui.text : ui.muted, item.equals(filter));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(ui.dp(12), 0, ui.dp(12), 0);
            // A tab click rebuilds the whole page; the search text survives because it is restored
            // from the query field.
            ui.clickable(tab, item.equals(filter) ? ui.surface : ui.bg, 20, () -> { filter = item; render(); });
            tabs.addView(tab, new LinearLayout.LayoutParams(-2, ui.dp(38)));
        }
        count = ui.text("", 11, ui.muted, false);
        count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tabs.addView(count, new LinearLayout.LayoutParams(0, ui.dp(38), 1));
        body.addView(tabs);

        ListView list = new ListView(this);
        list.setDividerHeight(0);
        list.setSelector(ui.shape(ui.soft, 12));
        list.setBackground(ui.shape(ui.surface, 23));
        list.setClipToOutline(true);
        list.setVerticalScrollBarEnabled(false);
        FrameLayout listFrame = new FrameLayout(this);
        listFrame.addView(list, new FrameLayout.LayoutParams(-1, -1));
        emptyApps = ui.text(loaded ? "没有符合条件的应用" : "正在读取应用列表…", 13, ui.muted, false);
        emptyApps.setGravity(Gravity.CENTER);
        listFrame.addView(emptyApps, new FrameLayout.LayoutParams(-1, -1));
        // setEmptyView lets the list show emptyApps when the adapter has no rows, which covers
        // both the loading state and a filter with no matches.
        list.setEmptyView(emptyApps);
        list.setAdapter(appAdapter = new AppAdapter());
        body.addView(listFrame, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView hint = ui.text("只有点「编辑」才会开启工具条，日常打开仅应用规则。", 11, ui.muted, false);
        hint.setPadding(ui.dp(4), ui.dp(12), 0, ui.dp(16));
        body.addView(hint);
        // This first filter can run only now, because it writes to count and emptyApps, which were
        // created above.
        appAdapter.filter();
    }

    /**
     * Fills the status card from the framework service; it returns early when the apps page has
     * not been built yet.
     */
    private void updateStatus() {
        if (statusTitle == null) return;
        XposedService service = app.service();
        statusTitle.setText(service == null ? "模块尚未激活" : "模块已激活");
        statusTitle.setTextColor(service == null ? ui.text : ui.green);
        String detail;
        if (service == null) detail = "在 LSPosed 中启用界律，然后返回";
        else {
            detail = "框架服务连接中，请稍后刷新";
            // If asking the service for its name or version throws, the earlier placeholder text
            // stays.
            try { detail = service.getFrameworkName() + " · " + service.getFrameworkVersion(); }
            catch (RuntimeException ignored) {}
        }
        // A store sync error overrides any framework details, so the card points the user to the
        // framework.
        if (!store.syncError().isEmpty()) detail = "规则同步失败，点此检查框架";
        statusDetail.setText(detail);
    }

    private final class AppAdapter extends BaseAdapter {
        private List<AppItem> visible = List.of();

        /**
         * Keeps apps whose label or package name contains the trimmed, lower-cased query, then
         * applies the selected tab. For example, the query " Cam " becomes "cam" and matches the
         * label "Camera" or a package such as "com.example.camera". The "已授权" tab also requires a
         * scope, and the "有规则" tab also requires at least one stored rule.
         */
        void filter() {
            String needle = query.strip().toLowerCase(Locale.ROOT);
            visible = apps.stream()
                    .filter(item -> needle.isEmpty()
                            || item.label().toLowerCase(Locale.ROOT).contains(needle)
                            || item.packageName().toLowerCase(Locale.ROOT).contains(needle))
                    .filter(item -> !"已授权".equals(filter) || store.hasScope(item.packageName()))
                    .filter(item -> !"有规则".equals(filter) || !store.rules(item.packageName()).isEmpty())
                    .collect(Collectors.toList());
            // The count and empty texts are updated here too, so they switch from loading to
            // result text on the first filter after loadApps.
            count.setText(loaded ? visible.size() + " 个应用" : "加载中…");
            emptyApps.setText(loaded ? "没有符合条件的应用" : "正在读取应用列表…");
            notifyDataSetChanged();
        }

        @Override public int getCount() { return visible.size(); }
        @Override public AppItem getItem(int position) { return visible.get(position); }
        @Override public long getItemId(int position) { return position; }

        /**
         * A new row is built for every bind and the recycled view is ignored, so each row reflects
         * the current store state.
         */
        @Override public View getView(int position, View old, ViewGroup parent) {
            AppItem item = getItem(position);
            LinearLayout row = ui.row();
            row.setPadding(ui.dp(15), ui.dp(12), ui.dp(15), ui.dp(12));
            row.setMinimumHeight(ui.dp(80));
            row.addView(appIcon(item, 44), new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));

            LinearLayout details = ui.column();
            TextView name = ui.text(item.label(), 14, ui.text, true);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(name);
            boolean scoped = store.hasScope(item.packageName());
            List<Rule> rules = store.rules(item.packageName());
            long enabledRules = rules.stream().filter(Rule::enabled).count();
            // Status is chosen in order: not scoped, scoped without rules, rules that are all off
            // or app switched off, otherwise the enabled count. For example, scoped with 3 rules,
            // 2 of them enabled and the app on gives "2 条规则已启用"; the same rules with the app
            // switched off give "3 条规则未启用".
            String status = !scoped ? "待授权" :
                    rules.isEmpty() ? "已授权 · 尚无规则" :
                    enabledRules == 0 || !store.enabled(item.packageName()) ? rules.size() + " 条规则未启用" :
                    enabledRules + " 条规则已启用";
            TextView state = ui.text(status, 11,
                    scoped && store.enabled(item.packageName()) ? ui.green : ui.muted, false);
            state.setPadding(0, ui.dp(5), 0, 0);
            details.addView(state);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
            textLp.setMargins(ui.dp(12), 0, ui.dp(8), 0);
            row.addView(details, textLp);

            TextView action = ui.text(scoped ? "编辑" : "待授权", 12,
                    scoped ? ui.blue : ui.muted, true);
            action.setGravity(Gravity.CENTER);
            action.setPadding(ui.dp(13), 0, ui.dp(13), 0);
            ui.clickable(action, scoped ? ui.tint : ui.soft, 22,
                    () -> { if (scoped) edit(item); else requestScope(item); });
            row.addView(action, new LinearLayout.LayoutParams(-2, ui.dp(38)));
            row.setOnClickListener(ignored -> appSheet(item));
            return row;
        }
    }

    /**
     * With a null item, for a package that is not in the loaded app list, the app's own icon is
     * shown instead.
     */
    private ImageView appIcon(AppItem item, int dp) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(ui.shape(ui.soft, dp * 0.3f));
        image.setClipToOutline(true);
        if (item != null) image.setImageDrawable(item.info().loadIcon(getPackageManager()));
        else image.setImageResource(R.drawable.ic_jieyin);
        return image;
    }

    /**
     * Linear search of the loaded list; it returns null before loading finishes or for packages
     * that were filtered out.
     */
    private AppItem findApp(String packageName) {
        return apps.stream().filter(item -> item.packageName().equals(packageName)).findFirst().orElse(null);
    }

    private String label(String packageName) {
        AppItem item = findApp(packageName);
        return item == null ? packageName : item.label();
    }

    /**
     * Without a framework service, only the activation sheet is shown. The service reports back
     * through a listener, so each outcome is posted to the main thread before views or toasts are
     * touched.
     */
    private void requestScope(AppItem item) {
        XposedService service = app.service();
        if (service == null) { activationDialog(); return; }
        try {
            service.requestScope(List.of(item.packageName()), new XposedService.OnScopeEventListener() {
                @Override public void onScopeRequestApproved(List<String> approved) {
                    main.post(() -> {
                        if (isDestroyed()) return;
                        // The store is synced before refreshing, so the new scope shows up in the
                        // list straight away.
                        store.sync();
                        refresh();
                        // A grant that leaves out this package counts as a refusal and only shows
                        // a toast.
                        if (approved.contains(item.packageName())) confirmSheet("已授权 " + item.label(),
                                "首次授权后，请先强行停止目标应用，再回到界律点「编辑」。", "知道了",
                                "应用信息", () -> appInfo(item.packageName()));
                        else toast("框架没有授予该应用作用域");
                    });
                }

                @Override public void onScopeRequestFailed(String reason) {
                    main.post(() -> toast("授权未完成：" + reason));
                }
            });
        } catch (RuntimeException exception) {
            toast("无法申请授权：" + exception.getMessage());
        }
    }

    private void edit(AppItem item) {
        // Falls back to a scope request, so edit is only reached for scoped packages.
        if (!store.hasScope(item.packageName())) { requestScope(item); return; }
        Intent intent = getPackageManager().getLaunchIntentForPackage(item.packageName());
        if (intent == null) { toast("该应用没有可启动的界面"); return; }
        try {
            // The target package gets read access to the editor URI and a session is started for
            // it before launch. If any of these steps throws, the launch is skipped and the
            // failure is shown as a toast.
            grantUriPermission(item.packageName(), RuleProvider.EDITOR_URI,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            store.beginSession(item.packageName());
            // NEW_TASK is required to start another app's activity, and RESET_TASK_IF_NEEDED
            // brings that app back to its launch activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            toast("进入目标页面后，点工具条的「选择」");
        } catch (RuntimeException exception) {
            toast("编辑启动失败：" + exception.getMessage());
        }
    }

    /**
     * Launches the app without granting the editor URI or starting a session, unlike edit.
     */
    private void normalOpen(AppItem item) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(item.packageName());
        if (intent == null) { toast("该应用没有可启动的界面"); return; }
        startActivity(intent);
    }

    /**
     * Bottom sheet for one app: header with icon, label and selectable package name, a switch for
     * all its rules, then launch, rules and app-info actions.
     */
    private void appSheet(AppItem item) {
        LinearLayout sheet = sheetContent();

        LinearLayout header = ui.row();
        header.addView(appIcon(item, 54), new LinearLayout.LayoutParams(ui.dp(54), ui.dp(54)));
        LinearLayout labels = ui.column();
        labels.addView(ui.text(item.label(), 19, ui.text, true));
        TextView packageName = ui.text(item.packageName(), 11, ui.muted, false);
        packageName.setTextIsSelectable(true);
        labels.addView(packageName);
        LinearLayout.LayoutParams labelsLp = new LinearLayout.LayoutParams(0, -2, 1);
        labelsLp.leftMargin = ui.dp(14);
        header.addView(labels, labelsLp);
        sheet.addView(header);

        LinearLayout toggleRow = ui.row();
        toggleRow.setPadding(0, ui.dp(20), 0, ui.dp(20));
        LinearLayout enabledText = ui.column();
        enabledText.addView(ui.text("应用移除规则", 14, ui.text, true));
        enabledText.addView(ui.text("关闭后保留规则和截图", 11, ui.muted, false));
        toggleRow.addView(enabledText, new LinearLayout.LayoutParams(0, -2, 1));
        // Flipping the switch writes the enabled state straight to the store; no confirmation is
        // needed.
        toggleRow.addView(toggle(store.enabled(item.packageName()),
                checked -> store.setEnabled(item.packageName(), checked)));
        sheet.addView(toggleRow);

        // The dialog is created before the buttons so their lambdas can dismiss it before acting.
        Dialog dialog = newDialog();
        // Scope is read once when the sheet opens, so the main button keeps its meaning even if
        // scope changes while the sheet is shown.
        boolean scoped = store.hasScope(item.packageName());
        sheet.addView(ui.button(scoped ? "以编辑模式启动" : "申请作用域授权", true,
                () -> { dialog.dismiss(); if (scoped) edit(item); else requestScope(item); }),
                new LinearLayout.LayoutParams(-1, -2));
        addSheetButton(sheet, "查看组件规则 · " + store.rules(item.packageName()).size(),
                () -> { dialog.dismiss(); page = "rules"; rulePackage = item.packageName(); render(); });
        addSheetButton(sheet, "正常打开应用", () -> { dialog.dismiss(); normalOpen(item); });

        TextView help = ui.text("没有出现工具条？首次授权后先强行停止目标应用，再点编辑。",
                11, ui.muted, false);
        help.setPadding(0, ui.dp(16), 0, ui.dp(10));
        sheet.addView(help);
        TextView info = ui.text("打开系统应用信息  ›", 12, ui.blue, true);
        info.setGravity(Gravity.CENTER);
        ui.clickable(info, ui.surface, 10, () -> { dialog.dismiss(); appInfo(item.packageName()); });
        sheet.addView(info, new LinearLayout.LayoutParams(-1, ui.dp(40)));

        // The sheet is wrapped in a scroll view so all actions stay reachable on short screens.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.addView(sheet);
        showSheet(dialog, scroll);
    }

    /**
     * The no-title feature must be requested before content is set, which is why it is done here
     * before the caller fills the dialog.
     */
    private Dialog newDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Creates the shared rounded sheet container with a small handle bar at the top.
     */
    private LinearLayout sheetContent() {
        LinearLayout sheet = ui.column();
        sheet.setPadding(ui.dp(20), ui.dp(10), ui.dp(20), ui.dp(18));
        sheet.setBackground(ui.sheetBackground());
        View handle = new View(this);
        handle.setBackground(ui.shape(ui.dark ? 0xff555963 : 0xffc9cdd5, 3));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(ui.dp(34), ui.dp(4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = ui.dp(18);
        sheet.addView(handle, handleLp);
        return sheet;
    }

    /**
     * Turns a dialog into a bottom sheet: a transparent window background so the rounded sheet
     * shows, dim behind, and bottom gravity. The width and height are set after show() so the
     * sheet spans the screen width and wraps its content.
     */
    private void showSheet(Dialog dialog, View content) {
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // With no window, the method returns before show(), so the dialog is not displayed.
        if (window == null) return;
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.32f);
        window.setGravity(Gravity.BOTTOM);
        window.setNavigationBarColor(ui.surface);
        // In light mode the navigation bar uses dark icons to match the light sheet color.
        window.getDecorView().setSystemUiVisibility(ui.dark ? 0 :
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        dialog.show();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Places two buttons side by side at equal width, with a 10dp gap before the primary one.
     */
    private void addSheetActions(LinearLayout sheet, TextView secondary, TextView primary) {
        LinearLayout row = ui.row();
        row.setPadding(0, ui.dp(14), 0, 0);
        row.addView(secondary, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.leftMargin = ui.dp(10);
        row.addView(primary, lp);
        sheet.addView(row);
    }

    /**
     * Two-button sheet: the secondary button only closes it, and the primary closes it and then
     * runs action.
     */
    private void confirmSheet(String heading, String message, String secondary, String primary,
                              Runnable action) {
        Dialog dialog = newDialog();
        LinearLayout sheet = sheetContent();
        sheet.addView(ui.text(heading, 24, ui.text, true));
        TextView copy = ui.text(message, 15, ui.muted, false);
        copy.setPadding(0, ui.dp(10), 0, ui.dp(4));
        sheet.addView(copy);
        addSheetActions(sheet, ui.button(secondary, false, dialog::dismiss),
                ui.button(primary, true, () -> { dialog.dismiss(); action.run(); }));
        showSheet(dialog, sheet);
    }

    private void addSheetButton(LinearLayout sheet, String label, Runnable action) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = ui.dp(10);
        sheet.addView(ui.button(label, false, action), lp);
    }

    /**
     * Builds a styled switch. The checked state is set before the listener is attached, so the
     * initial value does not call change.
     */
    private Switch toggle(boolean checked, Consumer<Boolean> change) {
        Switch button = new Switch(this);
        button.setShowText(false);
        button.setChecked(checked);
        button.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        // State lists match in order, so checked comes first and the empty set catches every other
        // state.
        int[][] states = {{android.R.attr.state_checked}, {}};
        int[] colors = {ui.blue, ui.dark ? 0xff414852 : 0xffd9dde4};
        button.setTrackTintList(new ColorStateList(states, colors));
        button.setMinimumWidth(ui.dp(46));
        button.setMinimumHeight(ui.dp(48));
        button.setContentDescription("启用规则");
        button.setOnCheckedChangeListener((ignored, value) -> change.accept(value));
        return button;
    }

    /**
     * Shows stored rules grouped into one card per package, newest first, optionally limited to
     * rulePackage, with a back link when filtered.
     */
    private void rulesPage() {
        heading(rulePackage.isEmpty() ? "规则" : label(rulePackage), null);
        if (!rulePackage.isEmpty()) {
            TextView back = ui.text("‹  全部规则", 13, ui.blue, true);
            back.setPadding(0, 0, 0, ui.dp(14));
            back.setOnClickListener(view -> { rulePackage = ""; render(); });
            body.addView(back);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout column = ui.column();
        column.setPadding(0, 0, 0, ui.dp(22));
        scroll.addView(column);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Sorting by creation time in descending order puts the newest rule first.
        List<Rule> allRules = store.allRules().stream()
                .filter(rule -> rulePackage.isEmpty() || rulePackage.equals(rule.packageName()))
                .sorted(Comparator.comparingLong(Rule::createdAt).reversed())
                .collect(Collectors.toList());
        if (allRules.isEmpty()) {
            TextView empty = ui.text("还没有组件规则\n在「应用」中点编辑，选择并移除一个组件。",
                    13, ui.muted, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(ui.dp(18), ui.dp(70), ui.dp(18), ui.dp(70));
            column.addView(empty);
            return;
        }
        // distinct() keeps first occurrences, so sections follow the newest rule of each package.
        // For example, rules created at 5 (pkg A), 4 (pkg B) and 3 (pkg A) give sections A then B.
        for (String packageName : allRules.stream().map(Rule::packageName).distinct()
                .collect(Collectors.toList())) {
            LinearLayout section = ui.column();
            section.setBackground(ui.shape(ui.surface, 23));
            section.setClipToOutline(true);
            LinearLayout sectionHeader = ui.row();
            sectionHeader.setPadding(ui.dp(16), ui.dp(15), ui.dp(16), ui.dp(12));
            AppItem sectionApp = findApp(packageName);
            sectionHeader.addView(appIcon(sectionApp, 31),
                    new LinearLayout.LayoutParams(ui.dp(31), ui.dp(31)));
            TextView name = ui.text(label(packageName), 13, ui.text, true);
            name.setPadding(ui.dp(10), 0, 0, 0);
            sectionHeader.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            // A note is shown only when the app is unscoped or switched off; scoped but off shows
            // the paused text.
            if (!store.hasScope(packageName) || !store.enabled(packageName)) {
                sectionHeader.addView(ui.text(
                        store.hasScope(packageName) ? "应用已暂停" : "待授权", 11, ui.muted, false));
            }
            // The header opens the app sheet only for packages in the loaded list, because the
            // sheet needs an AppItem.
            if (sectionApp != null) sectionHeader.setOnClickListener(ignored -> appSheet(sectionApp));
            section.addView(sectionHeader);
            allRules.stream().filter(rule -> packageName.equals(rule.packageName()))
                    .forEach(rule -> ruleRow(section, rule));
            LinearLayout.LayoutParams sectionLp = new LinearLayout.LayoutParams(-1, -2);
            sectionLp.bottomMargin = ui.dp(15);
            column.addView(section, sectionLp);
        }
    }

    /**
     * Adds one rule under a separator: its identity text, a warning when it needs reselection, a
     * tappable screenshot thumbnail, and controls to switch or delete it.
     */
    private void ruleRow(LinearLayout parent, Rule rule) {
        View separator = new View(this);
        separator.setBackgroundColor(ui.line);
        parent.addView(separator, new LinearLayout.LayoutParams(-1, ui.dp(1)));
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        row.setPadding(ui.dp(16), ui.dp(15), ui.dp(12), ui.dp(16));

        LinearLayout details = ui.column();
        TextView identity = ui.text(rule.identity(), 11, ui.text, false);
        identity.setTypeface(Typeface.MONOSPACE);
        identity.setTextIsSelectable(true);
        details.addView(identity);
        if (rule.needsReselection()) {
            TextView warning = ui.text("旧定位信息不足，已暂停。请重新选择组件。",
                    11, ui.muted, false);
            warning.setPadding(0, ui.dp(6), 0, 0);
            details.addView(warning);
        }
        FrameLayout wrap = new FrameLayout(this);
        wrap.setBackground(ui.shape(ui.soft, 12));
        wrap.setClipToOutline(true);
        ImageView screenshot = new ImageView(this);
        screenshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        screenshot.setContentDescription("查看 " + rule.identity() + " 的组件截图");
        wrap.addView(screenshot, new FrameLayout.LayoutParams(-1, -1));
        TextView view = ui.text("查看原图", 10, ui.muted, false);
        view.setPadding(ui.dp(7), 0, ui.dp(7), 0);
        view.setBackground(ui.shape(ui.surface, 7));
        FrameLayout.LayoutParams viewLp = new FrameLayout.LayoutParams(-2, ui.dp(24), Gravity.RIGHT | Gravity.BOTTOM);
        viewLp.setMargins(0, 0, ui.dp(5), ui.dp(5));
        wrap.addView(view, viewLp);
        // Tapping the thumbnail opens the full screenshot, passing the rule id as the only extra.
        wrap.setOnClickListener(ignored -> startActivity(new Intent(this, ScreenshotActivity.class)
                .putExtra("rule_id", rule.id())));
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(-1, ui.dp(88));
        imageLp.topMargin = ui.dp(10);
        details.addView(wrap, imageLp);
        // Loading starts only after the image view exists, since the result is set on that view.
        thumbnail(rule, screenshot);
        row.addView(details, new LinearLayout.LayoutParams(0, -2, 1));

        Switch toggle = toggle(rule.enabled(),
                checked -> store.setRuleEnabled(rule.packageName(), rule.id(), checked));
        // Rules that need reselection keep their stored state but cannot be switched here.
        if (rule.needsReselection()) {
            toggle.setEnabled(false);
            toggle.setAlpha(0.4f);
            toggle.setContentDescription("旧规则需重新选择组件");
        }
        LinearLayout controls = ui.column();
        controls.addView(toggle, new LinearLayout.LayoutParams(ui.dp(50), ui.dp(48)));
        TextView delete = ui.text("删除", 11, ui.muted, false);
        delete.setGravity(Gravity.CENTER);
        delete.setContentDescription("删除规则 " + rule.id());
        delete.setOnClickListener(ignored -> confirmSheet("删除这条规则？", rule.identity() +
                "\n规则和对应的组件截图将一并删除。", "取消", "删除", () -> {
                    // The page is rebuilt after both success and failure, so the list matches
                    // whatever the store now holds.
                    try { store.deleteRule(rule.packageName(), rule.id()); render(); }
                    catch (RuntimeException exception) { toast(exception.getMessage()); render(); }
                }));
        controls.addView(delete, new LinearLayout.LayoutParams(ui.dp(50), ui.dp(36)));
        LinearLayout.LayoutParams controlLp = new LinearLayout.LayoutParams(ui.dp(50), -2);
        controlLp.leftMargin = ui.dp(10);
        row.addView(controls, controlLp);
        parent.addView(row);
    }

    /**
     * Shows the rule's screenshot from the cache at once if present; otherwise it decodes a
     * downsized copy on the executor and posts it back. The view is tagged with the screenshot
     * key, and the posted bitmap is applied only if that tag still matches and the activity is
     * alive.
     */
    private void thumbnail(Rule rule, ImageView view) {
        Bitmap cached = thumbnails.get(rule.screenshot());
        if (cached != null) { view.setImageBitmap(cached); return; }
        view.setTag(rule.screenshot());
        io.execute(() -> {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass reads only the image size, so the sample factor can be chosen
                // without decoding the full bitmap.
                bounds.inJustDecodeBounds = true;
                String file = store.screenshotFile(rule.screenshot()).getAbsolutePath();
                BitmapFactory.decodeFile(file, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the factor until the longer side fits within ui.dp(500). If that value
                // is 1500 px, a 1080×2400 image gives 2400/1 = 2400, so the factor becomes 2;
                // 2400/2 = 1200 fits, so it decodes at about 540×1200. An unreadable file leaves
                // the bounds at -1, so the loop stops at 1 and decoding returns null.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > ui.dp(500))
                    options.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeFile(file, options);
                // Only successful decodes are cached and posted; on a null result the view stays
                // blank.
                if (bitmap != null) thumbnails.put(rule.screenshot(), bitmap);
                if (bitmap != null) main.post(() -> {
                    if (!isDestroyed() && rule.screenshot().equals(view.getTag()))
                        view.setImageBitmap(bitmap);
                });
            } catch (RuntimeException exception) {
                // A read failure only changes the content description; no error is shown.
                main.post(() -> view.setContentDescription("截图暂时无法读取"));
            }
        });
    }

    /**
     * Builds the settings page from grouped cards: community links, rule backup and framework
     * manager, with a version footer.
     */
    private void settingsPage() {
        heading("设置", null);
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = ui.column();
        column.setPadding(0, 0, 0, ui.dp(24));
        scroll.addView(column);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout community = settingsGroup(column, "社区");
        communityCard(community, "Telegram 频道", R.string.telegram_channel_url);
        settingsDivider(community);
        communityCard(community, "Telegram 群组", R.string.telegram_group_url);

        LinearLayout backup = settingsGroup(column, "规则备份");
        settingsCard(backup, "import", "导入规则", "选择要导入规则的应用",
                this::openRuleBackup);
        settingsDivider(backup);
        settingsCard(backup, "export", "导出规则", "按应用备份规则和截图",
                this::selectExportRules);

        LinearLayout framework = settingsGroup(column, "框架");
        settingsCard(framework, "settings", "LSPosed 管理器", "模块与作用域",
                this::openManager);
        TextView footer = ui.text("界律 " + BuildConfig.VERSION_NAME + "\n" + BuildConfig.APPLICATION_ID, 11, ui.muted, false);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, ui.dp(14), 0, ui.dp(12));
        column.addView(footer);
    }

    /**
     * Adds a small section title and returns the rounded container that the caller fills with
     * cards and dividers.
     */
    private LinearLayout settingsGroup(LinearLayout column, String title) {
        TextView heading = ui.text(title, 12, ui.muted, true);
        heading.setPadding(ui.dp(14), ui.dp(14), 0, ui.dp(8));
        column.addView(heading);
        LinearLayout body = ui.column();
        body.setBackground(ui.shape(ui.surface, 22));
        body.setClipToOutline(true);
        column.addView(body, new LinearLayout.LayoutParams(-1, -2));
        return body;
    }

    private void settingsDivider(LinearLayout group) {
        View divider = new View(this);
        divider.setBackgroundColor(ui.line);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, ui.dp(1));
        // The 64dp left margin equals the card padding of 14dp plus the 38dp icon plus the 12dp
        // text margin, so the divider starts where the card text starts.
        layout.setMargins(ui.dp(64), 0, ui.dp(16), 0);
        group.addView(divider, layout);
    }

    /**
     * With a null action, the card gets no chevron and is not clickable.
     */
    private void settingsCard(LinearLayout column, String icon, String title, String body,
                              Runnable action) {
        LinearLayout card = ui.row();
        card.setPadding(ui.dp(14), ui.dp(11), ui.dp(14), ui.dp(11));
        card.setMinimumHeight(ui.dp(66));
        View gear = ui.icon(icon, ui.blue);
        gear.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        gear.setBackground(ui.shape(ui.tint, 13));
        card.addView(gear, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38)));
        LinearLayout labels = ui.column();
        labels.addView(ui.text(title, 16, ui.text, true));
        labels.addView(ui.text(body, 12, ui.muted, false));
        LinearLayout.LayoutParams labelsLp = new LinearLayout.LayoutParams(0, -2, 1);
        labelsLp.leftMargin = ui.dp(12);
        card.addView(labels, labelsLp);
        if (action != null) {
            card.addView(ui.icon("chevron", ui.muted),
                    new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
            ui.clickable(card, ui.surface, 0, action);
        }
        column.addView(card);
    }

    private void communityCard(LinearLayout column, String title, int urlResId) {
        // The link string is trimmed; an empty value leaves the card inert and marked as not yet
        // available.
        String url = getString(urlResId).trim();
        settingsCard(column, "telegram", title,
                url.isEmpty() ? "待开放" : "在 Telegram 中打开",
                url.isEmpty() ? null : () -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (RuntimeException exception) { toast("无法打开 Telegram 链接"); }
                });
    }

    private void openRuleBackup() {
        // Any MIME type is allowed, so backups saved under other types can still be picked.
        pickDocument(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), OPEN_RULES);
    }
    /**
     * Lets the user choose packages to export, stores the choice in pendingExport, then asks the
     * system where to save the JSON file.
     */
    private void selectExportRules() {
        List<BackupApp> available = backupApps(store.allRules());
        if (available.isEmpty()) { toast("暂无可导出的规则"); return; }
        selectBackupApps("导出规则", "导出", available, packages -> {
            pendingExport = new ArrayList<>(packages);
            pickDocument(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "界律规则.json"), SAVE_RULES);
        });
    }
    /**
     * Counts rules per package and sorts by label, then by package name. For example, rules for
     * packages a, a and b give a with 2 and b with 1. Labels fall back to package names for
     * packages not in the app list, and they are compared in plain String order, not with the
     * collator used for the app list.
     */
    private List<BackupApp> backupApps(List<Rule> storedRules) {
        return storedRules.stream()
                .collect(Collectors.groupingBy(Rule::packageName, Collectors.counting()))
                .entrySet().stream().map(entry -> new BackupApp(entry.getKey(),
                        label(entry.getKey()), entry.getValue()))
                .sorted(Comparator.comparing(BackupApp::label).thenComparing(BackupApp::packageName))
                .toList();
    }

    /**
     * Multi-select sheet. The checked array is shared by the list rows, the select-all button, row
     * taps and the confirm button, and refreshSelection redraws everything that depends on it.
     */
    private void selectBackupApps(String heading, String action, List<BackupApp> applications,
                                  Consumer<List<String>> confirm) {
        boolean[] checked = new boolean[applications.size()];
        Dialog dialog = newDialog();
        LinearLayout sheet = sheetContent();
        sheet.addView(ui.text(heading, 24, ui.text, true));
        LinearLayout header = ui.row();
        TextView summary = ui.text("", 13, ui.muted, false);
        header.addView(summary, new LinearLayout.LayoutParams(0, -2, 1));
        // Starts with an empty action; the real handler is set further down, once refreshSelection
        // exists.
        TextView selectAll = ui.button("全选", false, () -> {});
        header.addView(selectAll);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, -2);
        headerLp.setMargins(0, ui.dp(8), 0, ui.dp(8));
        sheet.addView(header, headerLp);
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return applications.size(); }
            @Override public BackupApp getItem(int position) { return applications.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View old, ViewGroup parent) {
                BackupApp application = getItem(position);
                LinearLayout entry = ui.row();
                entry.setMinimumHeight(ui.dp(64));
                entry.setPadding(ui.dp(12), ui.dp(8), ui.dp(6), ui.dp(8));
                LinearLayout labels = ui.column();
                labels.addView(ui.text(application.label(), 15, ui.text, true));
                labels.addView(ui.text(application.ruleCount() + " 条规则", 12, ui.muted, false));
                entry.setContentDescription(application.label() + "，" + application.ruleCount()
                        + " 条规则，" + (checked[position] ? "已选中" : "未选中"));
                entry.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
                CheckBox box = new CheckBox(MainActivity.this);
                box.setFocusable(false);
                box.setClickable(false);
                box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                box.setButtonTintList(new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}},
                        new int[]{ui.blue, ui.muted}));
                box.setChecked(checked[position]);
                entry.addView(box);
                entry.setBackgroundColor(checked[position] ? ui.tint : ui.surface);
                return entry;
            }
        };
        ListView list = new ListView(this);
        list.setBackground(ui.shape(ui.bg, 16));
        list.setClipToOutline(true);
        list.setDivider(null);
        list.setAdapter(adapter);
        // The list is capped at half the window height minus 30dp, but never below 64dp, and
        // otherwise sized to 64dp per row. For example, 3 apps need 192dp when that is under the
        // cap. A window not yet laid out has height 0, so the cap falls to 64dp.
        int maxListHeight = Math.max(ui.dp(64),
                getWindow().getDecorView().getHeight() / 2 - ui.dp(30));
        sheet.addView(list, new LinearLayout.LayoutParams(-1,
                Math.min(maxListHeight, ui.dp(64) * applications.size())));
        TextView confirmButton = ui.button(action, true, () -> {
            ArrayList<String> selected = new ArrayList<>();
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) selected.add(applications.get(i).packageName());
            }
            // An empty selection is ignored here as well as by disabling the button.
            if (selected.isEmpty()) return;
            dialog.dismiss();
            confirm.accept(selected);
        });
        addSheetActions(sheet, ui.button("取消", false, dialog::dismiss), confirmButton);
        Runnable refreshSelection = () -> {
            int selected = 0;
            for (boolean value : checked) if (value) selected++;
            summary.setText("已选 " + selected + " / " + checked.length + " 个应用");
            selectAll.setText(selected == checked.length ? "取消全选" : "全选");
            confirmButton.setEnabled(selected > 0);
            confirmButton.setAlpha(selected > 0 ? 1 : 0.42f);
            adapter.notifyDataSetChanged();
        };
        selectAll.setOnClickListener(view -> {
            // The button's current text decides the action: "全选" checks every row, and any other
            // text clears them all.
            Arrays.fill(checked, "全选".contentEquals(selectAll.getText()));
            refreshSelection.run();
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            checked[position] = !checked[position];
            refreshSelection.run();
        });
        // The first run fills the summary and button state before the sheet is shown.
        refreshSelection.run();
        showSheet(dialog, sheet);
    }

    /**
     * The OPENABLE category limits the picker to documents that can be opened as streams. If no
     * picker can start, the pending export is dropped.
     */
    private void pickDocument(Intent intent, int request) {
        try {
            startActivityForResult(intent.addCategory(Intent.CATEGORY_OPENABLE), request);
        } catch (RuntimeException exception) {
            pendingExport = null;
            toast("无法打开系统文件选择器");
        }
    }

    /**
     * A cancelled pick or missing data gives a null uri. An import reads the file on the executor,
     * returns to the main thread to let the user choose packages, then imports the chosen subset
     * back on the executor.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (request == OPEN_RULES && uri != null) backupTask("读取失败", () -> {
            List<RuleBackup.Entry> backupRules;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                backupRules = RuleBackup.read(input);
            }
            main.post(() -> {
                if (isDestroyed()) return;
                // Packages in the backup that are not installed are listed under their package
                // name.
                List<BackupApp> backupPackages = backupApps(backupRules.stream()
                        .map(RuleBackup.Entry::rule).toList());
                selectBackupApps("导入规则", "导入", backupPackages, selected ->
                        backupTask("导入失败", () -> {
                            Set<String> allowed = Set.copyOf(selected);
                            List<RuleBackup.Entry> subset = backupRules.stream()
                                    .filter(entry -> allowed.contains(entry.rule().packageName()))
                                    .toList();
                            // importRules reports how many entries were added; the rest of the
                            // subset is reported as skipped duplicates.
                            int imported = store.importRules(subset);
                            main.post(() -> toast("已导入 " + imported + " 条规则，跳过 "
                                    + (subset.size() - imported) + " 条重复规则"));
                        }));
            });
        });
        else if (request == SAVE_RULES) {
            // The selection is taken and cleared for any SAVE_RULES result, so a cancelled save
            // does not leave a stale export behind.
            ArrayList<String> selected = pendingExport;
            pendingExport = null;
            if (uri != null && selected != null) backupTask("导出失败", () -> {
                Set<String> allowed = Set.copyOf(selected);
                List<Rule> exported = store.allRules().stream()
                        .filter(rule -> allowed.contains(rule.packageName())).toList();
                // If any selected package has no rules left, fewer distinct packages are found and
                // the export stops. For example, 3 selected packages with rules found for only 2
                // gives 2 ≠ 3.
                if (exported.stream().map(Rule::packageName).distinct().count() != allowed.size())
                    throw new IllegalStateException("所选应用的规则已变更，请重新选择");
                byte[] payload = RuleBackup.encode(store, exported);
                // Mode "wt" truncates an existing file, so an overwrite leaves no old bytes
                // behind.
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    RuleBackup.write(output, payload);
                }
                main.post(() -> toast("已导出 " + exported.size() + " 条规则"));
            });
        }
    }

    /**
     * Unlike Runnable, this allows checked exceptions, so stream and parsing errors reach
     * backupTask's handler.
     */
    private interface BackupTask { void run() throws Exception; }
    /**
     * Runs task on the executor and shows the given prefix in a toast on failure, followed by the
     * exception message when there is one.
     */
    private void backupTask(String error, BackupTask task) {
        io.execute(() -> {
            try {
                task.run();
            } catch (Exception exception) {
                main.post(() -> toast(error + (exception.getMessage() == null ? "" :
                        "：" + exception.getMessage())));
            }
        });
    }

    private void activationDialog() {
        confirmSheet("需要先激活界律", "在 LSPosed 中启用界律，再返回申请作用域授权。",
                "稍后", "打开 LSPosed", this::openManager);
    }

    /**
     * Opens the LSPosed manager by its package name; a missing launch intent or a failed start is
     * only reported in a toast.
     */
    private void openManager() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("org.lsposed.manager");
        if (intent == null) {
            toast("未找到 LSPosed 管理器，请从系统通知或桌面入口打开");
            return;
        }
        try {
            startActivity(intent);
        } catch (RuntimeException exception) {
            toast("无法打开管理器");
        }
    }

    private void appInfo(String packageName) {
        // Opens the system app details screen for the package through a package: URI.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName)));
    }

    private void toast(String text) {
        // Toasts may be posted from background work, so they are dropped once the activity is
        // destroyed.
        if (!isDestroyed()) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * frameworkChanged is the instance registered with app.observe, so the same reference can be
     * passed to unobserve. refreshTask is a separate fixed reference so removeCallbacks can cancel
     * a pending debounced refresh.
     */
    private final Runnable frameworkChanged = this::refresh;
    private final Runnable refreshTask = this::refresh;
    // Debounces refreshes caused by rule or enabled-state preference changes.
    private final SharedPreferences.OnSharedPreferenceChangeListener preferencesChanged =
            (preferences, key) -> {
                // Keys may be null, for example when preferences are cleared, so they are checked
                // before matching. Each matching change cancels the pending refresh and schedules
                // a new one 120 ms later, so writes at 0, 50 and 100 ms lead to a single refresh
                // at 220 ms.
                if (key != null && (key.startsWith("rules:") || key.startsWith("enabled:"))) {
                    main.removeCallbacks(refreshTask);
                    main.postDelayed(refreshTask, 120);
                }
            };
}
