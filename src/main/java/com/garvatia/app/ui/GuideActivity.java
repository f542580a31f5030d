/*
 * Walks the user through four permission pages in a fixed order, with the int step choosing which
 * page refresh() draws and which settings screen openCurrent() launches. Each page checks the live
 * grant state, so refresh() runs on create, on every resume after returning from Settings, and
 * after each step change. Next goes through next(), which interrupts only the accessibility page
 * with a warning dialog. advance() then either moves forward or, on the last page, completes and
 * finishes. The accessibility page also shows a manufacturer-specific route with the menu keyword
 * highlighted, and a dialog of routes for each brand group.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatia.app.R;
import com.garvatia.app.service.GateService;
import com.garvatia.app.service.MediaSessionListener;
import com.garvatia.app.util.Access;

import java.util.Locale;

/**
 * Step-by-step permission guide: accessibility, usage access, battery
 * optimisation and notification access, one page each.
 */
public class GuideActivity extends Activity {
    /** When {@code true}, finishing the last step returns RESULT_OK. */
    public static final String EXTRA_ONBOARDING = "onboarding";


    /**
     * Index of the page shown, 0 to STEP_COUNT - 1. Back decrements it and advance() increments
     * it, and each change is followed by refresh().
     */
    private int step;
    /**
     * Read once from the launching intent; it decides whether complete() sets RESULT_OK.
     */
    private boolean onboarding;

    /**
     * These indices must match the switch in refresh() and the if chain in openCurrent().
     * STEP_COUNT is one past the last index and drives both the counter text and the last-page
     * test.
     */
    private static final int STEP_ACCESSIBILITY = 0;
    private static final int STEP_USAGE = 1;
    private static final int STEP_BATTERY = 2;
    private static final int STEP_NOTIFICATION = 3;
    private static final int STEP_COUNT = 4;

    @Override
    protected void onCreate(Bundle b) {
        ThemeManager.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_guide_step);
        onboarding = getIntent().getBooleanExtra(EXTRA_ONBOARDING, false);
        if (b != null) step = b.getInt("step");

