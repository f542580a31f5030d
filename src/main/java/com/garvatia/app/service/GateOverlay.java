/*
 * Draws a full-screen, opaque window over other apps that holds an icon, title, body and hint text
 * and several optional buttons. Each tap or PIN entry is reported through Callbacks, and the
 * overlay decides nothing itself. show builds the view tree on first use and rebuilds it when the
 * app theme has changed since the last build. It then fills in the texts and button visibility,
 * and adds the window only if it is not attached yet. In portrait it also adds colored strips at
 * the top and bottom edges, and hide detaches all three windows but keeps the views for reuse.
 */
package com.garvatia.app.service;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatia.app.R;
import com.garvatia.app.ui.ThemeManager;

/** 全屏柔和引导层。 */
public final class GateOverlay {
    private final Context context;
    private final WindowManager windowManager;
    private final float density;
    private final Callbacks callbacks;
    /**
     * Root of the overlay window. It is null until build runs, and its parent is non-null only
     * while the window is attached.
     */
    private View root;
    /**
     * Strips added only in portrait. Each keeps the color it got when created, so show nulls both
     * when the theme changes.
     */
    private View topCover;
    private View bottomCover;
    private TextView titleView;
    private TextView bodyView;
    private TextView hintView;
    private Button earnButton;
    private Button requestButton;
    private Button parentButton;
    private Button authButton;
    private LinearLayout authBox;
    private EditText authInput;
    private TextView authError;

    /**
     * Implemented by the owner, which decides what each button does. Each method runs when its
     * matching button is clicked, and onAuthPin gets the raw PIN text.
     */
    public interface Callbacks {
        void onEarn();

        void onRequest();

        void onParent();

        void onExit();

        void onAuthPin(String pin);
    }

    // 语义色（主题无关）；其余颜色按主题动态取。
    private final int dangerColor = Color.parseColor("#D9363E");
    /**
     * build fills these from the theme palette. Views and strips read them when they are created,
     * so the values must be set before any view is made.
     */
    private int bgColor, bgEndColor, textColor, mutedColor, primaryColor, softColor, trackColor; // 主题色（每次构建刷新）
    /**
     * Theme id the current views were built with; -1 means nothing has been built yet.
     */
    private int builtTheme = -1;

