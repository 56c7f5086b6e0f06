/*
 * Decodes an image file into a Bitmap, subsampled so that its longer side roughly matches the
 * longer side of the display size kept in Service_Pack. A first decode reads only the bounds, and
 * a second decode builds the pixels with the chosen sample size.
 */
package com.welteza.free;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ScaledBitmapFactory extends BitmapFactory {
    static Bitmap loadScaled(String fileName) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Stays 1, giving a full-size decode, when either display dimension is zero or less or
        // when the image is no larger than the display.
        int sampleSize = 1;
        if ((Service_Pack.displayWidth > 0) && (Service_Pack.displayHeight > 0)) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);
            float actualWidth = options.outWidth;
            float actualHeight = options.outHeight;
            float desiredWidth = Service_Pack.displayWidth;
            float desiredHeight = Service_Pack.displayHeight;
            // Every branch compares the image's longer side with the display's longer side,
            // whatever the orientation of either. Example: a 4000x3000 image on a 1080x1920
            // display takes the else branch, then desiredWidth < desiredHeight, and since 4000 >
            // 1920 sampleSize becomes (int) (4000 / 1920) = 2.
            if (actualWidth < actualHeight) {
                if (desiredWidth < desiredHeight) {
                    if (actualHeight > desiredHeight) {
                        sampleSize = (int) (actualHeight / desiredHeight);
                    }
                } else {
                    if (actualHeight > desiredWidth) {
                        sampleSize = (int) (actualHeight / desiredWidth);
                    }
                }
            } else {
                if (desiredWidth < desiredHeight) {
                    if (actualWidth > desiredHeight) {
                        sampleSize = (int) (actualWidth / desiredHeight);
                    }
                } else {
                    if (actualWidth > desiredWidth) {
                        sampleSize = (int) (actualWidth / desiredWidth);
                    }
                }
            }
        }
        // Must be reset before the real decode, otherwise the second call would again fill in only
        // the bounds and return null.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        bitmap = BitmapFactory.decodeFile(fileName, options);
        return bitmap;
    }
}
