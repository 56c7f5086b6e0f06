/*
 * Fetches the device's advertising ID and limit-ad-tracking flag once on a background thread, and
 * keeps them in static fields. Until the fetch ends, the getters return the defaults: an empty ID
 * and tracking limited. fetchFinished is set on every path, including old platforms, a missing
 * Play Services library, Play Services unavailable, and a failed fetch. waitUntilFetched polls
 * that flag for a bounded time on the handler's thread and then always calls the listener, so
 * callers should check isFetchFinished before trusting the values.
 */
package jp.obnotia.vamp.player.cache;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.EventListener;

public final class AdIdUtils {
    /**
     * Volatile so the fetch thread's write is seen by pollers. Since it is written after the ID
     * and flag, a reader that sees true also sees those values.
     */
    private static volatile boolean fetchFinished = false;
    private static String advertisingId = "";
    private static boolean limitAdTracking = true;
    /**
     * new Handler() binds to the Looper of the thread that first loads this class, so that thread
     * must have a Looper; waitUntilFetched's polling then runs there.
     */
    private static Handler handler = new Handler();

    public static void logError(Throwable t) {
        Log.d("AdIDUtils", Log.getStackTraceString(t));
    }

    public interface ProcessFinishListener extends EventListener {
        void finishProcess();
    }

    public static void fetchAdvertisingId(final Context context){
        // Build.VERSION_CODES.HONEYCOMB(3.0)未満の場合は、何もしない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            fetchFinished = true;
            return;
        }

        try {
            // Google Play開発サービスの有無を確認
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            // Google Play開発サービスの利用可否
            int playServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            // Googleプレイサービスが利用可能であることを前提とする
            if (ConnectionResult.SUCCESS == playServicesAvailable) {
                // getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on a
                // new thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            // An empty ID leaves advertisingId at its previous value, which is ""
                            // on the first fetch.
                            if (adInfo.getId().length() > 0) {
                                advertisingId = adInfo.getId();
                            }
                            limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                        } catch (NoClassDefFoundError e) {
                            logError(e);
                        } catch (IOException e) {
                            logError(e);
                        } catch (GooglePlayServicesRepairableException e) {
                            logError(e);
                        } catch (GooglePlayServicesNotAvailableException e) {
                            logError(e);
                        } catch (SecurityException e) {
                            logError(e);
                        } catch (NullPointerException e) {
                            logError(e);
                        } finally {
                            // The flag is set in finally, so it also becomes true if an exception
                            // not caught above escapes the thread.
                            fetchFinished = true;
                        }
                    }
                }).start();
            } else {
                // 利用できない場合は取得しない
                fetchFinished = true;
            }

            // Google Play開発サービスが無い場合
        } catch (ClassNotFoundException e) {
            fetchFinished = true;
        }

    }

    public static void waitUntilFetched(final ProcessFinishListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                try {
                    // At most ten checks, sleeping 10 ms after each unfinished one, so the wait is
                    // roughly 100 ms at most. For example, if the fetch ends at 35 ms, the fifth
                    // check (at about 40 ms) sees the flag and breaks.
                    while (count++ < 10) {
                        if (!fetchFinished) {
                            Thread.sleep(10);
                        } else {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    logError(e);
                } finally {
                    // Called whether the fetch finished, timed out or was interrupted; a timeout
                    // leaves the default values in place.
                    listener.finishProcess();
                }
            }
        });
    }

    public static boolean isFetchFinished() {
        return fetchFinished;
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }
}
