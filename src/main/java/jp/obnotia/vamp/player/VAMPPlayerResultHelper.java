/*
 * Builds the parameter map passed along with player events for one ad. The map always has "adnw"
 * and "type" keys, adds optional keys from the ad, and appends the pending error report if one
 * exists. Because the error report is taken with getLastError, building a map also clears that
 * report.
 */
package jp.obnotia.vamp.player;

import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.player.model.Resource;
import jp.obnotia.vamp.player.model.TrackingAd;

public final class VAMPPlayerResultHelper {
    private VAMPPlayerResultHelper() {}

    /**
     * 動画の計測用に事前に必要な情報を埋めたMapを生成して返す
     * @param ad 再生対象の広告可データ
     * @return 動画計測用のパラメータ
     */
    public static Map<String, String> newResult(TrackingAd ad) {
        final Map<String, String> result = new HashMap<String, String>();

        // These two keys are present even when ad is null, so consumers can read them without a
        // null check.
        result.put("adnw", "");
        result.put("type", "");

        if (ad == null)
            return result;

        final Resource companion = ad.getCompanion();
        // Only an HTML companion overrides the empty defaults, setting adnw to its API framework
        // and type to "apc".
        if (companion != null && companion.isHtml()) {
            result.put("adnw", companion.getApiFramework());
            result.put("type", "apc");
        }
        // Each optional key is added only when its value is non-null; absent values leave the key
        // out of the map entirely.
        if (ad.getAdSystem() != null) {
            result.put("adsystem", ad.getAdSystem());
        }
        if (ad.getContentUrl() != null) {
            result.put("mediafile", ad.getContentUrl());
        }

        if (ad.getAdTitle() != null) {
            result.put("adtitle", ad.getAdTitle());
        }

        if (ad.getDuration() != null) {
            result.put("duration", ad.getDuration());
        }

        // This consumes the stored report, so a second newResult call gets no "lasterror" unless a
        // new error was set in between.
        VAMPPlayerReport error = VAMPPlayerReport.getLastError();
        if (error != null) {
            // For example, a report made with the two-argument constructor yields "class:Foo
            // line:42 msg:null code:X", because a null message formats as "null".
            String vampError = String.format("class:%s line:%s msg:%s code:%s",
                    error.getClassName(), error.getLine(), error.getMessage(), error.getErrorCode());
            result.put("lasterror", vampError);
        }

        return result;
    }
}
