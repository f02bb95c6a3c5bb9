/*
 * Draws up to three concentric rings, each with a theme-coloured arc swept clockwise from twelve
 * o'clock by its value in degrees, and at the arc's end a dot and an optional icon. initView
 * builds the paints and dp sizes once. The value setters store a value and request a redraw.
 * onDraw recomputes all geometry from the current size on each pass.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.tordefen.mobile.appframework.Utils;

public class UsageView extends View {
    private Rect clipBounds;

    private Paint pbg1 = new Paint(), pbg2 = new Paint(), pbg3 = new Paint();
    private Paint pLine = new Paint();
    private Paint pdot = new Paint();

    /**
     * Sweep angles in degrees for the outer, middle and inner ring; null skips that ring's arc,
     * dot and icon.
     */
    private Float value1;
    private Float value2;
    private Float value3;
    
    /**
     * Each icon is drawn centred on the matching end dot. These setters do not call invalidate, so
     * a new icon appears at the next redraw.
     */
    private Bitmap icon1;
    private Bitmap icon2;
    private Bitmap icon3;

    /**
     * dotRadius is 14dp. strokeW is half of pLine's stroke width, and onDraw uses it to place each
     * dot on the stroke's centre line.
     */
    private float dotRadius;
    private float strokeW;
    
    public Bitmap getIcon1() {
		return icon1;
	}

	public void setIcon1(Bitmap icon1) {
		this.icon1 = icon1;
	}

	public Bitmap getIcon2() {
		return icon2;
	}

	public void setIcon2(Bitmap icon2) {
		this.icon2 = icon2;
	}

	public Bitmap getIcon3() {
		return icon3;
	}

	public void setIcon3(Bitmap icon3) {
		this.icon3 = icon3;
	}

	public Float getValue1() {
		return value1;
	}

	public void setValue1(Float value1) {
		this.value1 = value1;
		invalidate();
	}

	public Float getValue2() {
		return value2;
	}

	public void setValue2(Float value2) {
		this.value2 = value2;
		invalidate();
	}

	public Float getValue3() {
		return value3;
	}

	public void setValue3(Float value3) {
		this.value3 = value3;
		invalidate();
	}

	/**
	 * Arc bounds are kept as fields so onDraw refills them instead of allocating new ones on each
	 * draw.
	 */
	RectF r1 = new RectF();
    RectF r2 = new RectF();
    RectF r3 = new RectF();

    public UsageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public UsageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UsageView(Context context) {
        super(context);
        initView(context);
    }

    protected void initView(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorPrimary, outValue, true);

        // First, define some Paint objects which indicate how things will be drawn
        clipBounds = new Rect();
        pbg1.setAntiAlias(true);
        // The mask keeps the theme colour's RGB and lowers its alpha, which gives the two outer
        // discs translucent tints, while pbg3 is opaque white.
        pbg1.setColor(outValue.data & 0x44ffffff);
        pbg1.setStyle(Paint.Style.FILL);

        pbg2.setAntiAlias(true);
        pbg2.setColor(outValue.data & 0x55ffffff);
        pbg2.setStyle(Paint.Style.FILL);
        
        pbg3.setAntiAlias(true);
        pbg3.setColor(0xFFFFFFFF);
        pbg3.setStyle(Paint.Style.FILL);

        pLine.setAntiAlias(true);
        pLine.setColor(outValue.data);
        pLine.setStyle(Paint.Style.STROKE);
        strokeW = Utils.dpToPx(3.0f, getContext().getResources());
        // The stroke is twice strokeW, so half its width equals strokeW. onDraw insets each arc by
        // that half so the stroke stays inside the ring's outer edge.
        pLine.setStrokeWidth(strokeW * 2);
        
        pdot.setAntiAlias(true);
        pdot.setColor(outValue.data);
        pdot.setStyle(Paint.Style.FILL);
        dotRadius = Utils.dpToPx(14.0f, getContext().getResources());
    }

    /**
     * Set the 3 values to represent
     *
     * @param value1 Outer value
     * @param value2 Middle value
     * @param value3 Inner value
     */
    public void setValues(Float value1, Float value2, Float value3) {
        // All three values are set before one invalidate, so a single redraw shows them together.
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int pd = Utils.dpToPx(10.0f, getContext().getResources());
        // Drawing area is the view bounds inset by the padding
        clipBounds.set(pd,
                pd,
                getWidth()-pd,
                getHeight()-pd);
        final float cx = clipBounds.left + (float)clipBounds.width() / 2.0f;
        final float cy = clipBounds.top + (float)clipBounds.height() / 2.0f;
        // The radius comes from width alone. For example, a 340px-wide view with 20px padding and
        // rw of 48px gives radii of 150, 102 and 54. If the clip area is shorter than it is wide,
        // the circles reach past the vertical padding.
        final float radius1 = clipBounds.width() / 2.0f;
        final float rw = Utils.dpToPx(24.0f, getContext().getResources());
        final float radius2 = radius1 - rw;
        final float radius3 = radius2 - rw;
        
        // Draw three concentric full circles as background
        canvas.drawCircle(cx, cy, radius1, pbg1);
        // Smaller discs are drawn over larger ones: the outer band shows pbg1 alone, pbg2 blends
        // over pbg1 inside radius2, and the opaque pbg3 hides both inside radius3.
        canvas.drawCircle(cx, cy, radius2, pbg2);
        canvas.drawCircle(cx, cy, radius3, pbg3);

        // Draw each arc, then a small circle at the end of each arc
        float f = pLine.getStrokeWidth()/2.0f;
        if(value1!=null) {
            // The arc is inset by half the stroke, so its centre line runs at radius1 - strokeW,
            // the same radius used for the dot below.
            r1.set(clipBounds.left + f, clipBounds.top + f, clipBounds.right - f, clipBounds.bottom - f);
            // A start of -90 is twelve o'clock, and positive sweeps go clockwise; a negative value
            // sweeps the other way.
            canvas.drawArc(r1, -90, value1, false, pLine);
            // sin gives x and -cos gives y, so angle 0 points straight up. For value1 = 90 the dot
            // sits at (cx + radius1 - strokeW, cy), at three o'clock, which is where the arc ends.
            final float _x1 = cx + (radius1 - strokeW) * (float) Math.sin(Math.toRadians(value1));
            final float _y1 = cy - (radius1 - strokeW) * (float) Math.cos(Math.toRadians(value1));
            canvas.drawCircle(_x1, _y1, dotRadius, pdot);
            if(icon1!=null){
            	// The bitmap is centred on the dot by offsetting it by half its size; a null Paint
            	// draws it with defaults.
            	canvas.drawBitmap(icon1, _x1-(icon1.getWidth()/2), _y1-(icon1.getHeight()/2), null);
            }
        }
        if(value2!=null) {
            // Same as ring one, inset one ring width rw further.
            r2.set(clipBounds.left + rw + f, clipBounds.top + rw + f, clipBounds.right - rw - f, clipBounds.bottom - rw - f);
            canvas.drawArc(r2, -90, value2, false, pLine);
            final float _x2 = cx + (radius2 - strokeW) * (float) Math.sin(Math.toRadians(value2));
            final float _y2 = cy - (radius2 - strokeW) * (float) Math.cos(Math.toRadians(value2));
            canvas.drawCircle(_x2, _y2, dotRadius, pdot);
            if(icon2!=null){
            	canvas.drawBitmap(icon2, _x2-(icon2.getWidth()/2), _y2-(icon2.getHeight()/2), null);
            }
        }
        if(value3!=null) {
            // Inset by two ring widths, to match radius3.
            r3.set(clipBounds.left + rw + rw + f, clipBounds.top + rw + rw + f, clipBounds.right - rw - rw - f, clipBounds.bottom - rw - rw - f);
            canvas.drawArc(r3, -90, value3, false, pLine);
            final float _x3 = cx + (radius3 - strokeW) * (float) Math.sin(Math.toRadians(value3));
            final float _y3 = cy - (radius3 - strokeW) * (float) Math.cos(Math.toRadians(value3));
            canvas.drawCircle(_x3, _y3, dotRadius, pdot);
            if(icon3!=null){
            	canvas.drawBitmap(icon3, _x3-(icon3.getWidth()/2), _y3-(icon3.getHeight()/2), null);
            }
        }
        
    }
}
