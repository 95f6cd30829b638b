// Stand-in for the ArcLayout library's view group (com.ogaclejapan.arclayout.ArcLayout).
// It lays its children out on a quarter circle around its bottom-right corner (inside its
// padding): the first child left of that corner, the last one above it, the others evenly
// spaced between, each centred on its point of the arc.
package com.ogaclejapan.arclayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ArcLayout extends ViewGroup {

    public ArcLayout(Context context) {
        super(context);
    }

    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Children take their own (wrap-content) size, at most the space inside the padding.
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = 0;
        int largest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            count++;
            largest = Math.max(largest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        if (count == 0) {
            return;
        }

        // The centre of the arc: the bottom-right corner inside the padding.
        int originX = (r - l) - getPaddingRight();
        int originY = (b - t) - getPaddingBottom();

        // Long enough an arc for the children to sit side by side, but no farther out than
        // the padding lets the outermost children go.
        double radius = largest * count / (Math.PI / 2);
        double room = Math.min(originX - getPaddingLeft(), originY - getPaddingTop()) - largest / 2.0;
        radius = Math.max(0, Math.min(radius, room));

        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // 0 degrees points left of the origin, 90 degrees up from it.
            double degrees = count == 1 ? 45 : 90.0 * index / (count - 1);
            double angle = Math.toRadians(degrees);
            int centerX = (int) Math.round(originX - radius * Math.cos(angle));
            int centerY = (int) Math.round(originY - radius * Math.sin(angle));

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = centerX - width / 2;
            int top = centerY - height / 2;
            child.layout(left, top, left + width, top + height);
            index++;
        }
    }
}
