/*
 * Builds a round white icon image: the view's size and padding come from the density factor passed
 * in, its bitmap is decoded from an embedded Base64 string on each construction, and a white
 * rounded GradientDrawable replaces the plain background.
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
 * LargeアイコンのImageViewクラス
 */
public final class LargeIconView extends ImageView {

    private static final String ICON_BASE_64 = "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAACXBIWXMAAAsTAAALEwEAmpwYAAACxklEQVRoge2YzWsTURTFf0msUAttFypRMUsXVnRhbfsfqCgIhSoo6t8hLgSruPOLgi5dqAvduMzWjQtBqGK6kYpgjV9JaCVNU6WNi3uHDNE0k7lvklTnwGXC5N0z57z35s19D2LEiBHjf8MI8ABYAH4BtYDxE/gIPAL2dVp0I8aAMsHFN4sfwGhUIl8DJY33QKrh/wTw1oEJL15FZaTxQUMN/190aMKLU1GZaYYdwBcHwhvjA392WGQGJoE3EZjw4iVwAtjZrrh+4C6QB9YjFBhF5IHb6oF7PSDIGjcTwDdkymxmLCQQR72I78AakA7QdgXcD3MJmAFOAhmgT2Mv8hLPAMUWHEVgGBhAKoYgz3VmoAJcVwF+DKMvow9DwDXNaWUk30kj88ABFbkFOAc8A5Z8bUp676y2QXPmm3AWgK9taDCbeEd9Hk8AuQA5OWBcc9LKYdVhnk4jKmgKqLaRW9UcgP3AcjeNTPtGYjVE/qpvZC51y0gBGETm+5yBZ045+pFvWseN3NGevGDsyRpwXrluheVIEh5ZvU5t2CoYPI7shq1aIGwv7tH8RQOHF4vKtTssh6VE6QO2IquNC2xDXv61MMmWqQVixBVMXBYjaWRKlC0CFGWkCtgVlsBi5JBeXxg4PHgcB8MSWIwc1+tDA4cHj+OohSTsSlNCqtgUweqrZpFTjgFkDxKWx7Rs3tDOGCNcrbSsuQCXjVpMySvUa6VJmu8v/hYVzQE40maucyM1ZAeXUUGjwGyAnFngsOZkkDNgqw4zQQ3ZxU2osCRwBngKfEaOmNb19xPgNPVFZhz45EiDExJvmk0jFbEf3p7dj0HgquY4eX4UpyhLyGhkkSlU0PvbkW/PMWRUnB6N9vJxUFuw1lo9g3/FSCWJbC83O4pJ3NRK3cbjFPAc2fynkT2Byz1GlKgiH9L7wJUua4kRI0aMNvEbAJmNf81DMOkAAAAASUVORK5CYII=";

    public LargeIconView(final Context context, final float dp) {
        super(context);
        // dp multiplies every size. With dp = 2.0 the view is 70 px square with 14 px padding,
        // which leaves 42 px for the image.
        final int size = (int) (35 * dp);
        setLayoutParams(new FrameLayout.LayoutParams(size, size));
        final int padding = (int) (dp * 7.0);
        setPadding(padding, padding, padding, padding);

        final byte[] decodedBytes = Base64.decode(ICON_BASE_64, Base64.DEFAULT);
        // BitmapFactory returns null for bytes it cannot decode, which leaves the view without an
        // image.
        setImageBitmap(BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length));

        // This plain white is replaced by the drawable set below.
        setBackgroundColor(Color.WHITE);
        final GradientDrawable drawable = new GradientDrawable();
        // A radius of half the side turns the square into a circle: 17.5 dp for a 35 dp view.
        drawable.setCornerRadius(35 * dp * 0.5f);
        drawable.setColor(Color.WHITE);
        // setBackground exists from API 16; older levels fall back to setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }
}
