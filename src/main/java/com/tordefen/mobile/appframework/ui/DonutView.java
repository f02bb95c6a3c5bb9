/*
 * Draws a ring as two stroked arcs: a full circle in the undone color and, over it, an arc in the
 * done color that starts at startAngle and sweeps value/max of a full turn. One ValueAnimator
 * field drives all motion: startIndeterminate spins a short arc forever, stopIndeterminate eases
 * the spin to a final value, and setValueAnimated tweens value. Each of them cancels whatever
 * animation was running. spinOnAttach carries an infinite spin across a detach and reattach of the
 * view.
 */
package com.tordefen.mobile.appframework.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.tordefen.mobile.appframework.Utils;

/**
 * Ring-shaped progress view, with an optional indeterminate animation.
 */
public class DonutView extends View {

    /**
     * value is in the same units as max; the done arc covers value*360/max degrees.
     */
    private float max = 100;  //dades del donut
    private float value = 0;

    /**
     * Angles follow the Canvas convention, 0 at three o'clock and increasing clockwise, so -90
     * starts the arc at the top.
     */
    private float startAngle = -90; //mode
    /**
     * tickness is in dp, and ticknessPx is the pixel stroke width derived from it; the two must be
     * kept in step, as setTickness does.
     */
    private float tickness = 6;
    private float ticknessPx = 6;

    private int doneColor = Color.RED;
    private int undoneColor = Color.LTGRAY;

    private Paint undonePaint;
    private Paint donePaint;

    private RectF canvasRect;           //utilitat canvas
    private Rect boundsRect;

    private boolean configured = false;

    private Context context;            //necessari per cridar a dpToPx

    private ValueAnimator valueAnimator;
    /**
     * Set on detach when an infinite spin was running, so onAttachedToWindow can restart it; any
     * explicit start, stop or value tween clears it.
     */
    private boolean spinOnAttach = false;

    public DonutView(Context context) {
        super(context);
        configure(context);
    }

