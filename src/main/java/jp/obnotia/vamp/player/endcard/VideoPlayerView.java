/*
 * Plays a video with an overlay controller and a thumbnail image, routing events from the player
 * and from the controller to a single VideoEventListener. The view is a listener of its
 * VideoPlayer and of its GaugeCanvas, and it forwards each callback only while a listener is set.
 * loadThumbnail switches to the end-card state, showing the controller's end card and the cached
 * image, and hideThumbnail switches back to playback. cacheImage saves a captured frame so the
 * player can be given a thumbnail path. After release, the player and controller are gone.
 */
package jp.obnotia.vamp.player.endcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import jp.obnotia.vamp.VampLog;
import jp.obnotia.vamp.core.util.CommonUtils;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.cache.TrackingPoint;
import jp.obnotia.vamp.player.cache.ViewUtils;

public final class VideoPlayerView extends FrameLayout implements VideoPlayer.Listener, GaugeCanvas.ControlListener {
    private VideoPlayer player;
    private GaugeCanvas controller;
    private ImageView thumbnail;
    private String imagePath;
    /**
     * Becomes true once a bitmap has been decoded, so loadThumbnail reads the file only once.
     */
    private boolean imageLoaded;

    public interface VideoEventListener {
        void onCompleted(int durationInSec);

        void onError(VAMPPlayerError error);

        void onMuted();

        void onPaused(int currentPositionInSec, int durationInSec);

        void onPlayUpdate();

        void onPrepared();

        void onProgress(int currentPositionInSec, int durationInSec);

        void onUnmuted();

        void onCtlClickOptOutLink();

        void onCtlClickCancel();

        void onCtlClickEvent(String target);
    }

    /**
     * May be null, in which case each callback below is dropped.
     */
    private VideoEventListener listener;

    /**
     * Stacks player, thumbnail and controller in that order, all filling the frame, so the
     * controller draws on top and a visible thumbnail covers the video; a null controller is
     * rejected at once.
     */
    public VideoPlayerView(Context context, String imagePath, String src,
                           String text, GaugeCanvas ctlView) {
        super(context);
        if (ctlView == null) {
            throw new IllegalArgumentException("controller is null.");
        }
        this.imagePath = imagePath;
        imageLoaded = false;
        this.setBackgroundColor(Color.BLACK);
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.setMotionEventSplittingEnabled(false);

        this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        // -1 is the value of MATCH_PARENT for both dimensions.
        FrameLayout.LayoutParams center = new FrameLayout.LayoutParams(-1, -1);
        center.gravity = Gravity.CENTER;

        this.player = new VideoPlayer(context);
        this.player.setListener(this);
        this.player.setVideoPath(src);
        this.addView(player, center);

        this.thumbnail = new ImageView(context);
        this.thumbnail.setBackgroundColor(Color.BLACK);
        this.thumbnail.setVisibility(INVISIBLE);
        this.addView(thumbnail, center);

        this.controller = ctlView;
        this.controller.setControlListener(this);
        // Maps a second tap on the info tip to the opt-out callback and the countdown's close
        // action to the cancel callback.
        this.controller.infoTipView.setListener(new InfoTipView.SecondClickListener() {
            @Override
            public void onSecondClick() {
                if (listener != null) {
                    listener.onCtlClickOptOutLink();
                }
            }
        });
        this.controller.countDownView.setCloseListener(new CountDownView.CloseListener() {
            @Override
            public void onClose() {
                if (listener != null) {
                    listener.onCtlClickCancel();
                }
            }
        });

        this.addView(this.controller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Clickable text is pushed to the controller only when non-empty, leaving the controller's
        // default otherwise.
        if (!CommonUtils.isNullOrEmpty(text)) {
            this.controller.updateClickableText(text);
        }
    }

    /**
     * Frees the player and controller, recycles the thumbnail bitmap, drops the listener and
     * detaches this view. seekTo, isPlaying, setPlaybackMode and pauseIfPlaying use player without
     * a null check, so they must not run afterwards.
     */
    public final void release() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        if (this.controller != null) {
            this.controller.release();
            this.controller = null;
        }
        if (this.thumbnail != null) {
            Drawable d = thumbnail.getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                if (b != null) {
                    b.recycle();
                }
            }
            this.thumbnail.setImageDrawable(null);
            this.thumbnail = null;
        }
        this.listener = null;

