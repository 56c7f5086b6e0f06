/*
 * Square ImageView, 30 units times scale on a side, that shows a close icon decoded from a bundled
 * asset; if opening the asset fails, the exception is printed and the view is left without an
 * image.
 */
package jp.obnotia.vamp.player.endcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public final class CloseButton
        extends ImageView
{

    public CloseButton(final Context context, final float scale)
    {
        super(context);

        // For example, scale 2.5 gives 75 px; the int cast truncates any fraction.
        final int closerviewSize = (int)(30 * scale);
        setLayoutParams(new FrameLayout.LayoutParams(closerviewSize, closerviewSize));

        InputStream inputStream = null;
        try {
            inputStream = context.getResources().getAssets().open("adgp_vamp_close.png");
            final Bitmap b = BitmapFactory.decodeStream(inputStream);
            setImageBitmap(b);
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
