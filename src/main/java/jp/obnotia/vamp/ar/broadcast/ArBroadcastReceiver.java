/*
 * Passes a result code and message from one part of the app to another in the same process through
 * LocalBroadcastManager, using a numeric identifier to pick the receiver. A caller builds a
 * receiver with an identifier and a listener, then calls register. Any code can then post with the
 * static send, and onReceive passes only intents with a matching identifier to the listener. Every
 * instance shares one static IntentFilter for a single action, built by the first constructor
 * call. unregister drops the registration and clears the stored context, so calling it again does
 * nothing.
 */
package jp.obnotia.vamp.ar.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.player.VAMPPlayerError;

public final class ArBroadcastReceiver extends BroadcastReceiver {
    private final long identifier;
    /**
     * Application context saved by register. A non-null value means unregister still has a
     * registration to remove.
     */
    private Context context;
    /**
     * Shared by all instances and created lazily in the constructor. register can rely on it being
     * set because an instance must already exist.
     */
    private static IntentFilter filter;
    private ArListener listener;

    public interface ArListener {
        void onResult(int code, String message);
    }

    public ArBroadcastReceiver(long identifier, ArListener listener) {
        this.identifier = identifier;
        this.listener = listener;

        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction("jp.obnotia.vamp.ar.action");
        }
    }

    /**
     * Every registered receiver gets the broadcast, and each one filters by identifier in
     * onReceive. The result is LocalBroadcastManager's answer: true when at least one receiver
     * matched the action, even if none had the same identifier.
     */
    public static boolean send(Context context, long identifier, int code, String message) {
        Intent intent = new Intent("jp.obnotia.vamp.ar.action");
        intent.putExtra("jp.obnotia.vamp.ar.ARBroadcastIdentifier", identifier);
        intent.putExtra("jp.obnotia.vamp.ar.code", code);
        intent.putExtra("jp.obnotia.vamp.ar.message", message);

        return LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * Exceptions from unregistering are ignored. The context is still cleared, so a second call is
     * a no-op.
     */
    public final void unregister() {
        if (context != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            } catch (Exception e) {
            }
            context = null;
        }
    }

    public final void register(Context context) {
        // The application context is stored, not the caller's, so the receiver does not hold on to
        // a short-lived component.
        this.context = context.getApplicationContext();

        try {
            // A failure here is only logged. The context stays set, so a later unregister still
            // tries to remove the receiver.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, filter);
        } catch (Exception e) {
            AppLogger.log(VAMPPlayerError.UNSPECIFIED.toString(), e);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing identifier reads as -1. A receiver built with identifier -1 would therefore
        // also accept intents that lack the extra.
        long id = intent.getLongExtra("jp.obnotia.vamp.ar.ARBroadcastIdentifier", -1L);
        if (identifier != id) {
            return;
        }

        if (!"jp.obnotia.vamp.ar.action".equals(intent.getAction())) {
            return;
        }

        if (listener == null) {
            return;
        }

        // send stores an int, which is read back here as a boxed Integer through
        // getSerializableExtra and then unboxed.
        int code = (Integer) intent.getSerializableExtra("jp.obnotia.vamp.ar.code");
        String message = (String) intent.getSerializableExtra("jp.obnotia.vamp.ar.message");
        listener.onResult(code, message);
    }
}
