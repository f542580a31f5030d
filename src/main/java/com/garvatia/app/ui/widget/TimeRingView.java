/*
 * Draws a circular countdown made of a full background ring, a coloured arc that starts at 12
 * o'clock and sweeps clockwise by percent × 3.6°, a large number followed by a fixed "分钟" unit and
 * centred as one group, and a grey caption below. Callers set the number, caption and percent
 * through setData and the two ring colours through setColors, and each call triggers a redraw.
 * onDraw reads only the stored fields and the paints configured in the constructor.
 */
package com.garvatia.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形剩余时间：一条浅底整圆 + 一条自上（12 点方向）起顺时针推进的彩色弧，
 * 中央显示“数字 + 分钟”，下方一行灰色提示。数据由外部 {@link #setData} 注入。
 *
 * <p>弧长 = 占比×360°。底色与弧色可由 {@link #setColors} 更换。</p>
 */
public class TimeRingView extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint caption = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private String value = "0";
    private String captionText = "今天还能玩";
    private int percent;

    public TimeRingView(Context context) {
        this(context, null);
    }

    public TimeRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are given in dp and multiplied by the screen density, so at density 2 the 14 dp
        // stroke becomes 28 px.
        float d = getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(14f * d);
        track.setStrokeCap(Paint.Cap.ROUND);
        track.setColor(0xFFFFE3D2);          // 浅色底
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(14f * d);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(0xFFFF7A45);            // 默认弧色
        big.setColor(0xFF202124);
        big.setTextSize(44f * d);
        big.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // The number is right-aligned and the unit left-aligned, so both are positioned from the x
        // where the number ends.
        big.setTextAlign(Paint.Align.RIGHT);
        unit.setColor(0xFF202124);
        unit.setTextSize(16f * d);
        unit.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        unit.setTextAlign(Paint.Align.LEFT);
        caption.setColor(0xFF6E6E6E);        // 灰色提示文字
        caption.setTextSize(13f * d);
        caption.setTextAlign(Paint.Align.CENTER);
    }

    /** @param mins 中央大数字；@param caption 灰色提示；@param pct 弧占比，限制在 0..100 */
    public void setData(String mins, String caption, int pct) {
        this.value = mins;
        this.captionText = caption;
        // Only the percent is clamped, so 130 becomes 100 and -5 becomes 0; the two strings are
        // stored as given.
        this.percent = Math.max(0, Math.min(100, pct));
        invalidate();
    }

    /** 底环色 + 弧色。 */
    public void setColors(int trackColor, int arcColor) {
        track.setColor(trackColor);
        arc.setColor(arcColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // 按短边留出笔宽和安全外边距，避免描边被裁切
        float size = Math.min(w, h);
        // A stroke is centred on the oval's edge, so the inset is half the stroke plus 2 px; at
        // density 2 this is 14 + 2 = 16 px.
        float padding = 14f * getResources().getDisplayMetrics().density / 2f + 2f;
        oval.set((w - size) / 2f + padding, (h - size) / 2f + padding,
                (w + size) / 2f - padding, (h + size) / 2f - padding);
        canvas.drawArc(oval, 0f, 360f, false, track);
        // When percent is 0, nothing is drawn over the track.
        if (percent > 0) {
            // In Android, 0° points right and angles grow clockwise, so -90° is 12 o'clock; 25
            // percent gives a 90° sweep that ends at 3 o'clock.
            canvas.drawArc(oval, -90f, 360f * percent / 100f, false, arc);
        }
        // 把“数字+单位”作为整体居中，避免中间出现大空白。
        float cx = w / 2f;
        float cy = h / 2f;
        Paint.FontMetrics fm = big.getFontMetrics();
        // ascent is negative, so subtracting half of (ascent + descent) centres the number's glyph
        // box on cy, and the extra 4 dp lifts it to leave room for the caption.
        float baseline = cy - (fm.ascent + fm.descent) / 2f - (4f * getResources().getDisplayMetrics().density);
        float gap = 2f * getResources().getDisplayMetrics().density;
        float unitW = unit.measureText("分钟");
        float valueW = big.measureText(value);
        // This centres the combined width of number, gap and unit; with widths 60, 4 and 40 and cx
        // = 100, startX is 48 and the number ends at 108.
        float startX = cx - (valueW + gap + unitW) / 2f;
        canvas.drawText(value, startX + valueW, baseline, big);
        canvas.drawText("分钟", startX + valueW + gap, baseline, unit);
        // The caption is centred on cx, 26 dp below the number's baseline.
        canvas.drawText(captionText, cx, baseline + 26f * getResources().getDisplayMetrics().density, caption);
    }
}
