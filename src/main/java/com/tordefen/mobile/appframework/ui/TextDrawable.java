/*
 * Draws a piece of text with a TextPaint whose settings the setters change; each setter calls
 * invalidateSelf so the host redraws. The intrinsic width is the measured text width and the
 * intrinsic height is the font's top-to-bottom extent, and draw centres the text on the current
 * bounds in both directions.
 */
package com.tordefen.mobile.appframework.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Drawable that draws a short text, usually one glyph of an icon font, centred in its bounds. Its
 * intrinsic size is the size of the text.
 */
public class TextDrawable extends Drawable {

    private final Resources resources;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";

    public TextDrawable(Context context) {
        resources = context.getResources();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        // The default is 15sp, converted to pixels through the display metrics in setTextSize(int,
        // float).
        setTextSize(15);
    }

    public void setText(CharSequence text) {
        // A null text becomes empty, so measuring and drawing always get a non-null sequence.
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    /**
     * Size in scaled pixels, as TextView.setTextSize(float).
     */
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTextSize(int unit, float size) {
        paint.setTextSize(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
        invalidateSelf();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounded up so the width is never less than the measured text; an empty text gives 0.
        return (int) Math.ceil(paint.measureText(text, 0, text.length()));
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // top is negative and bottom positive, so for example top -14 and bottom 4 give a height
        // of 18.
        return fm.bottom - fm.top;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres the ascent-to-descent span on the bounds; with centre 20, ascent -11 and descent
        // 3, the baseline is 20 - (-8)/2 = 24.
        float baseline = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2;
        // The paint's CENTER alignment makes this x coordinate the horizontal middle of the text.
        canvas.drawText(text, 0, text.length(), bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only the glyph pixels are painted and the rest of the
        // bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
