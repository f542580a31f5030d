/*
 * Collects a feedback category, trimmed text of 5 to 2000 characters, an optional contact,
 * optional device details and up to three images, then sends them through FeedbackApi on the app's
 * background executor. Three tappable slots are built in code. Tapping an empty slot records its
 * index in pendingSlot and opens a content picker; the picked image is compressed off the main
 * thread into a cache JPEG and stored in slotFiles at that index. slotFiles is the one record of
 * attached images: renderSlots redraws every slot from it, and submit sends its non-null entries.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.net.ApiException;
import com.garvatia.app.net.FeedbackApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/** 意见反馈：写分类+内容（≥5字）+最多 3 张截图，提交到服务端。 */
public class FeedbackActivity extends Activity {

    /**
     * SLOTS sizes the three slot arrays and bounds every loop over them; REQ_IMAGE lets
     * onActivityResult recognise the picker's result.
     */
    private static final int SLOTS = 3;
    private static final int REQ_IMAGE = 41;

    private RadioGroup category;
    private EditText content;
    private EditText contact;
    private CheckBox diagnostics;
    private LinearLayout imageRow;
    private TextView status;
    private ExecutorService io;

    /** 每个槽位的压缩结果文件，null=空。 */
    private final File[] slotFiles = new File[SLOTS];
    private final ImageView[] slotImages = new ImageView[SLOTS];
    private final TextView[] slotPlus = new TextView[SLOTS];
    /**
     * Index of the slot whose picker is open; it is read when the compressed result arrives, so it
     * must be set before pickImage is called.
     */
    private int pendingSlot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        io = App.get().io();

        category = findViewById(R.id.feedbackCategory);
        content = findViewById(R.id.feedbackContent);
        contact = findViewById(R.id.feedbackContact);
        diagnostics = findViewById(R.id.feedbackDiagnostics);
        imageRow = findViewById(R.id.feedbackImages);
        status = findViewById(R.id.feedbackStatus);

