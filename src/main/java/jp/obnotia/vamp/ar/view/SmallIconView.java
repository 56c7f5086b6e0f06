/*
 * Builds a smaller round white icon in the same way: a 30 dp square with 3 dp padding, a bitmap
 * decoded from an embedded Base64 string, and a white circular background.
 */
package jp.obnotia.vamp.ar.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * SmallアイコンのImageViewクラス
 */
public final class SmallIconView extends ImageView{
    private static final String ICON_BASE_64 = "iVBORw0KGgoAAAANSUhEUgAAACYAAAAmCAYAAACoPemuAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAMtJREFUeNrsmMEJwCAMRY0TuP/JUTqCG1kDHoqIWPIDn1ZBelB/njQmUam1BsYWA2k7YDAwEUnexlc24mLB1b7ZESp3G3M4PZVjb63oUO95NsfSVfOhX6ZzNhZC4Xa1zQIeUEswNNxbLbggSsNN2LrWd9eWDbk5r9EFXJwY4pfoE4Y6ydCYBA0v4IAJC8geKQaSJWjrse/9SkrnpwwXlAGWMiVRJnHKsoeyUKQsrSkvI7TXN+YLb+pwcKgBTm2k2bich7sD9lewW4ABADkQhuIp13tnAAAAAElFTkSuQmCC";

    public SmallIconView(final Context context, final float dp) {
        super(context);
        final int size = (int) (30 * dp);
        // With dp = 2.0 this gives a 60 px square and 6 px padding, leaving 48 px for the image.
        setLayoutParams(new FrameLayout.LayoutParams(size, size));
        final int padding = (int)(dp * 3.0);
        setPadding(padding, padding, padding, padding);

        final byte[] decodedBytes = Base64.decode(ICON_BASE_64, Base64.DEFAULT);
        setImageBitmap(BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length));

        setBackgroundColor(Color.WHITE);
        final GradientDrawable drawable = new GradientDrawable();
        // 15 dp is half of the 30 dp side, so the rounded corners form a circle.
        drawable.setCornerRadius(15 * dp);
        drawable.setColor(Color.WHITE);
        // API 16 and later use setBackground; older levels use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }
}
