/*
 * Runs first-launch setup: the parent sets a PIN through PinActivity, fills one collapsible card
 * per kid (up to five), and then a single Start tap writes every named kid as a profile through Db
 * and Prefs. Cards are built in code and kept in forms, and avatar choices are coordinated through
 * the shared usedAvatars set. After the profiles are written, the flow opens GuideActivity. Its
 * return leads to AppSetupActivity with all new ids, or, when there are none, to the
 * notification-permission prompt and then MainActivity. The profilesCreated flag makes a later
 * Start tap skip straight to app setup instead of inserting profiles again.
 */
package com.garvatia.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.Pin;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;
import com.garvatia.app.service.MediaSessionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 首次启动引导：设置家长密码 → 可一次配置多个孩子 → 配置各孩子可用应用。
 *
 * <p>孩子列表在本页攒齐，跑一次 {@link AppSetupActivity}（多 id）。</p>
 */
public class OnboardingActivity extends Activity {

    /**
     * Request codes passed to startActivityForResult or requestPermissions, so results can be told
     * apart; REQ_GUIDE and REQ_PARENT_PIN are handled in onActivityResult, and REQ_NOTIF in
     * onRequestPermissionsResult.
     */
    private static final int REQ_PARENT_PIN = 41;
    private static final int REQ_APP_SETUP = 42;
    private static final int REQ_NOTIF = 44;
    private static final int REQ_GUIDE = 43;