        buildSlots();
        findViewById(R.id.btnSubmitFeedback).setOnClickListener(v -> submit());
    }

    private void buildSlots() {
        imageRow.removeAllViews();
        // 8dp converted to pixels, e.g. a density of 2.75 gives round(22.0) = 22.
        int gap = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < SLOTS; i++) {
            final int idx = i;
            FrameLayout slot = new FrameLayout(this);
            // Width 0 with weight 1 splits the row evenly among the slots.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            // The margin goes only on slots after the first, so gaps sit between slots and not
            // before the first one.
            if (i > 0) lp.setMarginStart(gap);
            slot.setLayoutParams(lp);
            slot.setBackgroundResource(R.drawable.feedback_slot_bg);

            ImageView img = new ImageView(this);
            img.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setVisibility(View.GONE);
            slot.addView(img);

            TextView plus = new TextView(this);
            plus.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            plus.setText("+");
            plus.setTextColor(getColor(R.color.muted));
            plus.setTextSize(28f);
            slot.addView(plus);

            // A click toggles the slot: a filled slot drops its image and deletes its cache file,
            // and an empty slot opens the picker.
            slot.setOnClickListener(v -> {
                File existing = slotFiles[idx];
                if (existing != null) {
                    // 已有图：点击移除
                    slotFiles[idx] = null;
                    existing.delete();
                    renderSlots();
                } else {
                    pendingSlot = idx;
                    pickImage();
                }
            });
            // These arrays stay index-aligned with slotFiles so renderSlots can reach each slot's
            // views by index.
            slotImages[i] = img;
            slotPlus[i] = plus;
            imageRow.addView(slot);
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // The catch keeps the activity alive when no app can handle the intent, showing a
            // message instead.
            startActivityForResult(intent, REQ_IMAGE);
        } catch (Exception e) {
            status.setText("没有可用的相册");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, a cancelled pick and a result without data.
        if (req != REQ_IMAGE || res != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        status.setText("正在处理图片…");
        // Decoding and writing run on the io executor, while slotFiles and the views are only
        // changed inside runOnUiThread. The slot is taken now, as another pick may follow.
        final int slot = pendingSlot;
        io.execute(() -> {
            File compressed = compress(uri);
            runOnUiThread(() -> {
                if (compressed == null) {
                    status.setText("图片处理失败");
                } else {
                    slotFiles[slot] = compressed;
                    renderSlots();
                    status.setText("");
                }
            });
        });
    }

    private void renderSlots() {
        for (int i = 0; i < SLOTS; i++) {
            if (slotFiles[i] == null) {
                slotImages[i].setImageDrawable(null);
                slotImages[i].setVisibility(View.GONE);
                slotPlus[i].setVisibility(View.VISIBLE);
            } else {
                // Decodes the stored JPEG again on each render; its long edge is at most 1280 px.
                Bitmap b = BitmapFactory.decodeFile(slotFiles[i].getAbsolutePath());
                slotImages[i].setImageBitmap(b);
                slotImages[i].setVisibility(View.VISIBLE);
                slotPlus[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * 压缩到 ≤1280 边长、JPEG 质量 82，落到 cache。
     */
    private File compress(Uri uri) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size can be chosen before
            // any pixels are allocated.
            opt.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, opt);
            }
            // Sample doubles until the long edge divided by it is at most 1600. For 4000 px: 4000
            // gives 2, 2000 gives 4, and 1000 stops, so about 1000 px is decoded.
            int sample = 1;
            int maxEdge = Math.max(opt.outWidth, opt.outHeight);
            while (maxEdge / sample > 1600) sample *= 2;

            Bitmap bmp;
            BitmapFactory.Options sampled = new BitmapFactory.Options();
            sampled.inSampleSize = sample;
            // The stream is opened again because the first decode consumed the previous one.
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(is, null, sampled);
            }
            // A null bitmap means the content could not be decoded, which is reported as a
            // failure.
            if (bmp == null) return null;

            int w = bmp.getWidth(), h = bmp.getHeight();
            int edge = Math.max(w, h);
            // Exact scaling that keeps the aspect ratio: 1500x1000 gives s ≈ 0.853 and a 1280x853
            // bitmap.
            if (edge > 1280) {
                float s = 1280f / edge;
                bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * s), Math.round(h * s), true);
            }
            // JPEG 不带透明，先铺白
            Bitmap flat = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(flat);
            c.drawColor(Color.WHITE);
            c.drawBitmap(bmp, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

            // A random UUID in the name keeps files from repeated picks from overwriting each
            // other.
            File out = new File(getCacheDir(), "feedback_" + UUID.randomUUID() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                flat.compress(Bitmap.CompressFormat.JPEG, 82, fos);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private void submit() {
        String text = content.getText().toString().trim();
        // Length is counted after trimming, so surrounding whitespace does not count toward the 5
        // to 2000 range.
        if (text.length() < 5) {
            status.setText("请至少写 5 个字");
            return;
        }
        if (text.length() > 2000) {
            status.setText("内容最多 2000 字");
            return;
        }
        int cat = category.getCheckedRadioButtonId();
        // Anything other than the idea or other button, including no selection, is sent as "bug".
        String category = cat == R.id.catIdea ? "idea" : (cat == R.id.catOther ? "other" : "bug");
        String appVersion;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // If the package lookup fails, an empty version string is sent.
            appVersion = "";
        }
        String model = null, sys = null;
        // Model and system stay null unless diagnostics is checked.
        if (diagnostics.isChecked()) {
            model = Build.MODEL;
            sys = "Android " + Build.VERSION.RELEASE;
        }
        List<File> images = new ArrayList<>();
        // Keeps slot order and skips empty slots, so images in slots 1 and 3 become a two-item
        // list.
        for (File f : slotFiles) if (f != null) images.add(f);
        String contactStr = contact.getText().toString().trim();

        // The button is disabled while the request runs and is re-enabled only when an
        // ApiException is caught.
        findViewById(R.id.btnSubmitFeedback).setEnabled(false);
        status.setText("正在提交…");
        final String fVersion = appVersion, fModel = model, fSys = sys;
        io.execute(() -> {
            try {
                // A blank contact is sent as null rather than as an empty string.
                new FeedbackApi(this).submit(category, text,
                        contactStr.isEmpty() ? null : contactStr, fVersion, fModel, fSys, images);
                runOnUiThread(() -> {
                    Toast.makeText(this, "已收到，感谢反馈", Toast.LENGTH_LONG).show();
                    finish();
                });
            } catch (ApiException e) {
                runOnUiThread(() -> {
                    findViewById(R.id.btnSubmitFeedback).setEnabled(true);
                    status.setText(e.getMessage());
                });
            }
        });
    }
}
