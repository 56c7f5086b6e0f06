/*
 * TextView that stretches or squeezes its text sideways after each layout so that a single line
 * fills about 90% of the view's width.
 */
package com.welteza.free;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontFitTextView extends TextView {

    public FontFitTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private void scaleTextToFit() {
        if (getText() == null) return;
        final String text = getText().toString();
        if (text.length() <= 0) return;

        // A fresh Paint at scale 1 measures the text's natural width, so the scale already applied
        // to the view has no effect on it.
        final Paint paint = new Paint();
        paint.setTextSize(getTextSize());
        paint.setTextScaleX(1);

        float textWidth = paint.measureText(text);

        final float viewWidth = getWidth();

        if (textWidth > 0) {
            // The scale is the width ratio times 0.9: a 200 px view with text measuring 250 px
            // gives 0.72, and 100 px text gives 1.8.
            final float newScaleX = (viewWidth / textWidth) * 0.9f;
            setTextScaleX(newScaleX);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        scaleTextToFit();
    }

}
