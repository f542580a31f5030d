/*
 * Shows a three-page introduction from parallel arrays indexed by page, and render() redraws the
 * icon, counter, text, dots and buttons after every page change. Next advances page until the last
 * one. There, both Next and skip go to startSetup(), which records that the intro was seen, opens
 * onboarding and closes this screen.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvatia.app.R;
import com.garvatia.app.data.Prefs;

/**
 * First-launch intro: three short slides, advanced with the 下一步 button.
 *
 * <p>Sets {@code introSeen} on completion and skip alike, then opens
 * onboarding.
 */
public class IntroActivity extends Activity {
    /**
     * TITLES, BODIES and HEROES are read at the same index, so all three must keep the same
     * length. TITLES.length sets the page count.
     */
    private static final String[] TITLES = {
            "每天的时间，由你定",
            "做完题，可以多玩一会儿",
            "接下来需要三步"
    };

    private static final String[] BODIES = {
            "给孩子设一个每天可用的屏幕时间。\n时间到了，受控应用会自动被拦下，不需要家长盯着。",
            "答题可以换时间：答对几道题，就多玩几分钟。\n换多少、答对几题算通过，家长都可以调整。",
            "1. 设置家长密码\n2. 添加孩子并设定每天时长\n3. 开启必要权限\n\n整个过程大约 2 分钟。"
    };

    private static final String[] HEROES = {"🕒", "🧩", "🚀"};

    /**
     * Current slide index, starting at 0 and never passing TITLES.length - 1, because Next stops
     * incrementing there.
     */
    private int page;
    private Prefs prefs;

    @Override
    protected void onCreate(Bundle b) {
        ThemeManager.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_intro);
        prefs = new Prefs(this);

        findViewById(R.id.btnNext).setOnClickListener(v -> {
            if (page < TITLES.length - 1) { page++; render(); }
            else startSetup();
        });
        findViewById(R.id.btnSkip).setOnClickListener(v -> startSetup());
        render();
    }

    private void render() {
        ((TextView) findViewById(R.id.introHero)).setText(HEROES[page]);
        ((TextView) findViewById(R.id.introStep)).setText((page + 1) + " / " + TITLES.length);
        ((TextView) findViewById(R.id.introTitle)).setText(TITLES[page]);
        ((TextView) findViewById(R.id.introBody)).setText(BODIES[page]);
        // Three dots — active one in primary, others muted.
        int primary = ThemeManager.color(this, R.attr.ktPrimary);
        int muted = getColor(R.color.divider);
        // Dot targets are fixed at 0, 1 and 2, matching the three pages.
        setDot(R.id.dot1, 0, primary, muted);
        setDot(R.id.dot2, 1, primary, muted);
        setDot(R.id.dot3, 2, primary, muted);

        ((Button) findViewById(R.id.btnNext))
                .setText(page == TITLES.length - 1 ? "开始设置" : "下一步");
        // Skip is hidden on the last page, where 开始设置 does the same.
        findViewById(R.id.btnSkip).setVisibility(page == TITLES.length - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    private void setDot(int id, int target, int active, int idle) {
        TextView v = findViewById(id);
        // Only the dot whose target equals page gets the active colour.
        v.setTextColor(page == target ? active : idle);
    }

    private void startSetup() {
        prefs.setIntroSeen(true);
        startActivity(new Intent(this, OnboardingActivity.class));
        // finish() removes the intro from the back stack, so pressing Back from onboarding does
        // not return here.
        finish();
    }
}