    public GateOverlay(Context context, Callbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public boolean isShowing() {
        return root != null && root.getParent() != null;
    }

    public void show(
            String title,
            String body,
            String hint,
            boolean showEarn,
            boolean showParent,
            boolean showRequest
    ) {
        // Shorthand for the full show with the PIN box and its confirm button hidden.
        show(title, body, hint, showEarn, showParent, showRequest, false);
    }

    public void show(
            String title,
            String body,
            String hint,
            boolean showEarn,
            boolean showParent,
            boolean showRequest,
            boolean showAuth
    ) {
        // 主题变了：移除窗口并清空引用，下面 root==null 时重新构建。
        if (root != null && builtTheme != ThemeManager.current(context)) {
            // hide must run before the references are dropped; otherwise the old windows would
            // stay on screen with nothing left to remove them.
            hide();
            root = null;
            topCover = null;
            bottomCover = null;
        }
        if (root == null) build();
        // Text and visibility are applied on every call, so an overlay that is already showing can
        // switch content without being added again.
        titleView.setText(title);
        bodyView.setText(body);
        hintView.setText(hint);
        earnButton.setVisibility(showEarn ? View.VISIBLE : View.GONE);
        requestButton.setVisibility(showRequest ? View.VISIBLE : View.GONE);
        parentButton.setVisibility(showParent ? View.VISIBLE : View.GONE);
        authButton.setVisibility(showAuth ? View.VISIBLE : View.GONE);
        authBox.setVisibility(showAuth ? View.VISIBLE : View.GONE);
        if (showAuth) {
            // The PIN box is cleared and focused each time it appears, so an earlier entry or
            // error does not carry over.
            authInput.setText("");
            authError.setText("");
            authInput.requestFocus();
        }

        // If the window is already attached, only the content above changes and the window is not
        // added again.
        if (root.getParent() == null) {
            // This window type is accepted only from an accessibility service's context. Without
            // FLAG_NOT_FOCUSABLE the window takes key input, which the PIN field and the back-key
            // listener need.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.OPAQUE
            );
            params.gravity = Gravity.TOP | Gravity.START;
            // ADJUST_RESIZE shrinks the window above the soft keyboard, and ALWAYS_VISIBLE asks
            // for the keyboard when the window gets focus, so the PIN field stays reachable.
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
            int h = statusBarHeight();
            boolean portrait = context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            int top = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android R on, clearing the fit-insets types and sides stops the system from
                // shrinking the window to avoid the system bars.
                params.setFitInsetsTypes(0);
                params.setFitInsetsSides(0);
                // Lets content extend into a display cutout on every edge; on P and Q only
                // short-edge cutouts are allowed.
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            // 竖屏时把窗口上移一个状态栏高度，再用不透明遮盖层补上露出的区域。
            if (portrait) top = -h;
            // Example: with a 63 px status bar in portrait, the window starts at y = -63, so the
            // bottom strip is 63 px high. In landscape y stays 0 and no strips are added.
            params.y = top;
            try {
                // Failures from addView are swallowed, so show never throws and the overlay simply
                // does not appear. The strips share this try, so they are added only after the
                // main window succeeds.
                windowManager.addView(root, params);
                if (portrait) {
                    addTopCover();
                    addBottomCover(h);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void hide() {
        // Each window is removed separately and only if attached, so hide is harmless when nothing
        // is showing, and one failed removal does not stop the others.
        if (root != null && root.getParent() != null) {
            try {
                windowManager.removeView(root);
            } catch (Exception ignored) {
            }
        }
        if (topCover != null && topCover.getParent() != null) {
            try {
                windowManager.removeView(topCover);
            } catch (Exception ignored) {
            }
        }
        if (bottomCover != null && bottomCover.getParent() != null) {
            try {
                windowManager.removeView(bottomCover);
            } catch (Exception ignored) {
            }
        }
    }

    /** 底部不透明遮盖层：窗口上移后，下缘露出的区域由它补上。 */
    private void addBottomCover(int barHeightPx) {
        // A height of zero means no strip is needed, which happens when the status bar size lookup
        // fails.
        if (barHeightPx <= 0) return;
        if (bottomCover == null) {
            bottomCover = new View(context);
            bottomCover.setBackgroundColor(bgEndColor);
        }
        // The strip is already attached from an earlier show, and adding the same view twice would
        // throw.
        if (bottomCover.getParent() != null) return;
        // The strip takes the touches in the band it covers, so none reach the blocked app below,
        // but it is not focusable, so key input stays with the main window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                barHeightPx,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.OPAQUE
        );
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.y = 0;
        try {
            windowManager.addView(bottomCover, params);
        } catch (Exception ignored) {
        }
    }

    /** 不透明背景色遮盖层，盖住状态栏区域。 */
    private void addTopCover() {
        int barHeight = statusBarHeight();
        if (barHeight <= 0) return;
        if (topCover == null) {
            topCover = new View(context);
            // bgColor matches the top of the main gradient, just as bgEndColor for the bottom strip
            // matches its bottom.
            topCover.setBackgroundColor(bgColor);
        }
        if (topCover.getParent() != null) {
            return;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                barHeight,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.OPAQUE
        );
        params.gravity = Gravity.TOP | Gravity.START;
        params.y = 0;
        try {
            windowManager.addView(topCover, params);
        } catch (Exception ignored) {
        }
    }

    private void build() {
        // 按当前主题刷新引导页色板。
        ThemeManager.Palette p = ThemeManager.palette(context);
        bgColor = p.bg;
        bgEndColor = p.bgEnd;
        textColor = p.text;
        mutedColor = p.muted;
        primaryColor = p.primary;
        softColor = p.soft;
        trackColor = p.track;
        // Recorded so the next show can tell whether a rebuild is due.
        builtTheme = ThemeManager.current(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{bgColor, bgEndColor}
        ));
        layout.setPadding(dp(28), dp(24), dp(28), dp(24));
        // The root is focusable in touch mode so it can receive key events. The listener then
        // consumes BACK on both press and release, so the back key cannot dismiss the overlay.
        layout.setFocusableInTouchMode(true);
        layout.setOnKeyListener((view, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        ImageView mark = new ImageView(context);
        mark.setImageResource(R.drawable.ic_clock);
        mark.setColorFilter(primaryColor);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(88), dp(88));
        markParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(mark, markParams);

        titleView = new TextView(context);
        titleView.setTextSize(26);
        titleView.setTextColor(textColor);
        titleView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView, textParams(dp(10)));

        bodyView = new TextView(context);
        bodyView.setTextSize(15);
        bodyView.setTextColor(mutedColor);
        bodyView.setGravity(Gravity.CENTER);
        bodyView.setLineSpacing(dp(5), 1);
        layout.addView(bodyView, textParams(dp(10)));

        hintView = new TextView(context);
        hintView.setTextSize(13);
        hintView.setTextColor(mutedColor);
        hintView.setGravity(Gravity.CENTER);
        layout.addView(hintView, textParams(dp(8)));

        earnButton = primaryButton("答 5 题，换 10 分钟");
        earnButton.setOnClickListener(view -> callbacks.onEarn());
        layout.addView(earnButton, buttonParams(dp(20)));

        requestButton = secondaryButton("申请加时（找家长）");
        requestButton.setOnClickListener(view -> callbacks.onRequest());
        layout.addView(requestButton, buttonParams(dp(8)));

        parentButton = primaryButton("家长解锁");
        parentButton.setOnClickListener(view -> callbacks.onParent());
        layout.addView(parentButton, buttonParams(dp(10)));

        authButton = primaryButton("确认密码");
        // The lambda reads authInput at click time, after it has been assigned below, and passes
        // the raw text. Checking the PIN is left to the callback.
        authButton.setOnClickListener(view -> callbacks.onAuthPin(authInput.getText().toString()));
        layout.addView(authButton, buttonParams(dp(12)));

        authBox = new LinearLayout(context);
        authBox.setOrientation(LinearLayout.VERTICAL);
        authInput = new EditText(context);
        authInput.setHint("4-6 位数字");
        // Shows a number keypad with masked digits; the 4-6 length in the hint is not enforced
        // here.
        authInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        authInput.setTextColor(textColor);
        authInput.setHintTextColor(mutedColor);
        authInput.setTextSize(20);
        authInput.setGravity(Gravity.CENTER);
        authInput.setBackground(rounded(Color.WHITE, 14, trackColor, 1));
        authInput.setPadding(dp(16), dp(12), dp(16), dp(12));
        authBox.addView(authInput, textParams(0));

        authError = new TextView(context);
        authError.setTextSize(14);
        authError.setTextColor(dangerColor);
        authError.setGravity(Gravity.CENTER);
        authBox.addView(authError, textParams(dp(6)));
        layout.addView(authBox, textParams(dp(8)));

        Button exit = secondaryButton("先不玩了");
        exit.setOnClickListener(view -> callbacks.onExit());
        layout.addView(exit, buttonParams(dp(8)));

        // root is assigned last, so it becomes non-null only once every view field has been set.
        root = layout;

        // 沉浸式：隐藏状态栏和导航栏。
        layout.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    public void showAuthError(String text) {
        // Before the first show nothing has been built, so the text is dropped.
        if (authError != null) authError.setText(text);
    }

    private LinearLayout.LayoutParams textParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = topMargin;
        return params;
    }

    private Button primaryButton(String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextColor(Color.WHITE);
        button.setMinHeight(dp(52));
        // Primary buttons are filled with primaryColor and use white text; secondary buttons use a
        // softColor fill with primaryColor text.
        button.setBackground(rounded(primaryColor, 16, Color.TRANSPARENT, 0));
        return button;
    }

    private Button secondaryButton(String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextColor(primaryColor);
        button.setMinHeight(dp(52));
        button.setBackground(rounded(softColor, 16, Color.TRANSPARENT, 0));
        return button;
    }

    private GradientDrawable rounded(int color, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        // A stroke width of 0 means no border, so buttons get a plain fill. The PIN field gets a 1
        // dp trackColor border around a white box with 14 dp corners.
        if (strokeDp > 0) {
            drawable.setStroke(dp(strokeDp), strokeColor);
        }
        return drawable;
    }

    private LinearLayout.LayoutParams buttonParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = topMargin;
        return params;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, a density of 2.75 turns dp(28) into 77 px.
        return Math.round(value * density);
    }

    private int statusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name and returns 0 when the
        // resource id is not found. A zero makes the portrait shift zero and skips both strips.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
