/*
 * Runs an on-screen editor layered over the activity's decor view. The user browses, switches to
 * select mode and taps a native view, a Compose semantics node or a Flutter semantics node, then
 * widens or narrows that choice and captures it as a screenshot plus a removal rule saved through
 * HookRuntime. All selection state lives in shared fields. Touch handlers and async callbacks
 * change those fields, then call refresh, which rebuilds every button, hint and highlight from
 * them. A capture sets saving, hides the layer for two frames, copies pixels with PixelCopy and
 * checks again that the selection is unchanged. It then encodes a PNG on the io executor and saves
 * it. Flutter matches resolve in the background; a generation counter makes sure that only the
 * result for the current pick is applied.
 */
package com.rallavan.jxyn.hook;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallavan.jxyn.FlutterAnchor;
import com.rallavan.jxyn.FlutterListMatch;
import com.rallavan.jxyn.Rule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A full-window FrameLayout, so the toolbar can sit at the bottom with gravity and onDraw can dim
 * everything outside the highlighted bounds.
 */
final class EditorLayer extends FrameLayout {
    private final Activity activity;
    private final HookRuntime runtime;
    private final ViewGroup decor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int blue = Color.rgb(35, 108, 245);
    private final int foreground;
    private final int muted;
    private final int panel;
    private final LinearLayout toolbar;
    private final TextView browseButton;
    private final TextView selectButton;
    private final TextView scopeHint;
    private final TextView hint;
    private final LinearLayout scopeActions;
    private final TextView smallerButton;
    private final TextView parentButton;
    private final LinearLayout actions;
    private final TextView removeButton;
    private final TextView undoButton;
    private final TextView restartButton;

    /**
     * True in select mode. It decides whether taps are stolen for picking, whether the scope and
     * action rows show, and whether a highlight is drawn.
     */
    private boolean selecting;
    /**
     * The native view currently highlighted. It stays null for Compose and Flutter picks, and
     * refresh drops it once it is detached from the window.
     */
    private View selected;
    /**
     * Stack of narrower native selections: selectParent pushes the current view and selectSmaller
     * pops it back.
     */
    private final ArrayDeque<View> selectionHistory = new ArrayDeque<>();
    /**
     * The renderer that flutterSelection was opened on; a tap on a different renderer closes the
     * old selection first.
     */
    private View flutterRenderer;
    private FlutterSelection flutterSelection;
    private FlutterSelection.Node flutterNode;
    private FlutterAnchor flutterAnchor;
    private FlutterListMatch flutterMatch;
    /**
     * Stack of narrower Flutter picks, each kept with its anchor so that narrowing restores both.
     */
    private final ArrayDeque<FlutterSelection.Pick> flutterHistory = new ArrayDeque<>();
    /**
     * Bumped on every setFlutterPick; a background match result is applied only if the counter
     * still equals the value captured when it started.
     */
    private long flutterMatchGeneration;
    /**
     * True while a background Flutter match is running, which makes flutterHint report that it is
     * still locating.
     */
    private boolean checkingFlutter;
    private boolean flutterHit;
    private boolean composeHit;
    private ComposeSelection.Pick composePick;
    private boolean composeRemovable;
    /**
     * The view that nativeMatch was last resolved for, so refresh only repeats the full-hierarchy
     * resolve when the selection actually changes.
     */
    private View matchTarget;
    private NativeMatch nativeMatch;
    /**
     * Token for the delayed Flutter retry; any later tap or closeFlutterSelection increments it,
     * and a stale retry then does nothing.
     */
    private int flutterTap;
    /**
     * Set for the whole of a capture or restart; while set, button clicks are ignored and the
     * layer swallows every touch.
     */
    private boolean saving;
    /**
     * Decided on ACTION_DOWN and kept for the rest of the gesture, so one gesture is either a pick
     * or a toolbar interaction, never both.
     */
    private boolean pickingGesture;
    /**
     * Raw Y position and toolbar translation at the start of a grip drag; moves are measured
     * relative to both.
     */
    private float dragStart;
    private float translationStart;

    /**
     * Ranking key for a tap candidate: whether it paints, its visible area in pixels and its
     * number of parent hops up to decor.
     */
    private record Hit(View view, boolean painted, long area, int depth) {
    }

    /**
     * Description is shown as the hint; a null draft means the view cannot be removed, which both
     * the remove button and capture check.
     */
    private record NativeMatch(String description, Rule draft) {
    }

