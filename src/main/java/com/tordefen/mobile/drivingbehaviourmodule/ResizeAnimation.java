/*
 * Changes a view's layout width step by step during an animation. Each frame sets the width
 * between the start and target values and then requests a new layout.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's width from its current width to the target width, in pixels.
 */
public class ResizeAnimation extends Animation {

    private final View view;
    private final int startWidth;
    private final int targetWidth;

    public ResizeAnimation(View view, int targetWidth) {
        this.view = view;
        // The start width is read when the animation is created, so a view that has not been laid
        // out yet starts from 0.
        this.startWidth = view.getWidth();
        this.targetWidth = targetWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The width is interpolated linearly by time. For example, going from 100 to 300 px at
        // interpolatedTime 0.5 gives 200.
        view.getLayoutParams().width = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework the view's bounds change during the animation.
        return true;
    }
}
