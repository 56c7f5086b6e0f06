/*
 * Fetches the Google Play services advertising info once and keeps it in a static field shared by
 * all callers. load either reuses that cached value or fetches it on a new background thread. In
 * both cases the listener is called through the static handler, so it runs on that handler's
 * thread. getAdvertisingId and isLimitAdTrackingEnabled read the cache and fall back to "" and
 * true while it is empty.
 */
package jp.obnotia.vamp.log;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class AdvertisingIdLoader {
    static AdvertisingIdClient.Info advertisingInfo;
    /**
     * A Handler built with no Looper binds to the Looper of the thread that first loads this
     * class. That thread must therefore have one, such as the main thread.
     */
    static Handler handler = new Handler();

    public interface AdvertisingIdListener {
        void onLoaded(final AdvertisingIdClient.Info info);
    }

    /**
     * Calls made before the cache is filled each start their own fetch thread.
     */
    public static void load(final Context context, final AdvertisingIdListener listener) {
        if (advertisingInfo != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onLoaded(advertisingInfo);
                }
            });
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks, which is why it runs here and not on the
                    // handler's thread.
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
                        advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The listener is posted in finally, so it is still called when Play services
                    // is missing or the fetch throws. In that case it gets null, or an older
                    // cached value.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onLoaded(advertisingInfo);
                        }
                    });
                }
            }
        }.start();
    }

    public static boolean isAvailable() {
        try {
            // Checks only that the identifier library is on the classpath. It does not check that
            // Play services is installed on the device.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    public static String getAdvertisingId() {
        if (advertisingInfo != null && advertisingInfo.getId() != null)
            return advertisingInfo.getId();

        return "";
    }

    public static boolean isLimitAdTrackingEnabled() {
        if (advertisingInfo != null)
            return advertisingInfo.isLimitAdTrackingEnabled();

        // With no info loaded, tracking is treated as limited.
        return true;
    }
}
