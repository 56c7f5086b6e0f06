package com.welteza.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

/**
 * Test wiring (test code only): the drawing surface the system gives a SurfaceView. Robolectric's
 * own SurfaceView never creates its surface and lends no canvas; with
 * {@code @Config(shadows = MeterSurface.class)} a meter view's surface is created when the view is
 * attached to the window (surfaceCreated, as on a device), destroyed when it is detached, and each
 * lockCanvas lends a canvas on a bitmap of the view's size. The texts of the last frame posted are
 * kept ({@link #lastFrame}), so a test can read what the meter shows. Main code is untouched.
 */
@Implements(SurfaceView.class)
public class MeterSurface extends ShadowSurfaceView {

    @RealObject private SurfaceView view;
    private final Holder holder = new Holder();

    /** The texts drawn in the last frame the view posted, in drawing order. */
    public static List<String> lastFrame(SurfaceView view) {
        MeterSurface shadow = Shadow.extract(view);
        return shadow.holder.lastFrame;
    }

    /** The picture of the last frame the view posted, or null before its first. */
    public static Bitmap lastPicture(SurfaceView view) {
        MeterSurface shadow = Shadow.extract(view);
        return shadow.holder.lastPicture;
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceCreated(holder);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : holder.callbacks) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** A canvas that keeps the texts drawn on it. */
    static final class TextCanvas extends Canvas {
        final Bitmap bitmap;
        final List<String> texts = Collections.synchronizedList(new ArrayList<>());

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    private final class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        volatile List<String> lastFrame = Collections.emptyList();
        volatile Bitmap lastPicture;

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public Canvas lockCanvas() {
            return new TextCanvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888));
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lastFrame = new ArrayList<>(((TextCanvas) canvas).texts);
            lastPicture = ((TextCanvas) canvas).bitmap;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {}

        @Override
        public void setFixedSize(int width, int height) {}

        @Override
        public void setSizeFromLayout() {}

        @Override
        public void setFormat(int format) {}

        @Override
        public void setKeepScreenOn(boolean screenOn) {}
    }
}