        findViewById(R.id.btnGo).setOnClickListener(v -> openCurrent());
        findViewById(R.id.btnNext).setOnClickListener(v -> next());
        findViewById(R.id.btnBrands).setOnClickListener(v -> showBrandPaths());
        // On the first page Back closes the guide instead of moving below index 0.
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            if (step > 0) { step--; refresh(); } else finish();
        });
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("step", step);
    }

    /**
     * Refreshing on every resume lets a permission granted in Settings flip the page to its done
     * state with no further action.
     */
    @Override
    protected void onResume() { super.onResume(); ThemeManager.ensure(this); refresh(); }

    private void refresh() {
        TextView title = findViewById(R.id.stepTitle);
        TextView tag = findViewById(R.id.stepTag);
        TextView status = findViewById(R.id.stepStatus);
        TextView desc = findViewById(R.id.stepDesc);
        TextView path = findViewById(R.id.stepPath);
        TextView text = findViewById(R.id.stepText);
        TextView footer = findViewById(R.id.guideFooter);
        TextView btnBrands = findViewById(R.id.btnBrands);
        TextView alert = findViewById(R.id.stepAlert);
        Button btnGo = findViewById(R.id.btnGo);
        Button btnBack = findViewById(R.id.btnBack);
        Button btnNext = findViewById(R.id.btnNext);

        // Shows the permission position as step + 1 over STEP_COUNT, so step 2 reads 3/4.
        text.setText("第 2 步，共 3 步 · 权限 " + (step + 1) + "/" + STEP_COUNT);
        btnBack.setVisibility(step > 0 ? View.VISIBLE : View.INVISIBLE);
        // The alert and the brand button are hidden first, and only the accessibility case turns
        // them back on, so they never linger on later pages.
        alert.setVisibility(View.GONE);
        btnBrands.setVisibility(View.GONE);

        // Set in every branch of the switch, the default included, and then used for the shared
        // status label and colour below.
        boolean done;
        switch (step) {
            case STEP_ACCESSIBILITY:
                title.setText("无障碍服务");
                tag.setText("必须");
                done = Access.accessibilityReady(this);
                desc.setText("用于识别当前打开的应用、拦截超时的应用，是本应用的核心权限。");
                path.setText(highlightedPath());
                btnGo.setText(done ? "已开启" : "去开启");
                // The button is disabled once the permission is granted, so it cannot reopen
                // settings for a finished page.
                btnGo.setEnabled(!done);
                alert.setVisibility(View.VISIBLE);
                alert.setText("本应用涉及到管控游戏等其它应用，必须由你手动开启。\n只需设置这一次，之后自动守护。");
                btnBrands.setVisibility(View.VISIBLE);
                footer.setTextColor(getColor(done ? R.color.muted : R.color.orange));
                footer.setText(done ? "已开启，可以继续下一步。" : "不开这项，时间限制不会生效。");
                break;
            case STEP_USAGE:
                title.setText("使用情况访问");
                tag.setText("建议");
                done = Access.usageAccessOn(this);
                desc.setText("用于校准使用时长，减少计时偏差。不开也能用，但统计可能不准。");
                path.setText("开启路径：设置 → 应用管理 → 特殊权限 → 使用情况访问 →「孩时」");
                btnGo.setText(done ? "已开启" : "直接去开启");
                btnGo.setEnabled(!done);
                footer.setText(done ? "已开启。" : "这项是建议项，可以直接下一步。");
                break;
            case STEP_BATTERY:
                title.setText("忽略电池优化");
                tag.setText("建议");
                done = Access.batteryIgnored(this);
                desc.setText("防止系统在后台杀掉本应用，导致限制间歇失效。");
                path.setText("系统弹窗里选「允许」；小米还可在 设置 → 应用设置 → 省电策略 → 无限制。");
                btnGo.setText(done ? "已允许" : "去设置");
                btnGo.setEnabled(!done);
                footer.setText(done ? "已允许。" : "这项是建议项，可以直接下一步。");
                break;
            // Any step not matched above lands here, which for step 3 is the notification page.
            default:
                // STEP_NOTIFICATION: 通知使用权，用于在拦截后暂停后台播放。
                title.setText("通知使用权");
                tag.setText("建议");
                done = notificationListenerOn();
                desc.setText("视频类 App 被拦下后仍会在后台播放声音。开启后，孩子点「先不玩了」会自动暂停播放。\n不开也不影响时间限制。");
                path.setText("开启路径：设置 → 通知 → 通知使用权 → 找到「孩时」并打开");
                btnGo.setText(done ? "已开启" : "直接去开启");
                btnGo.setEnabled(!done);
                footer.setText(done ? "已开启。" : "这项是建议项，可以直接下一步。");
                break;
        }
        status.setText(done ? "已开启" : "未开启");
        status.setTextColor(getColor(done ? R.color.green : R.color.orange));
        // The label changes on the last index because advance() completes there instead of
        // incrementing.
        btnNext.setText(step == STEP_COUNT - 1 ? "完成" : "下一步");
    }

    private CharSequence highlightedPath() {
        String lead = "开启路径（" + vendor() + "）：\n";
        String body = accessibilityPath();
        String full = lead + body;
        // Highlighting starts at the first occurrence of the accessibility keyword in the body and
        // runs to the end of the text. If the keyword is absent, the plain string is returned.
        int idx = body.indexOf("无障碍");
        if (idx < 0) return full;
        // The offset is shifted by the lead's length because the spans apply to lead + body, not
        // to body alone.
        int start = lead.length() + idx;
        SpannableString spanned = new SpannableString(full);
        int color = ThemeManager.color(this, R.attr.ktPrimary);
        // Keeps the theme colour's RGB and forces alpha to 0x1F, 31 of 255 or about 12%, giving a
        // faint tint behind the bold coloured text.
        spanned.setSpan(new BackgroundColorSpan((color & 0x00FFFFFF) | 0x1F000000), start, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanned.setSpan(new ForegroundColorSpan(color), start, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanned.setSpan(new StyleSpan(Typeface.BOLD), start, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanned;
    }

    /**
     * Launches the settings screen for the current step. Each branch tries a more specific intent
     * first and, when open() reports failure, retries with a broader one.
     */
    private void openCurrent() {
        if (step == STEP_ACCESSIBILITY) {
            // 尽量直达本应用的服务详情页；不支持时退到通用无障碍页。
            Intent enableIntent = new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS");
            // The component name points the details screen at this app's GateService.
            enableIntent.putExtra(Intent.EXTRA_COMPONENT_NAME, new ComponentName(this, GateService.class));
            if (!open(enableIntent)) {
                open(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        } else if (step == STEP_USAGE) {
            Intent direct = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            direct.putExtra("package", getPackageName());
            // If the intent carrying the package extra fails to launch, the same action is retried
            // without the extra.
            if (!open(direct)) {
                open(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        } else if (step == STEP_BATTERY) {
            // This action shows the system prompt for the package named in the package: URI. If it
            // cannot be started, the general battery optimisation list opens instead.
            Intent direct = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            direct.setData(Uri.parse("package:" + getPackageName()));
            if (!open(direct)) {
                open(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        } else {
            // There is no fallback here, so open() simply returns false if this launch fails.
            open(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }
    }

    private void next() {
        // Only the accessibility page checks the grant before moving on. The dialog lets the user
        // advance anyway, or go to settings, which leaves step unchanged.
        if (step == STEP_ACCESSIBILITY && !Access.accessibilityReady(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("还没开启无障碍")
                    .setMessage("现在继续的话，孩时无法识别孩子在用什么应用，时间限制不会生效。")
                    .setPositiveButton("仍要继续", (dialog, which) -> advance())
                    .setNegativeButton("去开启", (dialog, which) -> openCurrent())
                    .show();
            return;
        }
        advance();
    }

    private void advance() {
        // Nothing is incremented on the last index, so step never exceeds STEP_COUNT - 1.
        if (step == STEP_COUNT - 1) {
            complete();
        } else {
            step++;
            refresh();
        }
    }

    private void complete() {
        // Without onboarding no result is set, so the caller gets the default canceled result.
        if (onboarding) setResult(RESULT_OK);
        finish();
    }

    /**
     * Any exception from startActivity, such as no activity matching the intent, becomes false so
     * callers can fall back.
     */
    private boolean open(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void copyPath() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("开启路径", accessibilityPath()));
        Toast.makeText(this, "已复制，可粘贴到设置里对照", Toast.LENGTH_SHORT).show();
    }

    /** One dialog listing each brand's enable route side-by-side. */
    private void showBrandPaths() {
        // This dialog is reachable only while btnBrands is visible, which refresh() limits to the
        // accessibility page. Its positive button therefore goes through openCurrent() to
        // accessibility settings.
        new AlertDialog.Builder(this)
                .setTitle("各品牌开启路径")
                .setMessage(
                          "小米 / Redmi：\n"
                        + "设置 → 更多设置 → 无障碍 → 已下载的应用 →「孩时」→ 打开\n\n"
                        + "华为 / 荣耀：\n"
                        + "设置 → 辅助功能 → 无障碍 → 已安装的服务 →「孩时」→ 打开\n\n"
                        + "OPPO / 一加 / realme：\n"
                        + "设置 → 系统设置 → 无障碍 → 已安装的服务 →「孩时」\n\n"
                        + "vivo / iQOO：\n"
                        + "设置 → 快捷与辅助 → 无障碍 → 已安装的服务 →「孩时」\n\n"
                        + "其他品牌：\n"
                        + "设置 → 无障碍 → 已安装 / 已下载的服务 →「孩时」")
                .setPositiveButton("去设置", (dialog, which) -> openCurrent())
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 是否已授予本应用的通知监听（官方 API，API 27+）。 */
    private boolean notificationListenerOn() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The SDK check comes first because isNotificationListenerAccessGranted exists from
            // API 27. Below that, with no manager, or on any exception, the page reports not
            // granted.
            return nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                    && nm.isNotificationListenerAccessGranted(
                            new ComponentName(this, MediaSessionListener.class));
        } catch (Exception e) {
            return false;
        }
    }

    private String vendor() {
        // A missing manufacturer becomes the empty string, which matches no group and falls
        // through to the generic label. Matching uses lower-cased substrings.
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) return "小米 / Redmi";
        if (brand.contains("huawei") || brand.contains("honor")) return "华为 / 荣耀";
        if (brand.contains("oppo") || brand.contains("realme")) return "OPPO / 一加";
        if (brand.contains("vivo") || brand.contains("iqoo")) return "vivo";
        return "本机";
    }

    /** 当前设备厂商对应的「无障碍 → 已安装的服务」开启路径（用于引导）。 */
    private String accessibilityPath() {
        // Uses the same substring tests as vendor(), but only two manufacturer groups get their
        // own route. Every other device gets the generic path.
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            return "设置 → 更多设置 → 无障碍 → 已下载的应用 →「孩时」→ 打开开关";
        }
        if (brand.contains("huawei") || brand.contains("honor")) {
            return "设置 → 辅助功能 → 无障碍 → 已安装的服务 →「孩时」→ 打开开关";
        }
        return "设置 → 无障碍 → 已安装的服务 →「孩时」→ 打开开关";
    }
}
