/*
 * Draws a circular progress indicator. A full track circle is drawn in trackColor, then an arc in
 * progressColor starting at the top and sweeping clockwise by progressAngle degrees. When
 * strokeWidth is above zero it draws rings; otherwise it draws a filled disc and wedge. Stroke
 * width and progress color come from the PIE_PROGRESS attributes, and the track color is derived
 * from the progress color.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velvatra.esfile.fileexplorer.res.Styleables;

public class PieProgress extends View {
    private Paint paint;
    private RectF rect;
    private int progressAngle;
    private int progressColor = 0xFFFFFFFF;
    private int trackColor = 0x88FFFFFF;
    private int strokeWidth = 0;

    public PieProgress(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        TypedArray ta = context.getTheme()
                .obtainStyledAttributes(attr, Styleables.PIE_PROGRESS, 0, 0);
        try {
            // Attribute index 0 is the stroke width and index 1 the progress color, matching the
            // order of Styleables.PIE_PROGRESS.
            strokeWidth = ta.getDimensionPixelOffset(0, 0);
            progressColor = ta.getColor(1, 0xFFFFFFFF);

            if (progressColor == 0xFFFFFFFF) {
                trackColor = 0x88FFFFFF;
            } else {
                // track uses half the alpha of the progress color
                trackColor = Color.alpha(progressColor) / 2 << 24 | (progressColor & 0xFFFFFF);
            }

        } finally {
            ta.recycle();
        }

        initPaint();
    }

    public PieProgress(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        rect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        int w = getWidth();
        int h = getHeight();
        h = h - getPaddingTop() - getPaddingBottom();
        // The side is the smaller of the full width and the padded height; horizontal padding is
        // not subtracted from the width.
        w = (w < h) ? w : h;

        int x = getPaddingLeft();
        int y = getPaddingTop();

        boolean fill = true;
        if (strokeWidth > 0) {
            fill = false;
            // Insets by the stroke so the ring is drawn inside the square. For example, with side
            // 100 and stroke 8, the rect spans 8 to 92.
            rect.set(x + strokeWidth, y + strokeWidth, x + w - strokeWidth,
                    y + w - strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        } else {
            rect.set(x, y, x + w, y + w);
            paint.setStyle(Paint.Style.FILL);
        }

        paint.setColor(trackColor);
        // With FILL, useCenter makes both arcs wedges from the centre; with STROKE they are plain
        // arcs.
        canvas.drawArc(rect, 0, 360, fill, paint);
        paint.setColor(progressColor);
        // Start angle -90 puts 0 percent at the top of the circle.
        canvas.drawArc(rect, -90, progressAngle, fill, paint);
        canvas.restore();
    }

    public void setProgressAngle(int angle) {
        this.progressAngle = angle;
        invalidate();
    }

    public void setProgressPercent(int percent) {
        // Multiplies before dividing to keep integer precision. For example, 25 gives 90 degrees
        // and 33 gives 118.
        this.progressAngle = 360 * percent / 100;
        invalidate();
    }

    public void setStrokeWidth(int w) {
        strokeWidth = w;
        invalidate();
    }
}
