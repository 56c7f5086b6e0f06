/*
 * Holder that bundles an ad model, its player info and a key into one Serializable value. Its
 * fields are final: they are set once in the constructor and afterwards only read through the
 * getters.
 */
package jp.obnotia.vamp.player.cache;

import java.io.Serializable;

import jp.obnotia.vamp.player.model.TrackingAd;

/**
 * 動画プレイヤーでのAdデータ
 */
public final class AdData implements Serializable {
    /**
     * Serializing an AdData also serializes ad and info, so writing it out succeeds only if their
     * runtime classes are Serializable as well.
     */
    private final TrackingAd ad;
    private final PlayerInfo info;
    private final String key;

    public AdData(TrackingAd ad, PlayerInfo info, String key) {
        this.ad = ad;
        this.info = info;
        this.key = key;
    }

    /**
     * Ad要素モデル取得
     */
    public final TrackingAd getAd() {
        return ad;
    }

    /**
     * プレイヤー用情報要素モデル取得
     */
    public final PlayerInfo getInfo() {
        return info;
    }

    /**
     * キー情報取得
     */
    public final String getKey() {
        return key;
    }
}