    /**
     * Grade labels in order; a grade's spinner position indexes DEFAULT_AGE and is stored as
     * position + 1, so 一年级 is saved as 1 and 高三 as 12.
     */
    private static final String[] GRADES = {
            "一年级", "二年级", "三年级", "四年级", "五年级", "六年级",
            "初一", "初二", "初三", "高一", "高二", "高三"};
    private static final int[] DEFAULT_MIN = {30, 30, 45, 45, 60, 60, 90, 90, 90, 120, 120, 120};
    /**
     * Default age per grade, parallel to GRADES; each value also appears in AGE_OPTIONS, so
     * indexOf finds it, e.g. 初一 at position 6 maps to 13, which is index 10 of AGE_OPTIONS.
     */
    private static final int[] DEFAULT_AGE = {7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    /**
     * Ages offered in the age spinner; the saved age is read back by spinner position, so the
     * labels and this array share length and order.
     */
    private static final int[] AGE_OPTIONS = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    /**
     * Daily-minute choices; a new card selects 30, found at index 2. The chosen value is saved as
     * the daily quota and also passed doubled as the next insertProfile argument.
     */
    private static final int[] MIN_OPTIONS = {0, 15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 180};

    /**
     * Per-gender emoji pools for updateAvatar; both lists contain 🐼 and 🐨, and because usedAvatars
     * is shared, one taken by any kid is skipped for either gender.
     */
    private static final String[] MALE_AVATARS = {"🐣", "🐤", "🐯", "🦊", "🐼", "🐨", "🦁", "🐸"};
    private static final String[] FEMALE_AVATARS = {"🐰", "🐱", "🦄", "🐥", "🦋", "🌸", "🐼", "🐨"};

    /** 单个孩子的表单视图句柄（一个 root 一组字段） */
    private static final class KidForm {
        /**
         * Card view added to kidContainer; finishSetup checks its visibility when pointing at the
         * first card that needs a name.
         */
        LinearLayout root;       // container card
        TextView title;          // card title "名字"
        LinearLayout fields;     // expanded form container (name, grade, gender, age, minutes, pin)
        EditText name;
        Spinner grade;
        RadioGroup gender;
        Spinner age;
        Spinner minutes;
        EditText pin;
        // Completed / collapsed state
        LinearLayout collapsed;
        TextView collapsedName, collapsedMeta, collapsedQuota, avatarView;
        Button done;
        String avatar;
        /**
         * Set by the Done button after validation and cleared by Edit; finishSetup refuses to
         * continue while a card with a name has this false.
         */
        boolean completed;
        // summary (hidden; the collapsed view shows the result)
        TextView summary;
        // gender RadioButton ids, generated once per card
        int maleId;
        int femaleId;
    }

    private Db db;
    private Prefs prefs;
    /**
     * Number of kid cards that finishSetup walks; renumber keeps it equal to forms.size().
     */
    private int count = 1;
    /**
     * Blocks a second submission while finishSetup runs; it is reset on each early return so the
     * parent can try again.
     */
    private boolean submitting;
    /**
     * Set once profiles are inserted; later Start taps go to startAppSetup without inserting
     * again.
     */
    private boolean profilesCreated;
    private long pendingActiveId = -1;
    private TextView parentPinStatus;
    private LinearLayout kidContainer;
    private final List<KidForm> forms = new ArrayList<>();
    private final List<Long> pendingChildIds = new ArrayList<>();
    /**
     * Ids of inserted profiles in card order, handed to AppSetupActivity as profile_ids; empty
     * means startAppSetup skips app selection.
     */
    private long[] createdIds = new long[0];
    private int createdTotal;

    /** Avatars future kids must avoid — reserved when a kid picks one. */
    private final Set<String> usedAvatars = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        db = App.get().db();
        prefs = new Prefs(this);
        if (savedInstanceState != null) {
            profilesCreated = savedInstanceState.getBoolean("profilesCreated");
            createdIds = savedInstanceState.getLongArray("createdIds");
        }

        // —— Step 1：家长密码 ——
        parentPinStatus = findViewById(R.id.parentPinStatus);
        // Opens PinActivity with MODE_SET for the parent PIN; a RESULT_OK return refreshes the
        // status label through onActivityResult.
        findViewById(R.id.btnParentPin).setOnClickListener(v ->
                startActivityForResult(new Intent(this, PinActivity.class)
                        .putExtra("mode", PinActivity.MODE_SET), REQ_PARENT_PIN));

        // —— Step 2：孩子表单 ——
        kidContainer = findViewById(R.id.kidContainer);
        findViewById(R.id.btnAddChild).setOnClickListener(v -> {
            // Caps the list at five cards; a sixth tap only shows a toast.
            if (forms.size() >= 5) {
                Toast.makeText(this, "最多添加 5 个孩子", Toast.LENGTH_SHORT).show();
                return;
            }
            addChildForm(kidContainer);
        });

        // —— Step 3：完成 ——
        findViewById(R.id.btnStart).setOnClickListener(v -> finishSetup());
    }

    /** Append an empty kid form card. */
    private void addChildForm(LinearLayout container) {
        // The new card's index is the current list size, so cards are appended in order.
        KidForm f = buildForm(forms.size(), container);
        forms.add(f);
        renumber();
    }

    /** Keep count in sync with the number of kid cards. */
    private void renumber() {
        count = forms.size();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ThemeManager.ensure(this);
        // Re-read on every resume so the status label and button text follow the PIN that
        // PinActivity saved.
        boolean ok = prefs.hasPin();
        parentPinStatus.setText(ok ? "已设置" : "未设置");
        parentPinStatus.setTextColor(getColor(ok ? R.color.green : R.color.orange));
        ((Button) findViewById(R.id.btnParentPin)).setText(ok ? "修改家长密码" : "设置家长密码");
    }

