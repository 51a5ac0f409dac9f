/*
 * Draws a ring whose arc starts at the top and grows with the clamped progress, with the text
 * centred; each setter redraws the view.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circleprogress library, which is not served: a ring filled in proportion to
 * the progress (0-100), with a text in the middle.
 */
public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress = 0;
    private int finishedStrokeColor = Color.GREEN;
    private float finishedStrokeWidth = 10f;
    private float unfinishedStrokeWidth = 4f;
    private float textSize = 40f;
    private int textColor = Color.BLACK;
    private String text = "";

    /**
     * Custom layout attributes are ignored here, whereas the library reads them.
     */
    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /**
     * The progress as text, as layouts give it.
     */
    public void setDonut_progress(String percent) {
        setProgress(Float.parseFloat(percent));
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setFinishedStrokeWidth(float width) {
        finishedStrokeWidth = width;
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float width) {
        unfinishedStrokeWidth = width;
        invalidate();
    }

    public void setTextSize(float size) {
        textSize = size;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = finishedStrokeWidth;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unfinishedStrokeWidth);
        // The unfinished ring is always light grey here, with no way to set its colour as the
        // library allows.
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, paint);
        paint.setStrokeWidth(finishedStrokeWidth);
        paint.setColor(finishedStrokeColor);
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        canvas.drawText(text, getWidth() / 2f, (getHeight() + textSize / 2) / 2f, paint);
    }
}
