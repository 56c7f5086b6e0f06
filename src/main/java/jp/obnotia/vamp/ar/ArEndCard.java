/*
 * Shows an AR end card by launching ARActivity and listening for its results over a broadcast.
 * show registers an ArBroadcastReceiver keyed by this card's broadcast id. It then starts the
 * activity with the config, that id and the AR object as extras. Results return to
 * broadcastCallback, which moves them onto the handler's thread and turns each code into a
 * listener call. The id is generated once per card, so every show of one card reuses it.
 */
package jp.obnotia.vamp.ar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import jp.obnotia.vamp.ar.broadcast.ArBroadcastReceiver;
import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.player.cache.AdEventReceiver;
import jp.obnotia.vamp.player.EndCard;

public final class ArEndCard implements EndCard {
    private ArConfig config;
    private ArObject arObject;
    private long broadcastId;
    ArBroadcastReceiver player;
    /**
     * Created together with the card, so results are delivered on the constructing thread, which
     * must have a Looper.
     */
    Handler handler = new Handler();
    private Context context;
    ArEndCard.ArEndCardListener listener;
    /**
     * Dispatch rules: CLOSE calls onClose and then unregisters the receiver, OPEN_LINK calls
     * onOpenLink, NO_ERROR only logs, and any other code goes to onError. A code ArMessage does
     * not know yields a null type and so also lands in onError.
     */
    private ArBroadcastReceiver.ArListener broadcastCallback = new ArBroadcastReceiver.ArListener() {
        @Override
        public final void onResult(final int code, final String json) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    new StringBuilder("AREndCard broadcastListener ").append(code).append(":").append(json);
                    AppLogger.debug();
                    ArMessage resMessage = new ArMessage(code, json);

                    // notify the close and release the receiver
                    if (resMessage.getType() == ArMessage.ArMessageType.CLOSE) {
                        if (listener != null) {
                            listener.onClose();
                        }

                        if (player != null) {
                            player.unregister();
                            player = null;
                        }

                    } else if (resMessage.getType() == ArMessage.ArMessageType.OPEN_LINK) {
                        if (listener != null) {
                            listener.onOpenLink();
                        }

                    } else if (resMessage.getType() == ArMessage.ArMessageType.NO_ERROR) {
                        AppLogger.debug();

                    } else {
                        if (listener != null) {
                            listener.onError(resMessage);
                        }
                    }
                }
            });
        }
    };

    public final void setConfig(ArConfig config) {
        this.config = config;
    }

    public final void setListener(ArEndCard.ArEndCardListener listener) {
        this.listener = listener;
    }

    public final void setArObject(ArObject object) {
        this.arObject = object;
    }

    @Override
    public final void show(Activity activity) {
        // A receiver left from an earlier show is unregistered first, so only one stays registered
        // per card; registration uses the constructor's context, not the activity.
        if (player != null) {
            player.unregister();
        }
        player = new ArBroadcastReceiver(broadcastId, broadcastCallback);
        player.register(this.context);

        // A missing config is replaced by the defaults, and that instance is kept for later shows.
        if (config == null) {
            config = new ArConfig();
        }

        Intent intent = new Intent(activity, ARActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("jp.obnotia.vamp.ar.ARConfigurationKey", config);
        intent.putExtra("jp.obnotia.vamp.ar.ARBroadcastIdentifier", broadcastId);

        // The activity still starts without an AR object; it just gets no object extra.
        if (arObject != null) {
            intent.putExtra("jp.obnotia.vamp.ar.ARObjectKey", arObject);
        } else {
            AppLogger.warn("arObject is null.");
        }

        activity.startActivity(intent);
    }

    /**
     * Does nothing; the receiver is released only when a CLOSE result arrives or on the next show.
     */
    @Override
    public final void hide(Activity activity) {
    }

    public interface ArEndCardListener {
        void onClose();

        void onOpenLink();

        void onError(ArMessage message);
    }

    public ArEndCard(Context context, ArObject arObject) {
        this.context = context;
        this.broadcastId = AdEventReceiver.generateIdentifier();
        this.arObject = arObject;
    }
}
