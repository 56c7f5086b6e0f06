/*
 * Pair of callbacks that show and hide a caller-supplied end card on the player's Activity.
 */
package jp.obnotia.vamp.player;

import android.app.Activity;

public interface EndCard {
	public void show(Activity activity);
	public void hide(Activity activity);
}
