package jp.obnotia.vamp.player.cache;

import java.io.Serializable;

/**
 * Player settings that come with an ad, from its response headers. It travels to the player in
 * AdData, so it is serializable; the load that fills it (AdLoader) is left out of the build.
 */
public final class PlayerInfo implements Serializable {
}