    public DonutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }

    /**
     * Converts the default 6dp stroke to pixels and builds both paints; each constructor runs this
     * before any draw.
     */
    private void configure(Context context){
        this.context=context;

        ticknessPx = Utils.dpToPx(tickness, context.getResources());

        undonePaint = new Paint();
        undonePaint.setAntiAlias(true);
        undonePaint.setColor(undoneColor);
        undonePaint.setStrokeWidth(ticknessPx);
        undonePaint.setStyle(Paint.Style.STROKE);

        donePaint = new Paint();
        donePaint.setAntiAlias(true);
        donePaint.setColor(doneColor);
        donePaint.setStrokeWidth(ticknessPx);
        donePaint.setStyle(Paint.Style.STROKE);

        canvasRect = new RectF(0,0,0,0);
        boundsRect = new Rect(0,0,0,0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Update the rect where we draw
        boundsRect.set(0,0,getWidth(),getHeight());
        //obtener punt central del dibuix
        canvasRect.left = boundsRect.left+ticknessPx/2;
        // Each side is inset by half the stroke so the stroke stays inside the view; a 100px view
        // with a 12px stroke, for example, draws on the rect 6..94.
        canvasRect.top = boundsRect.top+ticknessPx/2;
        canvasRect.right = boundsRect.right-ticknessPx/2;
        canvasRect.bottom = boundsRect.bottom-ticknessPx/2;

        canvas.drawArc(canvasRect, 0, 360, false, undonePaint);
        // Sweep example: value 25 with max 100 gives 90 degrees, a quarter ring starting at the
        // top when startAngle is -90.
        canvas.drawArc(canvasRect, startAngle, value*360/max, false, donePaint);

    }

    public float getMax() {
        return max;
    }

    /**
     * Does not request a redraw; the new max shows on the next draw, for example after setValue.
     */
    public void setMax(float max) {
        this.max = max;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public boolean isAnimating(){
        return valueAnimator != null && valueAnimator.isRunning();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (spinOnAttach) startIndeterminate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only an infinite-repeat animator, that is an indeterminate spin, is remembered and
        // cancelled here; a finite tween is left running.
        spinOnAttach = isAnimating() && valueAnimator.getRepeatCount() == ValueAnimator.INFINITE;
        if (spinOnAttach) valueAnimator.cancel();
        super.onDetachedFromWindow();
    }

    public void startIndeterminate(){
        spinOnAttach = false;
        if (valueAnimator!=null&&valueAnimator.isRunning()) valueAnimator.cancel();
        // One turn per second, from the top (-90) back to the top (270), repeating forever.
        valueAnimator = ValueAnimator.ofFloat(-90,270);
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(new AccelerateInterpolator(0.5f));
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        value=0;
        // Resetting a non-positive max to 100 keeps the sweep division in onDraw valid. thumbSize
        // is a fifth of max, so the spinning arc is 72 degrees; value grows to it in the first
        // half of the first cycle (fraction*2, capped at 1), and the check stops it there.
        if (max<=0) max=100;
        final float thumbSize=max/5f;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (float) animation.getAnimatedValue();
                if (value<thumbSize) value = thumbSize*Math.min(1f,animation.getAnimatedFraction()*2f);
                postInvalidate();
            }
        });
        valueAnimator.start();
    }

    /**
     * Jumps straight to the final value and angle, with no easing.
     */
    public void stopIndeterminateImmediate(float newValue, float stopStartAngle){
        spinOnAttach = false;
        if (valueAnimator!=null&&valueAnimator.isRunning()) valueAnimator.cancel();
        startAngle = stopStartAngle;
        value=newValue;
        postInvalidate();
    }

    public void stopIndeterminate(final float newValue,final float stopStartAngle){
        // When a spin was paused by a detach there is no running animator to ease out, so the stop
        // applies at once; when nothing is spinning the call does nothing.
        if (spinOnAttach) { stopIndeterminateImmediate(newValue, stopStartAngle); return; }
        if (valueAnimator==null||!valueAnimator.isRunning()) return;
        valueAnimator.cancel();
        // The animation ends at 360+stopStartAngle, so the ring keeps turning forward into the
        // stop angle: from startAngle 30 with stopStartAngle -90 it sweeps to 270 over 500ms while
        // value moves linearly to newValue.
        valueAnimator = ValueAnimator.ofFloat(startAngle,360+stopStartAngle);
        valueAnimator.setDuration(500);
        valueAnimator.setInterpolator(new DecelerateInterpolator(0.5f));
        valueAnimator.setRepeatCount(0);

        final float startValue=value;
        final float stopIndeterminateValue = newValue;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (float) animation.getAnimatedValue();
                value = startValue + (stopIndeterminateValue - startValue)*animation.getAnimatedFraction();
                postInvalidate();
            }
        });
        valueAnimator.start();
    }

    /**
     * Stops half a turn ahead of the current angle: startAngle 30 gives stopStartAngle -150 and an
     * end angle of 360-150 = 210.
     */
    public void stopIndeterminate(final float newValue){
        stopIndeterminate(newValue,startAngle-180f);
    }

    /**
     * Tweens from the current value with the default interpolator; it replaces a running spin
     * without resetting startAngle, so the arc keeps the angle it had.
     */
    public void setValueAnimated(float newValue,int animationTimeMsec){
        spinOnAttach = false;
        if (valueAnimator!=null&&valueAnimator.isRunning()) valueAnimator.cancel();
        valueAnimator = ValueAnimator.ofFloat(value,newValue);
        valueAnimator.setDuration(animationTimeMsec);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.start();
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public float getTickness() {
        return tickness;
    }

    /**
     * Recomputes the pixel width and applies it to both paints; no redraw is requested.
     */
    public void setTickness(float tickness) {
        this.tickness = tickness;
        ticknessPx = Utils.dpToPx(tickness, context.getResources());
        undonePaint.setStrokeWidth(ticknessPx);
        donePaint.setStrokeWidth(ticknessPx);
    }

    public int getDoneColor() {
        return doneColor;
    }

    public void setDoneColor(int doneColor) {
        this.doneColor = doneColor;
        donePaint.setColor(doneColor);
    }

    public int getUndoneColor() {
        return undoneColor;
    }

    public void setUndoneColor(int undoneColor) {
        this.undoneColor = undoneColor;
        undonePaint.setColor(undoneColor);
    }

    public Paint getUndonePaint() {
        return undonePaint;
    }

    public Paint getDonePaint() {
        return donePaint;
    }
}
