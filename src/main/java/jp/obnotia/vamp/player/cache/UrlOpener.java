package jp.obnotia.vamp.player.cache;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.obnotia.vamp.log.AppLogger;

public final class UrlOpener {
    private UrlOpener() {
    }

    /**
     * Hands the URL to another app and returns true when one took it. With webPagesStay set,
     * http and https URLs are left to the caller's WebView and false is returned.
     */
    public static boolean open(Context context, String url, boolean webPagesStay) {
        if (context == null || url == null || url.length() == 0) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (webPagesStay && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AppLogger.warn("No app can open " + url, e);
            return false;
        }
    }
}
