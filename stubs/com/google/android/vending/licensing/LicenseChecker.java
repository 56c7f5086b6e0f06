// Stand-in for the Play licensing library's LicenseChecker (not served on Maven Central): a licence server that always refuses.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    /** Answers later on the main thread, always through the not-licensed path. */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Drops the answers still pending; none is delivered after this. */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
