/*
 * Draws a score as a row of dots. onMeasure sizes the view to fit maxScore dots with one-dot gaps,
 * and onDraw paints the first score dots in the done colour. The setters store a value and then
 * ask for a redraw, plus a new layout when the size changes.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of maxScore round dots, one dot wide apart: the first score dots in the done colour, the
 * rest in the default colour.
 */
public class DotsView extends View {

    private int dotSize = 10;
    private int maxScore = 5;
    private int score = 0;
    private int doneColor = Color.RED;
    private int defaultColor = Color.LTGRAY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotsView(Context context) {
        super(context);
    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Diameter of a dot, in pixels.
     */
    public void setDotSize(int dotSize) {
        // The dot size changes the measured size, so requestLayout runs before invalidate. The
        // colour and score setters only redraw.
        this.dotSize = dotSize;
        requestLayout();
        invalidate();
    }

    public void setDoneColor(int doneColor) {
        this.doneColor = doneColor;
        invalidate();
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
        requestLayout();
        invalidate();
    }

    /**
     * Not clamped: a score of 0 or less leaves every dot in the default colour, and a score at or
     * above maxScore fills them all.
     */
    public void setScore(int score) {
        this.score = score;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row has maxScore dots with gaps one diameter wide. For example, 5 dots of 10 px give
        // (2*5-1)*10 = 90 px plus padding. Math.max keeps a maxScore of 0 from giving a negative
        // width.
        int w = getPaddingLeft() + getPaddingRight() + Math.max(0, 2 * maxScore - 1) * dotSize;
        int h = getPaddingTop() + getPaddingBottom() + dotSize;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = dotSize / 2f;
        // Dots are centred on the full view height, not on the area inside the top and bottom
        // padding.
        float cy = getHeight() / 2f;
        for (int i = 0; i < maxScore; i++) {
            paint.setColor(i < score ? doneColor : defaultColor);
            // Each centre is one radius past the left padding, and each later dot is a further two
            // diameters along. With dotSize 10 the centres fall at x = 5, 25, 45 and so on.
            canvas.drawCircle(getPaddingLeft() + r + 2 * i * dotSize, cy, r, paint);
        }
    }
}
