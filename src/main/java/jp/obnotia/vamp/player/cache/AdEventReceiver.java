/*
 * Carries player events between the two ends of ad playback through LocalBroadcastManager. The
 * sending side uses the static helpers (sendAction, sendBeacon, sendFailed, sendClose), which
 * stamp each intent with an ad identifier. A receiver instance is created with one identifier and
 * a listener. After register it accepts only the intents whose identifier matches its own, and
 * turns each accepted action into a listener call. All instances share one static IntentFilter,
 * and unregister must be called to stop delivery.
 */
package jp.obnotia.vamp.player.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.player.VAMPPlayerError;

public final class AdEventReceiver extends BroadcastReceiver {
    /**
     * Compared against each incoming intent's identifier extra; intents carrying any other value
     * are dropped before dispatch.
     */
    private final long adIdentifier;
    /**
     * Shared by every instance and filled in by the first constructor call; later instances reuse
     * it as is.
     */
    private static IntentFilter intentFilter = null;
    /**
     * Stays null until register; unregister uses it to tell whether there is anything to
     * unregister.
     */
    private Context appContext = null;

    /**
     * May be null; each dispatch branch checks it, so events are silently ignored without a
     * listener.
     */
    private AdEventListener listener = null;

    public interface AdEventListener {
        void onPlay();
        void onComplete();
        /**
         * The close action arrives as (false, click) and the cancel action as (true, false).
         */
        void onClose(boolean cancel, boolean click);
        void onFail(VAMPPlayerError error);
        void onSendBeacon(String url, Map<String, String> params);
    }

    /**
     * 指定した識別IDでインスタンス生成, 有効なIDのセットと
     * Intent用のFilterの生成のみ行う
     * @param identifier 有効化する識別ID
     */
    public AdEventReceiver(long identifier, AdEventListener listener) {
        adIdentifier = identifier;
        this.listener = listener;

        // 一度だけIntentFilterを生成して，インスタンスで再利用
        if (intentFilter == null) {
            // Seven actions are matched; resume is accepted by the filter but onReceive takes no
            // action for it.
            intentFilter = new IntentFilter();
            intentFilter.addAction("jp.obnotia.vamp.player.action.play");
            intentFilter.addAction("jp.obnotia.vamp.player.action.completed");
            intentFilter.addAction("jp.obnotia.vamp.player.action.close");
            intentFilter.addAction("jp.obnotia.vamp.player.action.cancel");
            intentFilter.addAction("jp.obnotia.vamp.player.action.failed");
            intentFilter.addAction("jp.obnotia.vamp.player.action.resume");
            intentFilter.addAction("jp.obnotia.vamp.player.action.send_beacon");
        }
    }

    /**
     * インターセプト対象イベントを登録
     * @param context 登録に使うContext
     */
    public void register(Context context) {
        // The application context is kept instead of the caller's context, so the registration
        // does not hold on to an Activity.
        appContext = context.getApplicationContext();

        try {
            LocalBroadcastManager.getInstance(appContext).registerReceiver(this, intentFilter);
        } catch (Exception e) {
            // A failed registration is only logged, and appContext is still set, so a later
            // unregister will still attempt removal.
            AppLogger.error(VAMPPlayerError.UNSPECIFIED.toString(), e);
        }
    }

