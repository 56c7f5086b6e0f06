/*
 * Wrap-content badge that shows a countdown text set by the caller, optionally followed by a
 * CloseButton in the same horizontal row. Taps on that button are forwarded to the CloseListener
 * given through setCloseListener, if one is set.
 */
package jp.obnotia.vamp.player.endcard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.obnotia.vamp.R;

public final class CountDownView
        extends FrameLayout
{

    private final TextView countText;

    private CloseListener closeListener;

    /**
     * Shows the text as given; the count's format is up to the caller.
     */
    public final void setCountText(final String text)
    {
        this.countText.setText(text);
    }

    public final void setCloseListener(final CloseListener listener)
    {
        this.closeListener = listener;
    }

    /**
     * scale converts the layout units to pixels. showCloseButton is fixed at construction, so the
     * button cannot be added or removed later.
     */
    public CountDownView(final Context context, final float scale, final boolean showCloseButton)
    {
        super(context);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.jp_obnotia_vamp_count_down_style);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(layout);

        countText = new TextView(context);
        countText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        countText.setTextColor(Color.WHITE);
        // The one-argument setTextSize uses sp, so the text follows the user's font scale, unlike
        // the scale-based cell sizes.
        countText.setTextSize(14);
        countText.setGravity(Gravity.CENTER);
        if (showCloseButton) {
            // With the button present, the text cell widens from 30 to 45 units and gets 9 units
            // of left padding. At scale 2 that is a 90x60 px cell with 18 px padding, placed
            // before the 60x60 px button.
            countText.setLayoutParams(new ViewGroup.LayoutParams((int)(45.0 * scale), (int)(30 * scale)));
            countText.setPadding((int)(9.0 * scale), 0, 0, 0);
        }
        else {
            countText.setLayoutParams(new ViewGroup.LayoutParams((int)(30 * scale), (int)(30 * scale)));
        }
        layout.addView(countText);

        if (showCloseButton) {
            final ImageView closeButton = new CloseButton(context, scale);
            layout.addView(closeButton);
            final CountDownView owner = this;
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Taps made before a listener is set are dropped.
                    if (null != owner.closeListener) {
                        owner.closeListener.onClose();
                    }
                }
            });
        }
    }

    public interface CloseListener
    {

        void onClose();

    }

}
