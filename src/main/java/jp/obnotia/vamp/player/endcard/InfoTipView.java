/*
 * Small "i" badge that expands on its first tap. The message text, hidden at construction, becomes
 * visible and slides in from the left while the whole row fades in. Every later tap calls
 * SecondClickListener.onSecondClick instead, if a listener is set. The view is its own click
 * listener and clickCount is never reset, so the expansion runs once per instance.
 */
package jp.obnotia.vamp.player.endcard;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.obnotia.vamp.R;

public final class InfoTipView
        extends FrameLayout
        implements View.OnClickListener
{

    private final TextView messageView;

    private final LinearLayout container;

    /**
     * Counts taps since construction: a count of 1 triggers the expansion, and 2 or more triggers
     * the listener.
     */
    private int clickCount;

    private SecondClickListener listener;

    public final void setListener(final SecondClickListener listener)
    {
        this.listener = listener;
    }

    public InfoTipView(final Context context, final String message, final float scale)
    {
        super(context);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        this.container = new LinearLayout(context);
        this.container.setOrientation(LinearLayout.HORIZONTAL);
        this.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The row and the i-mark below use the same background drawable.
        this.container.setBackgroundResource(R.drawable.jp_obnotia_vamp_i_mark_style);
        addView(this.container);

        final TextView iMarkView = new TextView(context);
        iMarkView.setText("i");
        iMarkView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        iMarkView.setTextColor(Color.GRAY);
        iMarkView.setTextSize(12);
        iMarkView.setGravity(Gravity.CENTER);
        iMarkView.setLayoutParams(new ViewGroup.LayoutParams((int)(20 * scale), (int)(20 * scale)));
        iMarkView.setBackgroundResource(R.drawable.jp_obnotia_vamp_i_mark_style);
        container.addView(iMarkView);

        this.messageView = new TextView(context);
        this.messageView.setText(message);
        this.messageView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        this.messageView.setTextColor(Color.GRAY);
        this.messageView.setTextSize(12);
        this.messageView.setGravity(Gravity.CENTER);
        this.messageView.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int)(20 * scale)));
        this.messageView.setPadding((int)(7.0 * scale), 0, (int)(10.0 * scale), 0);
        this.container.addView(this.messageView);
        // GONE rather than INVISIBLE, so until the first tap the badge is only as wide as the
        // i-mark.
        this.messageView.setVisibility(View.GONE);

        // The whole frame is clickable, so taps on the mark or on the revealed message both count.
        setOnClickListener(this);
    }

    @Override
    public final void onClick(View v)
    {
        ++clickCount;
        if (clickCount == 1) {
            this.messageView.setVisibility(View.VISIBLE);
            // Both properties run in one animator over 400 ms: the message moves from 100 px left
            // of its place back to it while its alpha goes from 0 to 1. translationX is in raw
            // pixels and is not multiplied by scale.
            final PropertyValuesHolder m1 = PropertyValuesHolder.ofFloat("translationX", -100, 0);
            final PropertyValuesHolder m2 = PropertyValuesHolder.ofFloat("alpha", 0, 1);
            final ObjectAnimator animatorMessage = ObjectAnimator.ofPropertyValuesHolder(this.messageView, m1, m2);
            animatorMessage.setDuration(400);
            animatorMessage.start();
            // Runs alongside the message animation with the same duration, so the existing i-mark
            // fades in again as well.
            final ObjectAnimator animatorContainer = ObjectAnimator.ofFloat(this.container, "alpha", 0f, 1f);
            animatorContainer.setDuration(400);
            animatorContainer.start();
        } else if (clickCount >= 2) {
            // A tap made with no listener set is still counted.
            if (null != listener) {
                listener.onSecondClick();
            }
        }
    }

    public interface SecondClickListener
    {

        void onSecondClick();

    }

}
