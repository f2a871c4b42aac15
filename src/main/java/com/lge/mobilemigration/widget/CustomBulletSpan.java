/*
 * Leading-margin span that indents every line of its paragraph by one fixed margin and paints a
 * filled circle beside the first line only.
 */
package com.lge.mobilemigration.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A round bullet of the given radius in front of the paragraph, whose lines are indented by
 * the given margin.
 */
public class CustomBulletSpan implements LeadingMarginSpan {
    private final int mRadius;
    private final int mMargin;

    public CustomBulletSpan(int radius, int margin) {
        mRadius = radius;
        mMargin = margin;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return mMargin;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
            CharSequence text, int start, int end, boolean first, Layout layout) {
        // The framework calls this for every line, but only the line where the span begins
        // matches, so each paragraph gets one bullet.
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Style style = p.getStyle();
            p.setStyle(Paint.Style.FILL);
            // The centre sits halfway into the margin on the side dir points to, using integer
            // halving (a margin of 15 gives 7); the style is put back afterwards because the same
            // paint draws the text.
            c.drawCircle(x + dir * (mMargin / 2), (top + bottom) / 2.0f, mRadius, p);
            p.setStyle(style);
        }
    }
}
