// Stand-in for the AdGeneration SDK's LogUtils (not served on Maven Central): debug log under the tag "ADG".
package com.socdm.d.adgeneration.utils;

import android.util.Log;

public class LogUtils {
    public static void d(String message) {
        Log.d("ADG", message);
    }
}