        ViewUtils.removeFromParent(this);
    }

    public final void setPlaybackMode(int mode) {
        this.player.setPlaybackMode(mode);
    }

    public final void setListener(VideoEventListener listener) {
        this.listener = listener;
    }

    /**
     * Always resumes playback after seeking, even if playback was paused before.
     */
    public final void seekTo(int position) {
        this.player.seekTo(position);
        this.player.start();
    }

    public final boolean isPlaying() {
        return this.player.isPlaying();
    }

    /**
     * The controller shows its end card and the player is rewound to the start, so later playback
     * begins from zero.
     */
    public final void loadThumbnail() {
        if (this.controller != null) {
            this.controller.showEndCard();
        }
        if (this.player != null) {
            // 0 and 4 are the values of View.VISIBLE and View.INVISIBLE.
            this.player.setVideoVisibility(0);
            this.player.seekTo(0);
        }
        if (this.thumbnail != null) {
            // A missing file leaves imageLoaded false, so the next call tries again; a null or
            // empty path never loads and keeps the thumbnail hidden.
            if (!this.imageLoaded) {
                if (imagePath != null && imagePath.length() > 0) {
                    File file = new File(this.imagePath);
                    if (file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        this.thumbnail.setImageBitmap(bitmap);
                        this.imageLoaded = true;
                    } else {
                        this.thumbnail.setImageBitmap(null);
                    }
                }
            }
            if (this.imageLoaded) {
                this.thumbnail.setVisibility(VISIBLE);
            } else {
                this.thumbnail.setVisibility(INVISIBLE);
            }
        }
    }

    public final void setCountdown(int duration) {
        if (this.controller != null) {
            this.controller.countDownView.setCountText("" + duration);
        }
    }

    public final void hideThumbnail() {
        if (this.controller != null) {
            this.controller.hideEndCard();
        }
        if (this.player != null) {
            // 4 is the value of View.INVISIBLE, the inverse of the 0 passed in loadThumbnail.
            this.player.setVideoVisibility(4);
        }
        if (this.thumbnail != null) {
            this.thumbnail.setVisibility(INVISIBLE);
        }
    }

    @Override
    public final void reportProgress(int currentPositionInSec, int durationInSec) {
        if (this.listener != null) {
            this.listener.onProgress(currentPositionInSec, durationInSec);
        }
    }

    @Override
    public final void reportCtlEvent(String target) {
        if (this.listener != null) {
            this.listener.onCtlClickEvent(target);
        }
    }

    /**
     * Captures the current frame into the cache only when no entry exists under the image name; a
     * failed save is only logged, and the player is given the thumbnail path either way.
     */
    public final void cacheImage(String urlString, String applicationId) {

        String imageName = TrackingPoint.cachePath(urlString, applicationId) + ".jpg";

        if (!TrackingPoint.isCached(imageName, applicationId)) {
            if (!TrackingPoint.saveToCache(imageName, applicationId, this.player.captureFrame())) {
                VampLog.error(VAMPPlayerError.CACHE_SERVICE_ERROR.toString());
            }
        }
        this.player.setThumbnailPath(TrackingPoint.cachePath(imageName, applicationId));
    }

    @Override
    public final void reportError(VAMPPlayerError error) {
        if (this.listener != null) {
            this.listener.onError(error);
        }
    }

    /**
     * Pauses and reports only when playback was running, so a second call in a row reports
     * nothing.
     */
    public final void pauseIfPlaying() {
        if (this.player.isPlaying()) {
            this.player.pause();
            if (this.listener != null) {
                this.listener.onPaused(this.player.getCurrentPosition(), this.player.getDuration());
            }
        }
    }

    /**
     * Every preparation unmutes and rewinds to the start before the listener learns playback is
     * ready.
     */
    @Override
    public final void onPlayerPrepared() {
        handleUnmute();
        this.player.seekTo(0);
        if (this.listener != null) {
            this.listener.onPrepared();
        }
    }

    @Override
    public final void onPlaybackCompleted() {
        if (this.listener != null) {
            this.listener.onCompleted(this.player.getDuration());
        }
    }

    @Override
    public final void onPlayUpdated() {
        if (this.listener != null) {
            this.listener.onPlayUpdate();
        }
    }

    /**
     * Mutes the player, then shows the muted icon and informs the listener; handleUnmute mirrors
     * these steps for unmuting.
     */
    @Override
    public final void onVolumeMuted() {
        this.player.mute();
        if (this.controller != null) {
            this.controller.showMutedIcon();
        }
        if (this.listener != null) {
            this.listener.onMuted();
        }
    }

    /**
     * Resuming always unmutes, whatever the mute state was before.
     */
    @Override
    public final void onResumed() {
        handleUnmute();
    }

    private void handleUnmute() {
        this.player.unmute();
        if (this.controller != null) {
            this.controller.showUnmutedIcon();
        }
        if (this.listener != null) {
            this.listener.onUnmuted();
        }
    }
}
