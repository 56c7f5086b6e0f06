/*
 * Builds a fixed-height horizontal toolbar in code. A back button sits on the left, a weighted
 * title/subtitle column in the middle and a menu button on the right. Both buttons are drawn by
 * the inner MenuIconDrawable, wrapped in pressed/normal StateListDrawables. Clicks go to a single
 * ActionListener: the back button calls onBackClick directly, while the menu button builds a
 * PopupMenu from menuItems on each click and hands the selection to MenuClickHandler, which reads
 * the package-private listener field. setMenuItems decides whether the menu button is shown, and
 * release drops the listener and hides that button again.
 */
package jp.obnotia.vamp.player.endcard;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public final class ActionBarView
        extends LinearLayout
{

    /**
     * Pixel value of 48 dp, computed once in the constructor; onMeasure forces the measured height
     * to it, and both buttons are sized as squares of this side.
     */
    private int barHeight;

    private TextView titleView;

    private TextView subtitleView;

    private ImageView menuButton;

    /**
     * Titles kept in order; a title's index becomes its PopupMenu item id, which is the number
     * ActionListener.onMenuItemSelected receives.
     */
    private ArrayList<String> menuItems = new ArrayList<>();

    /**
     * Package-private so MenuClickHandler can read it at click time; while it is null, back and
     * menu-item clicks are ignored.
     */
    ActionListener listener;

    /**
     * Stops the bar from reporting clicks and empties the menu; the title and subtitle text are
     * left as they are.
     */
    public final void release()
    {
        this.listener = null;
        this.menuButton.setVisibility(View.GONE);
        if (null != this.menuItems) {
            this.menuItems.clear();
        }
    }

    /**
     * A null or empty title collapses the title row with GONE, so the subtitle stands alone in the
     * column; any other text shows the row.
     */
    public final void setTitle(final String title)
    {
        if ((null != title) && (title.length() > 0)) {
            this.titleView.setText(title);
            this.titleView.setVisibility(View.VISIBLE);
        } else {
            this.titleView.setText("");
            this.titleView.setVisibility(View.GONE);
        }
    }

    public final void setListener(final ActionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Replaces rather than appends, because the list is cleared first. Calling it with no
     * arguments or with null therefore hides the menu button. Duplicate titles are kept as
     * separate items with distinct ids.
     */
    public final void setMenuItems(final String... titles)
    {
        this.menuItems.clear();
        if (null != titles) {
            for (int i = 0; i < titles.length; ++i) {
                this.menuItems.add(titles[i]);
            }
        }
        // For example, two titles give size 2 and VISIBLE, while zero titles give GONE.
        this.menuButton.setVisibility((this.menuItems.size() > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Same rule as setTitle: null or empty hides the subtitle row, anything else shows it.
     */
    public final void setSubtitle(final String subtitle)
    {
        if ((null != subtitle) && (subtitle.length() > 0)) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
        }
    }

    public ActionBarView(final Context context)
    {
        super(context);

        // Captured for the anonymous click listeners, where `this` would refer to the listener
        // object instead of the bar.
        final ActionBarView actionBar = this;

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        final float density = getResources().getDisplayMetrics().density;
        // One dp of padding, floored to whole pixels. At a density of 2.75 this gives 2 px, and
        // the bar height becomes floor(48 * 2.75) = 132 px.
        final int padding = (int)Math.floor(density * 1);
        this.barHeight = (int)Math.floor(density * 48);

        // One params object is shared by both buttons, so each is a square with sides of
        // barHeight.
        final FrameLayout.LayoutParams buttonParam = new FrameLayout.LayoutParams(this.barHeight, this.barHeight);
        // The back icon uses a 4 px stroke, while the menu icon below uses 10 px, where the round
        // caps turn its short strokes into dots.
        final ImageView backButton = createIconView(padding, buttonParam, createStateIcon(MenuIconDrawable.ICON_TYPE_BACK, Color.WHITE, 4, padding, 0, Color.GRAY));
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (null != actionBar.listener) {
                    actionBar.listener.onBackClick();
                }
            }
        });
        addView(backButton);

        // Zero width with weight 1 lets the text column take whatever space the two fixed-size
        // buttons leave, so long titles are ellipsized instead of pushing the menu button out.
        LinearLayout.LayoutParams infoParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoParam.weight = 1f;
        final LinearLayout infoArea = new LinearLayout(context);
        infoArea.setOrientation(LinearLayout.VERTICAL);
        addView(infoArea, infoParam);

        this.titleView = new TextView(context);
        this.titleView.setTextColor(Color.WHITE);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        this.titleView.setSingleLine();
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Stays hidden until setTitle receives non-empty text.
        this.titleView.setVisibility(View.GONE);
        infoArea.addView(this.titleView);

        this.subtitleView = new TextView(context);
        this.subtitleView.setTextColor(Color.WHITE);
        this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        this.subtitleView.setSingleLine();
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        this.subtitleView.setVisibility(View.GONE);
        infoArea.addView(this.subtitleView);

        this.menuButton = createIconView(padding, buttonParam, createStateIcon(MenuIconDrawable.ICON_TYPE_MENU, Color.WHITE, 10, padding, 0, Color.GRAY));
        // Stays hidden until setMenuItems receives at least one title.
        this.menuButton.setVisibility(View.GONE);
        this.menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The popup is rebuilt on every click, so a later setMenuItems call shows up the
                // next time it opens.
                final PopupMenu menu = new PopupMenu(actionBar.getContext(), view);
                for (int i = 0; i < actionBar.menuItems.size(); ++i) {
                    // The item id is the list index i, so the third title arrives at the listener
                    // as 2.
                    menu.getMenu().add(Menu.NONE, i, Menu.NONE, actionBar.menuItems.get(i));
                }
                menu.setOnMenuItemClickListener(new MenuClickHandler(actionBar));
                menu.show();
            }
        });
        addView(this.menuButton);

        this.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sets the measured height to barHeight whatever the children or the parent's height spec
        // ask for; the width argument is passed through as received.
        setMeasuredDimension(widthMeasureSpec, barHeight);
    }

    /**
     * Builds a two-state background: a gray-filled icon while pressed and a transparent-filled one
     * otherwise, both stroked in white. The pressed state is added first because StateListDrawable
     * picks the first matching entry, and a pressed, enabled view matches both.
     */
    private StateListDrawable createStateIcon(int iconType, int normalColor, int lineWidth, int padding, int cornerDp, int pressColor)
    {
        MenuIconDrawable normalDrawable = new MenuIconDrawable();
        normalDrawable.setColor(Color.TRANSPARENT);
        normalDrawable.configure(iconType, Color.WHITE, lineWidth, padding);

        MenuIconDrawable pressedDrawable = new MenuIconDrawable();
        pressedDrawable.setColor(Color.GRAY);
        pressedDrawable.configure(iconType, Color.WHITE, lineWidth, padding);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, normalDrawable);

        return stateListDrawable;
    }

    /**
     * The icon is set as the background rather than the image, so it is stretched to the view's
     * full bounds and the padding does not shrink it.
     */
    private ImageView createIconView(int padding, ViewGroup.LayoutParams param, Drawable icon)
    {
        ImageView button = new ImageView(getContext());
        button.setAlpha(1.0f);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(padding, padding, padding, padding);
        button.setLayoutParams(param);

        button.setBackground(icon);

        return button;
    }

    /**
     * Extends GradientDrawable so that setColor paints the fill through super.draw; the icon
     * strokes in `color` are then drawn on top.
     */
    final class MenuIconDrawable
            extends GradientDrawable
    {

        private ActionBarView owner;

        /**
         * Stays -1 until configure is called; with a type other than the two constants, draw
         * paints only the fill.
         */
        private int iconType = -1;

        final static int ICON_TYPE_BACK = 0;

        final static int ICON_TYPE_MENU = 1;

        private int color;

        private int strokeWidth;

        /**
         * Pixels by which the strokes are pulled in from the one-third grid lines; the constructor
         * passes its 1 dp padding here.
         */
        private int inset;

        public final void configure(int iconType, int iconColor, int lineWidth, int contentInset)
        {
            this.iconType = iconType;
            this.color = iconColor;
            this.strokeWidth = lineWidth;
            this.inset = contentInset;
        }

        MenuIconDrawable()
        {
            super();
            this.owner = ActionBarView.this;
        }

        @Override
        @TargetApi(21)
        public final void draw(Canvas canvas)
        {
            super.draw(canvas);

            // The geometry below is computed as fractions of the canvas size.
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            if (iconType == ICON_TYPE_BACK) {
                // Draws two diagonals across the middle third, each shortened by inset at both
                // ends. On a 132 px canvas with inset 2, px = py = 44, so the lines run from
                // (46,46) to (86,86) and from (86,46) to (46,86).
                int px = w / 3;
                int py = h / 3;

                int s =  this.inset;
                Path path = new Path();
                path.moveTo(px + s, py + s);
                path.lineTo(w - px - s, h - py - s);
                path.moveTo(w - px - s, py + s);
                path.lineTo(px + s, h - py - s);
                path.close();

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(color);
                paint.setStrokeWidth(this.strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);

                canvas.drawPath(path, paint);

            } else if (iconType == ICON_TYPE_MENU) {
                // Draws three 1 px vertical segments at x = w/2, each rendered as a dot by the
                // wide round-capped stroke. For h = 132 and inset 2 they sit at py1 = 46, pym = 66
                // and py2 = 132 - 44 - 2 = 86.
                int pxm = w / 2;
                int py1 = h / 3 + this.inset;
                int pym = h / 2;
                int py2 = h - h / 3 - this.inset;

                Path path = new Path();
                path.moveTo(pxm, py1);
                path.lineTo(pxm, py1 + 1);
                path.moveTo(pxm, pym);
                path.lineTo(pxm, pym + 1);
                path.moveTo(pxm, py2);
                path.lineTo(pxm, py2 + 1);
                path.close();

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(color);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);

                canvas.drawPath(path, paint);
            }
        }

    }

    public interface ActionListener
    {

        void onBackClick();

        void onMenuItemSelected(final int menuItem);

    }

}
