/*
 * On API level 18 devices only, blocks the calling thread for 500 ms; an interrupted sleep is
 * silently ignored.
 */
package com.welteza.free;

import android.os.Build;

public class Bootstrap {

    public static void delayOnSdk18() {
        if (Build.VERSION.SDK_INT == 18) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
