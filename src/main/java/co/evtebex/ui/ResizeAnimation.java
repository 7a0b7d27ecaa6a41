/*
 * Animates a view's position and size within an AbsoluteLayout. Callers set width, height and
 * position pairs before it runs; on each frame applyTransformation replaces the view's layout
 * params with values interpolated between each pair.
 */
package co.evtebex.ui;

import android.graphics.Point;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

/**
 * Moves and resizes a view that sits in an AbsoluteLayout, from the "from" values to the "to"
 * values, over the animation's duration.
 */
public class ResizeAnimation extends Animation {
    private final View view;
    private int fromWidth, toWidth, fromHeight, toHeight;
    private Point fromPosition, toPosition;

    public ResizeAnimation(View view) {
        this.view = view;
    }

    public void setWidths(int from, int to) {
        fromWidth = from;
        toWidth = to;
    }

    public void setHeights(int from, int to) {
        fromHeight = from;
        toHeight = to;
    }

    public void setPositions(Point from, Point to) {
        fromPosition = from;
        toPosition = to;
    }

    /**
     * Both positions must be set before the animation runs, since their coordinates are read on
     * every frame.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(
                step(fromWidth, toWidth, interpolatedTime),
                step(fromHeight, toHeight, interpolatedTime),
                step(fromPosition.x, toPosition.x, interpolatedTime),
                step(fromPosition.y, toPosition.y, interpolatedTime)));
    }

    /**
     * Linear step truncated toward zero: from 100 to 200 at time 0.255 gives 100 + (int) 25.5 =
     * 125.
     */
    private static int step(int from, int to, float time) {
        return from + (int) ((to - from) * time);
    }

    /**
     * Tells the framework that the view's bounds change while this runs.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