    /**
     * 登録解除する
     */
    public void unregister() {
        if (appContext != null) {
            try {
                // Any exception from unregistering, such as when the receiver was never actually
                // registered, is swallowed.
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this);
            } catch (Exception e) {
                // do nothing
            }

            // Clearing appContext makes a repeated unregister a no-op and lets the instance be
            // registered again.
            appContext = null;
        }
    }

    /**
     * AdReceiverの識別用IDをランダムで作成
     * @return IdをLong値で返す
     */
    public static long generateIdentifier() {
        long id;
        Random random = new Random();

        // Retries until the value is strictly positive, so an id is never 0 and never equals the
        // -1 default used in onReceive; for example, nextLong returning -5 forces another draw.
        do {
            id = random.nextLong();
        } while (0 >= id);

        return id;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent without the identifier extra yields -1, which no generated identifier can
        // equal, so such an intent is ignored.
        long adId = intent.getLongExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", -1);

        // intent受信チェック. 登録と異なる識別IDの場合は無視
        if (this.adIdentifier != adId) {
            return;
        }

        if ("jp.obnotia.vamp.player.action.play".equals(action)) {
            if (this.listener != null) {
                listener.onPlay();
            }
        } else if ("jp.obnotia.vamp.player.action.completed".equals(action)) {
            if (this.listener != null) {
                listener.onComplete();
            }
        } else if ("jp.obnotia.vamp.player.action.close".equals(action)) {
            if (this.listener != null) {
                // A close intent without the click extra reports click as false.
                boolean click = intent.getBooleanExtra("jp.obnotia.vamp.player.broadcast.click", false);
                listener.onClose(false, click);
            }
        } else if ("jp.obnotia.vamp.player.action.cancel".equals(action)) {
            if (this.listener != null) {
                listener.onClose(true, false);
            }
        } else if ("jp.obnotia.vamp.player.action.failed".equals(action)) {
            // If the error extra is absent, getSerializableExtra returns null and the listener
            // receives a null error.
            VAMPPlayerError e = (VAMPPlayerError) intent.getSerializableExtra("jp.obnotia.vamp.player.err");
            if (this.listener != null) {
                listener.onFail(e);
            }
        } else if ("jp.obnotia.vamp.player.action.send_beacon".equals(action)) {
            String url = intent.getStringExtra("jp.obnotia.vamp.player.beacon_type");
            // This unchecked cast relies on the extra being the HashMap that sendBeacon puts in.
            Map<String, String> info = (Map<String, String>) intent.getSerializableExtra("jp.obnotia.vamp.player.beacon_info");
            if (this.listener != null) {
                listener.onSendBeacon(url, info);
            }
        } else if ("jp.obnotia.vamp.player.action.resume".equals(action)) {
            // 何もしない
        }

        // nothing to do
    }

    /**
     * 指定したAdIDに対するプレイヤーアクションを送出するヘルパ
     * @param context 送出に使うContext
     * @param adIdentifier 送出先の識別ID
     * @param action 送出するアクション
     */
    public static boolean sendAction(Context context, final long adIdentifier, final String action) {
        // Only the identifier is attached, so a close sent this way reports click as false, and a
        // failure sent this way reaches the listener with a null error.
        Intent intent = new Intent(action);
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", adIdentifier);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        // sendBroadcast returns true when some registered receiver's filter matches the action,
        // even if no receiver holds this identifier.
        return broadcastManager.sendBroadcast(intent);
    }

    /**
     * 指定したAdIDに対するビーコン送信イベントを送出するヘルパ
     * @param context 送出に使うContext
     * @param adIdentifier 送出先の識別ID
     * @param action ビーコン種別
     * @param beaconInfo ビーコン情報
     */
    public static boolean sendBeacon(Context context, final long adIdentifier, final String action, final HashMap<String, String> beaconInfo) {
        Intent intent = new Intent("jp.obnotia.vamp.player.action.send_beacon");
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", adIdentifier);
        // The beacon kind goes under the beacon_type key, and onReceive hands it to the listener
        // as the url argument.
        intent.putExtra("jp.obnotia.vamp.player.beacon_type", action);
        // A HashMap is passed because the extra must be Serializable; onReceive reads it back
        // under the same key.
        intent.putExtra("jp.obnotia.vamp.player.beacon_info", beaconInfo);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        return broadcastManager.sendBroadcast(intent);
    }

    public static boolean sendFailed(Context context, long adIdentifier, VAMPPlayerError error) {
        Intent intent = new Intent("jp.obnotia.vamp.player.action.failed");
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", adIdentifier);
        intent.putExtra("jp.obnotia.vamp.player.err", error);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        return broadcastManager.sendBroadcast(intent);
    }

    public static boolean sendClose(Context context, long adIdentifier, boolean clicked) {
        Intent intent = new Intent("jp.obnotia.vamp.player.action.close");
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", adIdentifier);
        intent.putExtra("jp.obnotia.vamp.player.broadcast.click", clicked);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        return broadcastManager.sendBroadcast(intent);
    }
}
