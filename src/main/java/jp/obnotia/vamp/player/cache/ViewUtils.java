/*
 * Detaches a view from its parent when that parent is a ViewGroup; a null view or a parent of
 * another kind is left alone.
 */
package jp.obnotia.vamp.player.cache;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