    EditorLayer(Activity activity, HookRuntime runtime) {
        super(activity);
        this.activity = activity;
        this.runtime = runtime;
        decor = (ViewGroup) activity.getWindow().getDecorView();
        setTag(ViewIdentity.OVERLAY_TAG);
        // A high elevation keeps the overlay drawn above sibling content that has a lower Z within
        // the decor.
        setElevation(dp(64));
        // FrameLayout skips onDraw by default, and the selection highlight is painted there.
        setWillNotDraw(false);
        // Dark mode is read from the night bits of uiMode and picks the foreground, muted and
        // panel colors below.
        boolean dark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        foreground = dark ? Color.rgb(242, 244, 248) : Color.rgb(27, 31, 38);
        muted = dark ? Color.rgb(166, 174, 185) : Color.rgb(111, 120, 132);
        panel = dark ? Color.rgb(34, 39, 47) : Color.WHITE;
        toolbar = new LinearLayout(activity);
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setPadding(dp(12), dp(6), dp(12), dp(10));
        toolbar.setBackground(background(panel, 24));
        toolbar.setElevation(dp(12));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        params.setMargins(dp(14), 0, dp(14), dp(20));
        addView(toolbar, params);
        FrameLayout dragBar = new FrameLayout(activity);
        View grip = new View(activity);
        grip.setBackground(background(dark ? 0xFF515965 : 0xFFD4D9E1, 4));
        dragBar.addView(grip, new FrameLayout.LayoutParams(dp(34), dp(4), Gravity.CENTER));
        toolbar.addView(dragBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(18)));
        dragBar.setContentDescription("上下拖动编辑工具条");
        // The listener always returns true so the drag bar consumes its gesture. Translation is
        // clamped between dp(10) downward and an upward limit of the layer height minus the
        // toolbar height minus dp(40), which keeps the toolbar on screen.
        dragBar.setOnTouchListener((handle, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragStart = event.getRawY();
                translationStart = toolbar.getTranslationY();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float target = translationStart + event.getRawY() - dragStart;
                toolbar.setTranslationY(Math.max(-getHeight() + toolbar.getHeight() + dp(40),
                        Math.min(dp(10), target)));
            }
            return true;
        });
        LinearLayout row = row();
        browseButton = button("浏览", row, () -> mode(false));
        selectButton = button("选择", row, () -> mode(true));
        // Finishing passes the application context, so the call does not hold this activity.
        button("完成", row, () -> runtime.finish(activity.getApplicationContext()));
        toolbar.addView(row);
        scopeHint = new TextView(activity);
        scopeHint.setTextSize(12);
        scopeHint.setTextColor(blue);
        scopeHint.setMaxLines(2);
        scopeHint.setEllipsize(TextUtils.TruncateAt.END);
        scopeHint.setPadding(dp(5), dp(8), dp(5), 0);
        toolbar.addView(scopeHint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        hint = new TextView(activity);
        hint.setTextSize(11);
        hint.setTextColor(muted);
        hint.setMaxLines(2);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        hint.setPadding(dp(5), dp(7), dp(5), dp(8));
        toolbar.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        scopeActions = row();
        smallerButton = button("缩小范围", scopeActions, this::selectSmaller);
        parentButton = button("扩大范围", scopeActions, this::selectParent);
        toolbar.addView(scopeActions);
        actions = row();
        removeButton = button("移除所选", actions, this::capture);
        // Undo does not depend on the current selection; refresh enables it from runtime.canUndo.
        undoButton = button("撤销", actions, () -> runtime.undo(activity));
        toolbar.addView(actions);
        LinearLayout flutterRow = row();
        restartButton = button("重开应用", flutterRow, this::restartFlutter);
        toolbar.addView(flutterRow);
        // Sets the initial visibilities and colors; without it the selection rows would show in
        // browse mode until the first refresh.
        refresh();
        // Root insets only exist after attachment, so this is posted. It replaces the
        // constructor's dp(20) bottom margin with dp(18) plus the system bottom inset so the
        // toolbar clears the navigation bar.
        post(() -> {
            WindowInsets insets = getRootWindowInsets();
            if (insets != null) {
                LayoutParams parameters = (LayoutParams) toolbar.getLayoutParams();
                parameters.bottomMargin = dp(18) + insets.getSystemWindowInsetBottom();
                toolbar.setLayoutParams(parameters);
            }
        });
    }

    /**
     * Converts dp to pixels and rounds; at density 2.75, dp(12) gives 33 and dp(42) gives 116.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.HORIZONTAL);
        return value;
    }

    /**
     * Builds an equally weighted toolbar button. The click is dropped while saving, on top of the
     * enabled state that refresh sets.
     */
    private TextView button(String value, LinearLayout row, Runnable action) {
        TextView result = new TextView(activity);
        result.setText(value);
        result.setTextSize(13);
        result.setTextColor(foreground);
        result.setGravity(Gravity.CENTER);
        result.setContentDescription(value);
        result.setMinHeight(dp(42));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(42), 1.0F);
        params.setMargins(dp(2), 0, dp(2), 0);
        row.addView(result, params);
        result.setOnClickListener(view -> {
            if (!saving) {
                action.run();
            }
        });
        return result;
    }

    /**
     * Switching mode drops every native, Compose and Flutter selection, including both history
     * stacks, so no stale highlight carries over.
     */
    private void mode(boolean selecting) {
        this.selecting = selecting;
        selected = null;
        flutterHit = false;
        composeHit = false;
        composePick = null;
        composeRemovable = false;
        closeFlutterSelection();
        selectionHistory.clear();
        refresh();
    }

    /**
     * The one place where state becomes UI; call it after any field change so buttons, texts and
     * the highlight stay consistent.
     */
    void refresh() {
        // A view removed from the window cannot be measured or captured, so the selection and its
        // history are dropped.
        if (selected != null && !selected.isAttachedToWindow()) {
            selected = null;
            selectionHistory.clear();
        }
        // The restart button shows when Flutter rules are pending, or when a Flutter surface was
        // tapped, the editor is not loaded and the runtime allows a restart for editing.
        boolean canRestartForEdit = flutterHit && !runtime.flutterEditor.available()
                && runtime.flutterEditor.canRestartForEdit();
        boolean pendingFlutterRules = runtime.hasFlutterChanges();
        restartButton.setVisibility(pendingFlutterRules || canRestartForEdit
                ? View.VISIBLE : View.GONE);
        restartButton.setText(pendingFlutterRules ? "重开并应用规则" : "重开进入编辑");
        restartButton.setContentDescription(restartButton.getText());
        actions.setVisibility(selecting ? View.VISIBLE : View.GONE);
        scopeActions.setVisibility(selecting ? View.VISIBLE : View.GONE);
        scopeHint.setVisibility(selecting ? View.VISIBLE : View.GONE);
        browseButton.setTextColor(selecting ? muted : blue);
        selectButton.setTextColor(selecting ? blue : muted);
        browseButton.setBackground(background(selecting ? panel : 0x18236CF5, 13));
        selectButton.setBackground(background(selecting ? 0x18236CF5 : panel, 13));
        removeButton.setBackground(background(blue, 13));
        removeButton.setTextColor(Color.WHITE);
        // For a Flutter pick the parent comes from flutterSelection, which is non-null whenever
        // flutterNode is, because nodes are only set from its picks; otherwise the native parent
        // walk decides.
        parentButton.setEnabled(!saving && (flutterNode == null
                ? parentSelection() != null : flutterSelection.parent(flutterNode) != null));
        smallerButton.setEnabled(!saving && (!selectionHistory.isEmpty() || !flutterHistory.isEmpty()));
        smallerButton.setAlpha(smallerButton.isEnabled() ? 1 : 0.4f);
        // resolveNativeMatch snapshots the whole hierarchy, so it runs only when the selection
        // changes rather than on every refresh.
        if (matchTarget != selected) {
            matchTarget = selected;
            nativeMatch = selected == null ? null : resolveNativeMatch(selected);
        }
        // With && binding tighter than ||, removal is available for a removable Compose pick, a
        // native match that has a draft, or a resolved Flutter match.
        boolean matchAvailable = composeRemovable || nativeMatch != null
                && nativeMatch.draft != null || flutterMatch != null;
        removeButton.setEnabled(matchAvailable && !saving);
        removeButton.setAlpha(matchAvailable ? 1 : 0.4f);
        parentButton.setAlpha(parentButton.isEnabled() ? 1 : 0.4f);
        undoButton.setEnabled(!saving && runtime.canUndo());
        undoButton.setAlpha(undoButton.isEnabled() ? 1 : 0.4f);
        scopeHint.setText(composePick != null ? composeSummary() : flutterNode != null
                ? flutterSummary() : selected == null ? "点击后，只高亮一个选中范围"
                : selectionSummary());
        // Hint precedence: saving, browse mode, a Compose pick (removable, not unique, or
        // unsupported), a Compose host without a node, a Flutter node, a Flutter surface with no
        // node, no selection, then the native match description.
        hint.setText(saving ? "正在保存组件截图…" : !selecting
                ? "先正常浏览，到目标页面后点「选择」。"
                : composePick != null ? composeRemovable
                    ? "按 Compose 语义内容匹配"
                    : composePick.fingerprint().isEmpty()
                        || ComposeRules.matches(decor, composePick.fingerprint()).size() != 1
                        ? "无法唯一识别所选 Compose 组件"
                        : "当前 Compose 布局不支持移除"
                : composeHit ? "此处未找到可单独选取的 Compose 组件。"
                : flutterNode != null ? flutterHint()
                : flutterHit ? "未读取到此处的 Flutter 控件，请稍后再点。"
                : selected == null ? "想移除整块弹窗：先点弹窗内容，再点「扩大范围」。"
                : nativeMatch.description);
        // The highlight in onDraw depends on the state just changed, so a redraw is requested.
        invalidate();
    }

    /**
     * Holds saving until the runtime callback reports whether a restart was scheduled. It passes
     * true only when no Flutter rules are pending.
     */
    private void restartFlutter() {
        saving = true;
        refresh();
        runtime.restart(activity, !runtime.hasFlutterChanges(), scheduled -> {
            saving = false;
            if (!scheduled) {
                toast("未能重新打开应用，请手动重开");
            }
            refresh();
        });
    }

    /**
     * Checked in order: editor not loaded, match still running, no match found, then the ready
     * message.
     */
    private String flutterHint() {
        if (!runtime.flutterEditor.available()) {
            return "当前进程未加载 Flutter 编辑支持。";
        }
        if (checkingFlutter) {
            return "正在定位 Flutter 控件…";
        }
        if (flutterMatch == null) {
            return "当前范围无法定位到可移除的 Flutter 控件，请调整选择范围。";
        }
        return "按 Flutter 语义标签与同组结构匹配 · 重开后生效";
    }

    private String flutterSummary() {
        String kind = flutterNode.clickable() ? "Flutter 可点击节点" : "Flutter 语义节点";
        return flutterNode.label().isBlank() ? kind : kind + " · " + flutterNode.label();
    }

    private String composeSummary() {
        String kind = composePick.clickable() ? "Compose 可点击节点" : "Compose 语义节点";
        return composePick.label().isBlank() ? kind : kind + " · " + composePick.label();
    }

    /**
     * Reports the visible size in dp; a 330 × 165 px visible rect at density 2.75 shows as 120 ×
     * 60 dp. If the view is no longer visible, this returns a prompt to tap again.
     */
    private String selectionSummary() {
        Rect bounds = new Rect();
        if (!selected.getGlobalVisibleRect(bounds)) {
            return "所选组件已不可见，请重新点击";
        }
        float density = getResources().getDisplayMetrics().density;
        String size = Math.round(bounds.width() / density) + " × "
                + Math.round(bounds.height() / density) + " dp";
        String name = selected.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the superclass name is shown instead.
        if (name.isEmpty()) {
            name = selected.getClass().getSuperclass().getSimpleName();
        }
        String kind = nativeMatch.draft != null && nativeMatch.draft.isCanvasCard()
                ? "自绘列表卡片"
                : selected instanceof ViewGroup ? "容器" : "控件";
        return kind + " · " + name + " · " + size;
    }

    /**
     * Walks up from the selection and stops at decor, a Flutter renderer or a Compose host. It
     * returns the first removable ancestor whose visible rect contains the selection and is
     * strictly larger, mapped through RemovalTarget. Ancestors with exactly equal bounds are
     * skipped, so each step visibly grows.
     */
    private View parentSelection() {
        if (selected == null) {
            return null;
        }
        Rect parentBounds = new Rect();
        Rect selectedBounds = new Rect();
        if (!selected.getGlobalVisibleRect(selectedBounds)) {
            return null;
        }
        ViewParent candidate = selected.getParent();
        while (candidate instanceof View parent) {
            if (parent == decor || isFlutterRenderer(parent)
                    || ComposeSelection.isHost(parent)) {
                break;
            }
            if (ViewIdentity.removable(parent, decor) && parent.getGlobalVisibleRect(parentBounds)
                    && parentBounds.contains(selectedBounds) && !parentBounds.equals(selectedBounds)) {
                return RemovalTarget.forSelection(parent, decor);
            }
            candidate = parent.getParent();
        }
        return null;
    }

    /**
     * Pushes the current pick before switching so selectSmaller can undo it; for Flutter, the
     * scroll-into-view of the toolbar follows the new node.
     */
    private void selectParent() {
        if (flutterNode != null) {
            FlutterSelection.Pick parent = flutterSelection.parent(flutterNode);
            if (parent != null) {
                flutterHistory.addLast(new FlutterSelection.Pick(flutterNode, flutterAnchor));
                setFlutterPick(parent);
                refresh();
                revealFlutterSelection();
            }
            return;
        }
        View parent = parentSelection();
        if (parent != null) {
            selectionHistory.addLast(selected);
            selected = parent;
            refresh();
        }
    }

    private void selectSmaller() {
        // Flutter history is checked first; it is only non-empty while a Flutter node is selected,
        // because every native or mode change clears it.
        if (!flutterHistory.isEmpty()) {
            setFlutterPick(flutterHistory.removeLast());
            refresh();
            revealFlutterSelection();
            return;
        }
        if (selectionHistory.isEmpty()) {
            return;
        }
        selected = selectionHistory.removeLast();
        refresh();
    }

    /**
     * In select mode, a down event outside the toolbar's visible rect starts a picking gesture and
     * is stolen from the toolbar; taps inside it go to the buttons. While saving, every event is
     * intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Rect toolbarBounds = new Rect();
            pickingGesture = selecting && (!toolbar.getGlobalVisibleRect(toolbarBounds)
                    || !toolbarBounds.contains((int) event.getRawX(), (int) event.getRawY()));
        }
        return saving || pickingGesture;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a picking gesture the event is consumed only while saving, which blocks
        // interaction with the app during a capture.
        if (!pickingGesture || !selecting || saving) {
            return saving;
        }
        // Picking happens on ACTION_UP; returning true for the down and move events keeps the
        // gesture arriving here.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            // With that ranking, a painted 400 × 400 card beats an unpainted 100 × 100 wrapper
            // under the finger, and between two painted views of equal area the deeper one wins.
            ViewIdentity.Snapshot snapshot = ViewIdentity.snapshot(decor);
            // Prefer painted views, then the smallest area, then the deepest view.
            View picked = snapshot.views().stream()
                    .filter(view -> view.isShown() && ViewIdentity.removable(view, decor))
                    .map(view -> hit(view, x, y))
                    .filter(found -> found != null)
                    .min(Comparator.comparing((Hit found) -> found.painted).reversed()
                            .thenComparingLong(found -> found.area)
                            .thenComparing(Comparator
                                    .comparingInt((Hit found) -> found.depth).reversed()))
                    .map(found -> found.view)
                    .orElse(null);
            // Compose hosts are resolved to a semantics node at the tap point. Such a pick is
            // removable only if its layout is supported and its fingerprint matches exactly one
            // node in the window.
            composeHit = picked != null && ComposeSelection.isHost(picked);
            composePick = composeHit ? ComposeSelection.pick(picked, x, y) : null;
            composeRemovable = composePick != null
                    && ComposeRules.supported(composePick)
                    && ComposeRules.matches(decor, composePick.fingerprint()).size() == 1;
            // Only plain native views are remapped through RemovalTarget; Compose hosts and
            // Flutter renderers keep the rendering view so their own pickers see it.
            if (picked != null && !composeHit && !isFlutterRenderer(picked)) {
                picked = RemovalTarget.forSelection(picked, decor);
            }
            flutterHit = picked != null && isFlutterRenderer(picked);
            // Compose and Flutter picks leave selected null, so onDraw and capture take their own
            // branches.
            selected = picked == null || flutterHit || composeHit ? null
                    : preferStableId(picked, snapshot);
            if (flutterHit) {
                selectFlutter(picked, x, y);
            } else {
                closeFlutterSelection();
            }
            selectionHistory.clear();
            refresh();
            // A new tap resets native narrowing history and, if the pick is in Flutter, may move
            // the toolbar off the node.
            revealFlutterSelection();
        }
        return true;
    }

    /**
     * Reuses the open FlutterSelection when the same renderer is tapped again. If the first pick
     * finds no node, one retry is posted after 250 ms; the tap token cancels it when another tap,
     * a mode switch or a close happens first.
     */
    private void selectFlutter(View renderer, int x, int y) {
        flutterHistory.clear();
        if (flutterRenderer != renderer) {
            closeFlutterSelection();
            flutterRenderer = renderer;
        }
        if (flutterSelection == null) {
            flutterSelection = FlutterSelection.open(renderer);
        }
        setFlutterPick(flutterSelection == null ? null : flutterSelection.pick(x, y));
        int tap = ++flutterTap;
        if (flutterNode == null && flutterSelection != null) {
            postDelayed(() -> {
                if (selecting && flutterTap == tap && flutterSelection != null) {
                    setFlutterPick(flutterSelection.pick(x, y));
                    refresh();
                    revealFlutterSelection();
                }
            }, 250);
        }
    }

    /**
     * Central setter for the Flutter pick. It restarts the 300 ms follow loop only for a non-null
     * node and clears any old match. It launches a background resolve only when the anchor has
     * neighbors and the editor is available.
     */
    private void setFlutterPick(FlutterSelection.Pick pick) {
        removeCallbacks(followFlutterSelection);
        flutterNode = pick == null ? null : pick.node();
        if (flutterNode != null) {
            postDelayed(followFlutterSelection, 300);
        }
        flutterAnchor = pick == null ? null : pick.anchor();
        flutterMatch = null;
        FlutterSelection.Node pickedNode = flutterNode;
        long generation = ++flutterMatchGeneration;
        checkingFlutter = flutterAnchor != null && !flutterAnchor.neighbors().isEmpty()
                && runtime.flutterEditor.available();
        if (!checkingFlutter) {
            return;
        }
        FlutterAnchor anchor = flutterAnchor;
        runtime.io.execute(() -> {
            Optional<FlutterListMatch> result = runtime.flutterEditor.resolve(anchor);
            // The result is posted back to the main handler and dropped if another pick started,
            // the node was cleared or changed id, or the layer left the window.
            runtime.main.post(() -> {
                if (flutterMatchGeneration != generation || flutterNode == null
                        || flutterNode.id() != pickedNode.id() || !isAttachedToWindow()) {
                    return;
                }
                checkingFlutter = false;
                flutterMatch = result.orElse(null);
                refresh();
            });
        });
    }

    /**
     * Kept as a single instance so removeCallbacks can cancel exactly what postDelayed queued; a
     * fresh method reference would not match.
     */
    private final Runnable followFlutterSelection = this::updateFlutterSelection;

    /**
     * Re-locates the Flutter node every 300 ms while it stays selected. If it can no longer be
     * found, the selection and its history are cleared and the loop stops, since
     * setFlutterPick(null) does not repost. While saving, relocation is skipped but polling
     * continues.
     */
    private void updateFlutterSelection() {
        if (!isAttachedToWindow() || flutterNode == null || flutterSelection == null) {
            return;
        }
        if (!saving) {
            FlutterSelection.Node updated = flutterSelection.relocate(flutterNode, flutterAnchor);
            if (updated == null) {
                flutterHistory.clear();
                setFlutterPick(null);
                refresh();
                return;
            }
            if (!updated.equals(flutterNode)) {
                flutterNode = updated;
                refresh();
                revealFlutterSelection();
            }
        }
        postDelayed(followFlutterSelection, 300);
    }

    /**
     * Posted so toolbar layout is current. It moves the toolbar only when it overlaps the node:
     * below the node if it fits above the bottom limit, otherwise at the top if it fits above the
     * node. For example, a height of 2000, a bottom inset of 100 and a dp(12) of 33 give a limit
     * of 1867; a node ending at 1200 with a 400 px toolbar fits, since 1200 + 22 + 400 = 1622.
     */
    private void revealFlutterSelection() {
        FlutterSelection.Node selectedNode = flutterNode;
        if (selectedNode == null) {
            return;
        }
        post(() -> {
            if (selectedNode != flutterNode || !selecting) {
                return;
            }
            Rect toolbarBounds = new Rect();
            if (!toolbar.getGlobalVisibleRect(toolbarBounds)
                    || !Rect.intersects(toolbarBounds, selectedNode.bounds())) {
                return;
            }
            int[] location = new int[2];
            getLocationOnScreen(location);
            int toolbarHeight = toolbar.getHeight();
            WindowInsets insets = getRootWindowInsets();
            int top = (insets == null ? 0 : insets.getSystemWindowInsetTop()) + dp(12);
            int bottom = getHeight() - (insets == null ? 0
                    : insets.getSystemWindowInsetBottom()) - dp(12);
            int nodeTop = selectedNode.bounds().top - location[1];
            int nodeBottom = selectedNode.bounds().bottom - location[1];
            if (nodeBottom + dp(8) + toolbarHeight <= bottom) {
                toolbar.setTranslationY(bottom - toolbarHeight - toolbar.getTop());
            } else if (top + toolbarHeight + dp(8) <= nodeTop) {
                toolbar.setTranslationY(top - toolbar.getTop());
            }
        });
    }

    /**
     * Incrementing flutterTap cancels a pending retry; setFlutterPick(null) stops the follow loop
     * and invalidates any running match.
     */
    private void closeFlutterSelection() {
        flutterHistory.clear();
        flutterTap++;
        if (flutterSelection != null) {
            flutterSelection.close();
        }
        flutterSelection = null;
        flutterRenderer = null;
        setFlutterPick(null);
    }

    /**
     * Closing here releases the Flutter selection and removes the posted follow and retry
     * callbacks when the overlay goes away.
     */
    @Override
    protected void onDetachedFromWindow() {
        closeFlutterSelection();
        super.onDetachedFromWindow();
    }

    /**
     * Compares class names along the superclass chain, so Flutter classes need not be loadable
     * here; it falls back to FlutterSelection.isHost for other hosts.
     */
    private static boolean isFlutterRenderer(View view) {
        for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
            switch (type.getName()) {
                case "io.flutter.embedding.android.FlutterView",
                        "io.flutter.view.FlutterView",
                        "io.flutter.embedding.android.FlutterSurfaceView",
                        "io.flutter.embedding.android.FlutterTextureView",
                        "io.flutter.embedding.android.FlutterImageView" -> { return true; }
                default -> { }
            }
        }
        return FlutterSelection.isHost(view);
    }

    /**
     * Climbs through ancestors that have exactly the same visible bounds, looking for one with a
     * unique resource id, and stops at the first ancestor whose bounds differ. The tapped view is
     * kept when it is actionable, the snapshot is incomplete or it already has a unique id.
     */
    private View preferStableId(View selected, ViewIdentity.Snapshot snapshot) {
        if (RemovalTarget.actionable(selected) || !snapshot.complete()
                || hasUniqueResourceId(selected, snapshot.views())) {
            return selected;
        }
        Rect bounds = new Rect();
        Rect parentBounds = new Rect();
        if (!selected.getGlobalVisibleRect(bounds)) {
            return selected;
        }
        ViewParent candidate = selected.getParent();
        while (candidate instanceof View parent) {
            if (parent == decor || isFlutterRenderer(parent)
                    || !parent.getGlobalVisibleRect(parentBounds)
                    || !bounds.equals(parentBounds)) {
                return selected;
            }
            if (ViewIdentity.removable(parent, decor)
                    && hasUniqueResourceId(parent, snapshot.views())) {
                return parent;
            }
            candidate = parent.getParent();
        }
        return selected;
    }

    /**
     * An empty id never counts. limit(2) stops the scan at the second shown match, so the result
     * is true only for exactly one shown view with this id.
     */
    private static boolean hasUniqueResourceId(View view, List<View> views) {
        String resourceId = ViewIdentity.resourceId(view);
        return !resourceId.isEmpty() && views.stream()
                .filter(View::isShown)
                .filter(candidate -> resourceId.equals(ViewIdentity.resourceId(candidate)))
                .limit(2)
                .count() == 1;
    }

    /**
     * Returns null when the tap is outside the visible rect, or when the view or any ancestor up
     * to decor has alpha at or below 0.01. It also returns null when the view neither paints nor
     * is actionable. Depth counts the parent hops to decor.
     */
    private Hit hit(View view, int x, int y) {
        Rect bounds = new Rect();
        if (!view.getGlobalVisibleRect(bounds) || !bounds.contains(x, y)) {
            return null;
        }
        View ancestor = view;
        int depth = 0;
        while (ancestor != null) {
            if (ancestor.getAlpha() <= 0.01f) {
                return null;
            }
            if (ancestor == decor) {
                break;
            }
            ViewParent parent = ancestor.getParent();
            ancestor = parent instanceof View value ? value : null;
            depth++;
        }
        boolean actionable = RemovalTarget.actionable(view);
        Drawable drawable = view instanceof ImageView image
                ? image.getDrawable() : null;
        // With && binding tighter than ||, an actionable ImageView counts as painted only when its
        // drawable is visible and not fully transparent; Compose hosts, Flutter renderers and
        // views that RemovalTarget says paint always count.
        boolean painted = ComposeSelection.isHost(view) || isFlutterRenderer(view)
                || RemovalTarget.paints(view) || actionable
                && drawable != null && drawable.isVisible() && drawable.getAlpha() > 0;
        // Area is computed in long so the width times height product cannot overflow int.
        return painted || actionable ? new Hit(view, painted,
                (long) bounds.width() * bounds.height(), depth) : null;
    }

    /**
     * The dimming is drawn with the selection clipped out, so the target stays bright. A tinted
     * fill follows, then a 6 dp white stroke under a 3 dp blue stroke, which stays visible on both
     * dark and light content.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!selecting || saving
                || selected == null && flutterNode == null && composePick == null) {
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        Rect bounds = new Rect();
        if (composePick != null) {
            if (!composePick.host().isShown()) {
                return;
            }
            bounds.set(composePick.bounds());
        } else if (flutterNode != null) {
            bounds.set(flutterNode.bounds());
        } else if (!selected.isShown() || !selected.getGlobalVisibleRect(bounds)) {
            return;
        }
        // The node and view bounds are in screen coordinates, so the overlay's own screen position
        // is subtracted before drawing.
        bounds.offset(-location[0], -location[1]);
        int saved = canvas.save();
        canvas.clipOutRect(bounds);
        canvas.drawColor(0x66000000);
        canvas.restoreToCount(saved);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x18236CF5);
        canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, dp(5), dp(5), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(6));
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, dp(5), dp(5), paint);
        paint.setStrokeWidth(dp(3));
        paint.setColor(blue);
        canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, dp(5), dp(5), paint);
        // A native view can move, for example while scrolling, so the highlight redraws each
        // frame; Flutter bounds are kept current by the follow loop instead.
        if (selected != null) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Tries a Compose pick first, then a Flutter node, then a native view. The Compose check
     * before copying requires the same pick to still be selected, to match exactly one node, and
     * to have the same layout object and bounds.
     */
    private void capture() {
        if (composePick != null && !saving) {
            if (!composeRemovable) {
                return;
            }
            ComposeSelection.Pick pick = composePick;
            Rule draft = Rule.composeDraft(runtime.packageName, activity.getClass().getName(),
                    pick.label(), pick.fingerprint());
            captureScreenshot(pick.bounds(), null, () -> {
                List<ComposeSelection.Pick> matches = ComposeRules.matches(decor, pick.fingerprint());
                return composePick == pick && matches.size() == 1
                        && matches.get(0).layout() == pick.layout()
                        && pick.bounds().equals(matches.get(0).bounds());
            }, bitmap -> encodeAndSave(draft, bitmap));
            return;
        }
        if (flutterNode != null && !saving) {
            captureFlutter();
            return;
        }
        View target = selected;
        if (target == null || saving) {
            return;
        }
        Rect bounds = new Rect();
        if (!target.getGlobalVisibleRect(bounds) || bounds.width() <= 0 || bounds.height() <= 0) {
            toast("组件已不在可见区域");
            return;
        }
        // The match is resolved again at capture time. If it now differs from the one shown
        // (record equality compares description and draft) or has no draft, the user sees the new
        // reason and must tap again.
        NativeMatch reviewed = resolveNativeMatch(target);
        if (reviewed.draft == null || !reviewed.equals(nativeMatch)) {
            nativeMatch = reviewed;
            refresh();
            toast(reviewed.draft == null ? reviewed.description
                    : "识别依据已更新，请确认后再移除");
            return;
        }
        captureScreenshot(bounds, null, () -> selected == target && target.isShown(),
                bitmap -> encodeAndSave(reviewed.draft, bitmap));
    }

    /**
     * Tries a unique resource id first. Failing that, it builds a marker from content or, if there
     * is none, from the navigation slot. With no marker, it falls back to recycler card matching,
     * which must find exactly one card that can be hidden. Otherwise, exactly one shown removable
     * view of the same class, same id if any, and same marker must match, and the fingerprint must
     * report reliable. That reliable check runs after the stream has fingerprinted the other
     * candidates with the same instance.
     */
    private NativeMatch resolveNativeMatch(View target) {
        ViewIdentity.Snapshot snapshot = ViewIdentity.snapshot(decor);
        if (!snapshot.complete()) {
            return unavailable("页面层级过大，请换一个范围");
        }
        String stableId = ViewIdentity.resourceId(target);
        if (hasUniqueResourceId(target, snapshot.views())) {
            return new NativeMatch("按稳定资源 ID 匹配\n" + stableId,
                    nativeDraft(target, stableId,
                            ViewIdentity.text(target), true, ""));
        }
        ViewFingerprint fingerprint = new ViewFingerprint();
        String content = fingerprint.of(target);
        String marker = content.isEmpty() ? fingerprint.navigationSlot(target) : content;
        String idPrefix = stableId.isEmpty() ? "无稳定 ID" : "资源 ID 重复";
        if (marker.isEmpty()) {
            RecyclerCardRules.Anchor card = runtime.recyclerCards.anchor(target);
            if (card == null) {
                return unavailable(idPrefix + "，也没有可用的内容标识");
            }
            int matches = runtime.recyclerCards.matches(snapshot.views(),
                    target.getClass().getName(), card.fingerprint()).size();
            if (matches != 1) {
                return unavailable("卡片标题无法唯一匹配");
            }
            if (!runtime.recyclerCards.canHide(target)) {
                return unavailable("当前列表无法安全移除整行");
            }
            return new NativeMatch(idPrefix + " · 按列表 ID 和绘制标题匹配\n" + card.heading(),
                    nativeDraft(target, "", card.heading(), false, card.fingerprint()));
        }
        int matches = (int) snapshot.views().stream()
                .filter(View::isShown)
                .filter(view -> view.getClass() == target.getClass()
                        && ViewIdentity.removable(view, decor))
                .filter(view -> stableId.isEmpty() || stableId.equals(ViewIdentity.resourceId(view)))
                .filter(view -> marker.equals(fingerprint.of(view))
                        || marker.equals(fingerprint.navigationSlot(view)))
                .limit(2)
                .count();
        if (matches != 1 || !fingerprint.reliable()) {
            return unavailable("组件标识无法唯一匹配");
        }
        String method = content.isEmpty()
                ? "按父容器 ID 和子项结构匹配" : "按组件内容和子项结构匹配";
        return new NativeMatch(idPrefix + " · " + method,
                nativeDraft(target, stableId, ViewIdentity.text(target), false, marker));
    }

    /**
     * Builds a Rule from the package name, activity class, resource id, view class, path from
     * decor and text; the flag passed in is the inverse of resourceMatchUnique.
     */
    private Rule nativeDraft(View target, String stableId, String text,
                             boolean resourceMatchUnique, String fingerprint) {
        return new Rule("", runtime.packageName, activity.getClass().getName(), stableId,
                target.getClass().getName(), ViewIdentity.path(target, decor),
                text, "", 0, 0, 0L, true, !resourceMatchUnique, fingerprint);
    }

    /**
     * A null draft is how refresh disables removal and how capture refuses to save.
     */
    private static NativeMatch unavailable(String reason) {
        return new NativeMatch("无法移除 · " + reason, null);
    }

    /**
     * Relocates the node once more right before copying; if it is gone, the follow step clears the
     * selection. The unchanged check repeats the relocation after the copy and requires the same
     * node. An IllegalStateException from the selection is shown as a toast.
     */
    private void captureFlutter() {
        if (flutterAnchor == null || flutterMatch == null) {
            return;
        }
        Rule draft = Rule.flutterDraft(runtime.packageName, activity.getClass().getName(),
                flutterAnchor.withListMatch(flutterMatch));
        try {
            FlutterSelection selection = flutterSelection;
            FlutterAnchor anchor = flutterAnchor;
            FlutterSelection.Node relocated = selection.relocate(flutterNode, anchor);
            if (relocated == null) {
                updateFlutterSelection();
                toast("页面已变化，请重新选择控件");
                return;
            }
            flutterNode = relocated;
            Rect bounds = relocated.bounds();
            captureScreenshot(bounds, selection.renderingSurface(bounds),
                    () -> relocated.equals(selection.relocate(relocated, anchor)),
                    bitmap -> encodeAndSave(draft, bitmap));
        } catch (IllegalStateException error) {
            toast(error.getMessage());
            refresh();
        }
    }

    /**
     * Converts screen bounds to coordinates relative to the captured root and caps the longer side
     * at 1024 px; 1200 × 600 gives a scale of about 0.853 and a 1024 × 512 bitmap. The bitmap is
     * allocated up front and recycled on every failure path. The unchanged check runs both before
     * the copy and after it succeeds.
     */
    private void captureScreenshot(Rect bounds, SurfaceView surface,
                                   BooleanSupplier unchanged,
                                   Consumer<Bitmap> save) {
        View capturedRoot = surface == null ? decor : surface;
        int[] origin = new int[2];
        capturedRoot.getLocationOnScreen(origin);
        Rect rootBounds = new Rect(bounds);
        rootBounds.offset(-origin[0], -origin[1]);
        if (rootBounds.isEmpty()) {
            toast("组件已不在可见区域");
            return;
        }
        Rect source = surface == null ? rootBounds : surfaceSourceRect(surface, rootBounds);
        if (source == null) {
            toast("无法读取组件的渲染区域");
            return;
        }
        float scale = Math.min(1f, 1024f / Math.max(rootBounds.width(),
                rootBounds.height()));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(rootBounds.width() * scale)),
                Math.max(1, Math.round(rootBounds.height() * scale)), Bitmap.Config.ARGB_8888);
        saving = true;
        refresh();
        // Hide the overlay and wait two frames so it is not part of the copy.
        setAlpha(0f);
        decor.postOnAnimation(() -> decor.postOnAnimation(() -> {
            try {
                if (!isAttachedToWindow() || !unchanged.getAsBoolean()) {
                    cancelScreenshot(bitmap, "页面已变化，请重新选择控件");
                    return;
                }
                PixelCopy.OnPixelCopyFinishedListener callback = result -> {
                    setAlpha(1f);
                    if (result != PixelCopy.SUCCESS) {
                        bitmap.recycle();
                        saving = false;
                        refresh();
                        toast("截图未成功，组件没有移除，请重试");
                        return;
                    }
                    if (!isAttachedToWindow() || !unchanged.getAsBoolean()) {
                        cancelScreenshot(bitmap, "页面已变化，请重新选择控件");
                        return;
                    }
                    // Encoding runs off the main thread; encodeAndSave posts its own error
                    // handling back to the main handler.
                    runtime.io.execute(() -> save.accept(bitmap));
                };
                if (surface == null) {
                    PixelCopy.request(activity.getWindow(), rootBounds, bitmap, callback, runtime.main);
                } else {
                    PixelCopy.request(surface, source, bitmap, callback, runtime.main);
                }
            } catch (RuntimeException error) {
                bitmap.recycle();
                setAlpha(1f);
                saving = false;
                refresh();
                toast("当前窗口无法截图，组件已保留");
            }
        }));
    }

    /**
     * The refresh and toast are skipped once detached, but the bitmap, saving flag and alpha are
     * always reset.
     */
    private void cancelScreenshot(Bitmap bitmap, String message) {
        bitmap.recycle();
        saving = false;
        setAlpha(1f);
        if (isAttachedToWindow()) {
            refresh();
            toast(message);
        }
    }

    /**
     * Maps a rect in view pixels onto the surface buffer, whose size can differ from the view.
     * With a 1080 × 2000 view and a 540 × 1000 buffer, (100,201,300,401) becomes (50,100,150,201);
     * floor and ceil only widen the rect. It returns null if the surface is detached, empty or
     * zero-sized, or if the rect is not fully inside the view.
     */
    private static Rect surfaceSourceRect(SurfaceView surface, Rect viewBounds) {
        Rect frame = surface.getHolder().getSurfaceFrame();
        if (!surface.isAttachedToWindow() || frame.isEmpty()
                || surface.getWidth() <= 0 || surface.getHeight() <= 0) {
            return null;
        }
        Rect view = new Rect(0, 0, surface.getWidth(), surface.getHeight());
        if (!view.contains(viewBounds)) {
            return null;
        }
        double horizontal = frame.width() / (double) surface.getWidth();
        double vertical = frame.height() / (double) surface.getHeight();
        return new Rect((int) Math.floor(viewBounds.left * horizontal),
                (int) Math.floor(viewBounds.top * vertical),
                (int) Math.ceil(viewBounds.right * horizontal),
                (int) Math.ceil(viewBounds.bottom * vertical));
    }

    /**
     * Encodes to PNG and shrinks by 3/4 until the result is at most 550,000 bytes or the longer
     * side is at most 256. A 1024 px side can go 768, 576, 432, 324, then 243, where it stops.
     * Each replaced bitmap is recycled in the loop and the last one in finally, since the save
     * only needs the bytes.
     */
    private void encodeAndSave(Rule rule, Bitmap bitmap) {
        try {
            ByteArrayOutputStream output;
            // Shrink the bitmap until the PNG fits the size limit.
            while (true) {
                output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                byte[] value = output.toByteArray();
                if (value.length <= 550_000 || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= 256) {
                    break;
                }
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, bitmap.getWidth() * 3 / 4),
                        Math.max(1, bitmap.getHeight() * 3 / 4), true);
                if (smaller != bitmap) {
                    bitmap.recycle();
                }
                bitmap = smaller;
            }
            // On success every native and Compose selection is cleared; a Flutter rule also closes
            // its Flutter selection. On failure the runtime's error text is shown, with a default
            // message if none is given.
            runtime.save(activity, rule, output.toByteArray(), result -> {
                saving = false;
                if (result.getBoolean("ok")) {
                    selected = null;
                    selectionHistory.clear();
                    composePick = null;
                    composeHit = false;
                    composeRemovable = false;
                    if (rule.isFlutter()) {
                        closeFlutterSelection();
                        toast("规则与截图已保存");
                    } else if (rule.isCompose()) {
                        toast("Compose 规则与截图已保存");
                    } else {
                        toast("截图已保存，组件已移除");
                    }
                } else {
                    toast(result.getString("error", "保存失败，组件已保留"));
                }
                refresh();
            });
        } catch (Exception error) {
            // This method runs on the io executor, so state changes and the toast are posted back
            // to the main handler.
            runtime.main.post(() -> {
                saving = false;
                refresh();
                toast("截图保存失败，组件已保留");
            });
        } finally {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Uses the activity as context so the toast appears over the edited app.
     */
    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