    /** Keeps the inserted profiles across a recreation while the guide is shown. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("profilesCreated", profilesCreated);
        outState.putLongArray("createdIds", createdIds);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Whatever the answer, the notification prompt ends onboarding.
        if (requestCode == REQ_NOTIF) goMain();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the guide, whatever its result code, continues to app selection.
        if (requestCode == REQ_GUIDE) {
            // 引导看完 → 进入应用选择
            startAppSetup();
            return;
        }
        // Re-runs the refresh in onResume after a PIN is saved.
        if (requestCode == REQ_PARENT_PIN && resultCode == RESULT_OK) onResume();
        if (requestCode == REQ_NOTIF) {
            goMain();
        }
    }

    // =========================================================================
    // Form builder
    // =========================================================================

    private KidForm buildForm(int index, LinearLayout container) {
        KidForm f = new KidForm();

        // Each card holds the title, the field area, the hidden summary, the Done button and the
        // collapsed row; Done and Edit switch between the two states by visibility only, so field
        // values survive the switch.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_bg);
        int pad = dp(16);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = dp(12);
        container.addView(card, cardLp);

        // 名字 title
        TextView title = new TextView(this);
        title.setText("名字");
        title.setTextSize(16);
        title.setTextColor(getColor(R.color.text));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(title);
        f.title = title;

        // 完整表单区（name/grade/gender/age/minutes/pin）—— 完成后折叠隐藏
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        card.addView(fields);
        f.fields = fields;

        f.name = new EditText(this);
        f.name.setHint("名字或小名");
        f.name.setInputType(InputType.TYPE_CLASS_TEXT);
        f.name.setTextSize(15);
        f.name.setSingleLine(true);
        fields.addView(f.name);

        f.grade = new Spinner(this);
        fields.addView(label("年级", 12));
        ArrayAdapter<String> gradeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, GRADES);
        gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        f.grade.setAdapter(gradeAdapter);
        fields.addView(f.grade);

        fields.addView(label("性别", 12));
        f.gender = new RadioGroup(this);
        f.gender.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton male = new RadioButton(this);
        male.setText("男");
        // Fresh ids for each card let finishSetup compare getCheckedRadioButtonId against this
        // card's own femaleId.
        male.setId(View.generateViewId());
        f.maleId = male.getId();
        RadioButton female = new RadioButton(this);
        female.setText("女");
        female.setId(View.generateViewId());
        f.femaleId = female.getId();
        f.gender.addView(male);
        f.gender.addView(female);
        // Male is preselected before the change listener is attached, so this does not call
        // updateAvatar; the first avatar comes from the explicit male call below.
        male.setChecked(true);
        fields.addView(f.gender);

        fields.addView(label("年龄", 12));
        // Starts at DEFAULT_AGE[0], which is 7 and sits at index 4 of AGE_OPTIONS; the grade
        // listener moves it when a grade is chosen.
        f.age = valueSpinner(AGE_OPTIONS, " 岁", DEFAULT_AGE[0]);
        fields.addView(f.age);

        // daily minutes
        f.minutes = valueSpinner(MIN_OPTIONS, " 分钟", 30);
        fields.addView(label("每天可玩", 12));
        fields.addView(f.minutes);

        f.pin = new EditText(this);
        f.pin.setHint("孩子密码（可选，4-6 位数字）");
        // Numeric password input; the value is optional and is checked with Pin.valid only when it
        // is not empty.
        f.pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        f.pin.setTextSize(15);
        f.pin.setSingleLine(true);
        fields.addView(label("孩子自己的密码（可跳过）", 12));
        fields.addView(f.pin);

        f.summary = new TextView(this);
        f.summary.setTextSize(14);
        f.summary.setTextColor(getColor(R.color.muted));
        f.summary.setVisibility(View.GONE);
        card.addView(f.summary);

        // 完成按钮（完整表单区下方）
        f.done = new Button(this);
        f.done.setText("完成");
        f.done.setTextSize(14);
        f.done.setTextColor(getColor(R.color.primary));
        f.done.setBackgroundResource(R.drawable.btn_shape);
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        doneLp.topMargin = dp(10);
        card.addView(f.done, doneLp);

        // ===== 完成后的紧凑摘要 =====
        LinearLayout collapsed = new LinearLayout(this);
        collapsed.setOrientation(LinearLayout.HORIZONTAL);
        collapsed.setGravity(Gravity.CENTER_VERTICAL);
        // Hidden until Done succeeds; it then takes the place of the title, the fields and the
        // Done button.
        collapsed.setVisibility(View.GONE);
        collapsed.setPadding(0, dp(4), 0, dp(4));

        TextView avatarView = new TextView(this);
        avatarView.setLayoutParams(new LinearLayout.LayoutParams(dp(46), dp(46)));
        avatarView.setBackgroundResource(R.drawable.avatar_bg);
        avatarView.setGravity(Gravity.CENTER);
        avatarView.setTextSize(22);
        collapsed.addView(avatarView);
        f.avatarView = avatarView;

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textsLp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textsLp.leftMargin = dp(12);
        texts.setLayoutParams(textsLp);
        TextView nameText = new TextView(this);
        nameText.setTextSize(16);
        nameText.setTextColor(getColor(R.color.text));
        nameText.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(nameText);
        TextView metaText = new TextView(this);
        metaText.setTextSize(12);
        metaText.setTextColor(getColor(R.color.muted));
        texts.addView(metaText);
        TextView quotaText = new TextView(this);
        quotaText.setTextSize(12);
        quotaText.setTextColor(getColor(R.color.muted));
        texts.addView(quotaText);
        collapsed.addView(texts);
        f.collapsedName = nameText;
        f.collapsedMeta = metaText;
        f.collapsedQuota = quotaText;

        // 修改按钮（右侧小 text）
        TextView editBtn = new TextView(this);
        editBtn.setText("修改");
        editBtn.setTextSize(13);
        editBtn.setTextColor(getColor(R.color.primary));
        editBtn.setPadding(dp(12), dp(6), dp(4), dp(6));
        collapsed.addView(editBtn);

        card.addView(collapsed);
        f.collapsed = collapsed;

        // Generate first avatar for new card
        updateAvatar(f, false);

        // Switching gender frees this card's avatar and picks again from the other pool.
        f.gender.setOnCheckedChangeListener((g, checkedId) ->
                updateAvatar(f, checkedId == f.femaleId));

        // Edit — switch back to full form
        editBtn.setOnClickListener(v -> {
            // Clearing completed makes finishSetup stop on this card until Done is tapped again,
            // so edited values go through validateForm once more.
            f.completed = false;
            title.setVisibility(View.VISIBLE);
            f.fields.setVisibility(View.VISIBLE);
            f.done.setVisibility(View.VISIBLE);
            f.collapsed.setVisibility(View.GONE);
        });

        // Done — validate, collapse form, show kid card
        f.done.setOnClickListener(v -> {
            if (f.completed) return; // guard against double-tap
            if (!validateForm(f)) return;
            f.completed = true;
            title.setVisibility(View.GONE);
            f.fields.setVisibility(View.GONE);
            f.done.setVisibility(View.GONE);
            nameText.setText(f.name.getText().toString().trim());
            // The collapsed text uses the spinner labels directly, e.g. "9 岁 · 三年级" and "每天 45
            // 分钟".
            metaText.setText(f.age.getSelectedItem() + " · " + f.grade.getSelectedItem());
            quotaText.setText("每天 " + f.minutes.getSelectedItem());
            f.collapsed.setVisibility(View.VISIBLE);
            // Update "下一步" button text to reflect kid was added
            Button btnStart = findViewById(R.id.btnStart);
            btnStart.setText("下一步");
            Toast.makeText(this,
                    "已添加 " + f.name.getText().toString().trim(),
                    Toast.LENGTH_SHORT).show();
        });

        // grade change → auto-fill default age
        f.grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Maps the grade position to its default age and selects it, e.g. position 3 (四年级)
                // gives 10, index 7 of AGE_OPTIONS; an age picked by hand is overwritten by the
                // next grade change.
                f.age.setSelection(indexOf(AGE_OPTIONS, DEFAULT_AGE[pos]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });

        f.root = card;
        return f;
    }

    /**
     * Shows the first n cards and hides the rest, and sets count so finishSetup reads only those.
     */
    private void setCount(int n) {
        count = n;
        for (int i = 0; i < forms.size(); i++) forms.get(i).root.setVisibility(i < n ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks one card: the name must not be blank, and the optional PIN must pass Pin.valid when
     * given. On failure it marks the field, focuses it, scrolls to it and returns false.
     */
    private boolean validateForm(KidForm f) {
        if (f.name.getText().toString().trim().isEmpty()) {
            f.name.setError("请填写名字");
            f.name.requestFocus();
            scrollTo(f.name);
            return false;
        }
        f.name.setError(null);
        String child = f.pin.getText().toString().trim();
        if (!child.isEmpty() && !Pin.valid(child)) {
            f.pin.setError("要 4-6 位数字");
            f.pin.requestFocus();
            scrollTo(f.pin);
            return false;
        }
        f.pin.setError(null);
        return true;
    }

    /**
     * 按性别为孩子挑一个头像，优先选其他孩子没用过的；
     * 先释放该孩子原来的头像。
     */
    private void updateAvatar(KidForm f, boolean female) {
        // Free the previous avatar
        if (f.avatar != null) usedAvatars.remove(f.avatar);

        // The pool follows gender; this card's old avatar was released just above, so it counts as
        // free again.
        String[] pool = female ? FEMALE_AVATARS : MALE_AVATARS;
        // Find a free avatar not used by other kids
        List<String> free = new ArrayList<>();
        for (String a : pool) {
            if (!usedAvatars.contains(a)) free.add(a);
        }
        String pick;
        // If every emoji in the pool is reserved, a random one is reused and two kids can share
        // it; otherwise the pick is random among the free ones.
        if (free.isEmpty()) {
            // All avatars in this pool are taken
            pick = pool[new Random().nextInt(pool.length)];
        } else {
            pick = free.get(new Random().nextInt(free.size()));
        }
        // Reserves the pick so later cards avoid it until this card picks again.
        usedAvatars.add(pick);
        f.avatar = pick;
        if (f.avatarView != null) f.avatarView.setText(pick);
    }

    private String summaryText(KidForm f) {
        return f.name.getText().toString().trim() + " · "
                + f.grade.getSelectedItem() + " · 每天 " + f.minutes.getSelectedItem();
    }

    /**
     * 完成初始化：确认家长密码已设，按顺序建孩子档案，把孩子 id 数组存起来，
     * 然后进入引导页，引导结束后进入应用选择。
     */
    private void finishSetup() {
        // If profiles were already created, skip all form validation — just go to app setup.
        if (profilesCreated) {
            startAppSetup();
            return;
        }

        // With no cards at all, points the parent to the add button.
        if (forms.isEmpty()) {
            Toast.makeText(this,
                    "请先点「添加孩子」填写孩子信息", Toast.LENGTH_LONG).show();
            scrollTo(findViewById(R.id.btnAddChild));
            return;
        }
        // Step 1 家长密码必填
        if (!prefs.hasPin()) {
            TextView ps = findViewById(R.id.parentPinStatus);
            ps.setText("请先设置家长密码（必填）");
            ps.setTextColor(getColor(R.color.orange));
            ((ScrollView) findViewById(R.id.onboardingScroll)).smoothScrollTo(0, 0);
            Toast.makeText(this,
                    "家长密码是进入家长设置的唯一凭证，请先设置",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // 填了名字的孩子卡片必须已点「完成」
        for (KidForm f : forms) {
            String name = f.name.getText().toString().trim();
            // Cards with a blank name are ignored here and skipped during insertion, so only cards
            // with a name must be completed.
            if (!f.completed && !name.isEmpty()) {
                Toast.makeText(this,
                        "「" + name + "」还没点完成，请先点完成",
                        Toast.LENGTH_LONG).show();
                scrollTo(f.done);
                return;
            }
        }
        if (submitting) return;          // guard double-tap
        submitting = true;
        pendingChildIds.clear();

        long firstChild = -1;
        int actualCount = 0;
        // Walks the first count cards in order and inserts profiles one by one, so the first card
        // with a name becomes firstChild and the active profile.
        for (int idx = 0; idx < count; idx++) {
            KidForm f = forms.get(idx);
            String name = f.name.getText().toString().trim();
            if (name.isEmpty()) continue;
            f.name.setError(null);

            String childPin = f.pin.getText().toString().trim();
            // Checks the PIN again here because the value is read from the field at submit time.
            if (!childPin.isEmpty() && !Pin.valid(childPin)) {
                submitting = false;
                f.pin.setError("孩子密码要 4-6 位数字"); f.pin.requestFocus();
                scrollTo(f.pin);
                Toast.makeText(this,
                        "孩子 " + (idx+1) + " 的密码要 4-6 位数字", Toast.LENGTH_SHORT).show();
                return;
            }

            // Stored codes: grade is position + 1 and gender is female or else male; age and
            // minutes are looked up by position, e.g. minutes position 4 gives 60 and a second
            // value of 120.
            int grade = f.grade.getSelectedItemPosition() + 1;
            int gender = f.gender.getCheckedRadioButtonId() == f.femaleId ? Profile.GENDER_FEMALE : Profile.GENDER_MALE;
            int ageYears = AGE_OPTIONS[f.age.getSelectedItemPosition()];
            int minutes = MIN_OPTIONS[f.minutes.getSelectedItemPosition()];
            long id = db.insertProfile(name, grade, gender, ageYears, minutes, minutes * 2,
                    System.currentTimeMillis());
            // The avatar is saved per profile id, so it can only be written after insertProfile
            // returns that id.
            if (f.avatar != null) prefs.setAvatarEmoji(id, f.avatar);
            if (!childPin.isEmpty()) {
                // The child PIN is passed to Db as a hash with a new salt rather than as the typed
                // digits.
                String salt = Pin.newSalt();
                db.setChildPin(id, Pin.hash(childPin, salt), salt);
            }
            if (firstChild < 0) firstChild = id;
            pendingChildIds.add(id);
            actualCount++;
        }
        createdTotal = actualCount;
        // Copies the id list into the long array that the intent extra carries.
        createdIds = new long[pendingChildIds.size()];
        for (int ci = 0; ci < pendingChildIds.size(); ci++) createdIds[ci] = pendingChildIds.get(ci);

        // 没有一个孩子填了名字：提示第一张可见卡片
        if (actualCount == 0) {
            submitting = false;
            // Points at the first visible card so the parent sees where a name is missing.
            for (int idx = 0; idx < count; idx++) {
                KidForm f = forms.get(idx);
                if (f.root.getVisibility() == View.VISIBLE) {
                    f.name.setError("请填写名字"); f.name.requestFocus();
                    scrollTo(f.name);
                    break;
                }
            }
            Toast.makeText(this,
                    "至少填写一个孩子的名字", Toast.LENGTH_LONG).show();
            return;
        }

        // Saved before the guide starts, together with profilesCreated, so coming back here does
        // not insert the profiles a second time.
        prefs.setSetupDone(true);
        profilesCreated = true;
        // 多孩子场景下若家长未显式选过孩子认证模式，默认开启。
        if (actualCount >= 2 && !prefs.childAuthExplicit()) {
            prefs.setChildAuthEnabled(true);
        }
        pendingActiveId = firstChild;
        // The first inserted kid becomes the active profile.
        prefs.setActiveProfile(firstChild);

        // 启动引导走查（GuideActivity 返回后进 AppSetupActivity）
        startActivityForResult(new Intent(this, GuideActivity.class)
                .putExtra(GuideActivity.EXTRA_ONBOARDING, true), REQ_GUIDE);
    }

    /** 平滑滚动引导页，让指定控件露出来。 */
    private void scrollTo(View v) {
        ScrollView sv = findViewById(R.id.onboardingScroll);
        if (sv != null && v != null) {
            // Posted so it runs after pending layout; scrolling to the target's top minus 200 px,
            // clamped at 0, leaves some space above it.
            sv.post(() -> sv.smoothScrollTo(0, Math.max(0, v.getTop() - 200)));
        }
    }

    private void startAppSetup() {
        // No created ids means no app selection, so this goes straight to the
        // notification-permission step.
        if (createdIds.length == 0) {
            askNotificationPermissionThenMain();
            return;
        }
        // 把全部孩子 id 一次性传给 AppSetupActivity
        startActivity(new Intent(this, AppSetupActivity.class)
                .putExtra("profile_ids", createdIds));
        // finish ends onboarding, so Back does not reopen it.
        finish();
    }

    private void askNotificationAccess() {
        // Skips the dialog when MediaSessionListener already has notification-listener access.
        if (notificationAccess()) {
            goMain();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("开启「通知使用权」（可选）")
                .setMessage("视频类 App 被拦下后仍会在后台播放声音。"
                        + "开启后，孩子点「先不玩了」会自动暂停播放。\n\n"
                        + "路径：设置 → 通知 → 通知使用权 → 找到「孩时」并打开。\n\n"
                        + "不开也不影响时间限制。")
                .setPositiveButton("去开启", (d, w) -> {
                    // A failing settings launch is ignored; either way the flow moves on to the
                    // permission step without waiting for the parent to return.
                    try {
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    } catch (Exception ignored) {
                    }
                    askNotificationPermissionThenMain();
                })
                .setNegativeButton("稍后", (d, w) -> askNotificationPermissionThenMain())
                .setCancelable(false)
                .show();
    }

    /** 通知权限（Android 13+）—— 管控失效时提醒家长 */
    private void askNotificationPermissionThenMain() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; below that, or when it
        // is already granted, the flow goes straight to main.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Not cancelable, so the dialog cannot be dismissed without choosing one of the two
            // buttons.
            new AlertDialog.Builder(this)
                    .setTitle("允许孩时发送通知")
                    .setMessage("只有一件事会打扰你：管控失效（比如无障碍被关掉）时提醒你。\n"
                            + "日常守护通知是静默的，不会响也不会显示图标。")
                    .setPositiveButton("允许", (d, w) ->
                            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF))
                    .setNegativeButton("暂不允许", (d, w) -> goMain())
                    .setCancelable(false)
                    .show();
            return;
        }
        goMain();
    }

    private boolean notificationAccess() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager is treated as no access.
        if (nm == null) return false;
        ComponentName cn = new ComponentName(this, MediaSessionListener.class);
        return nm.isNotificationListenerAccessGranted(cn);
    }

    private void goMain() {
        // Starts MainActivity and finishes this screen, which ends onboarding.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    // =========================================================================
    // helpers
    // =========================================================================

    private TextView label(String text, int sizeSp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(getColor(R.color.muted));
        tv.setPadding(0, dp(10), 0, 0);
        return tv;
    }

    /**
     * Builds a spinner whose labels are each value plus suffix, e.g. 45 with " 分钟" becomes "45
     * 分钟", and selects def; the selected position indexes back into values.
     */
    private Spinner valueSpinner(int[] values, String suffix, int def) {
        Spinner s = new Spinner(this);
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = values[i] + suffix;
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(a);
        s.setSelection(indexOf(values, def));
        return s;
    }

    /**
     * Linear search; a target that is not found yields 0, so the first option is selected instead
     * of failing.
     */
    private int indexOf(int[] values, int target) {
        for (int i = 0; i < values.length; i++) if (values[i] == target) return i;
        return 0;
    }

    private int dp(int v) {
        // Converts dp to pixels with the display density and rounds, e.g. 16 dp at density 2.5 is
        // 40 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
