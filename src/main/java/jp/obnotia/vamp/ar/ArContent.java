/*
 * Turns a VAST document into AR content. It picks the XML whose ad description is exactly
 * "VAMP-AR", checking the document itself before its next document. It re-parses that XML through
 * ArVastAdapter, keyed by the item's random UUID. It then pulls the 3D model URL and an optional
 * scale out of the raw XML with regular expressions. Every failure along the way yields null
 * rather than an exception.
 */
package jp.obnotia.vamp.ar;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obnotia.vamp.vast.model.VastDocument;
import jp.obnotia.vamp.vast.model.VastParser;
import jp.obnotia.vamp.log.AppLogger;

public final class ArContent {
    private VastDocument vast;
    private String uuid;
    private String contentUrl;
    private float scale;

    /**
     * Null comes back for a null document, for no ad description on either document, for neither
     * description being "VAMP-AR", for a parse failure and for a missing sfb tag; a missing or
     * unusable scale is not a failure.
     */
    public static ArContent create(Context context, VastDocument document, boolean excludeAdId) {
        ArContent item = new ArContent();
        if(document != null) {
            String adDescription = document.getAdDescription();
            VastDocument nextDocument = document.getNextDocument();
            String nextAdDescription = nextDocument != null ? nextDocument.getAdDescription() : "";
            if(TextUtils.isEmpty(adDescription) && TextUtils.isEmpty(nextAdDescription)) {
                AppLogger.warn("AdSystem not found.");
                return null;
            } else {
                String adType;
                if(!TextUtils.isEmpty(adDescription) && adDescription.equals("VAMP-AR")) {
                    adType = document.getXml();
                    AppLogger.debug();
                } else if(!TextUtils.isEmpty(nextAdDescription) && nextAdDescription.equals("VAMP-AR")) {
                    AppLogger.debug();
                    adType = document.getNextDocument().getXml();
                } else {
                    AppLogger.debug();
                    return null;
                }

                try {
                    // item.uuid already holds a random UUID from the constructor, and the adapter
                    // substitutes it for {UKEY} in tracking URLs.
                    ArVastAdapter e = new ArVastAdapter(context, adType, item.uuid, excludeAdId);
                    VastParser parser = new VastParser();
                    VastDocument vast = parser.parse(e);
                    item.vast = vast;
                } catch (VastParser.VastParseException ex) {
                    ex.getMessage();
                    AppLogger.debug();
                    return null;
                }

                Pattern pattern = Pattern.compile("<_3DFile\\s*type=\"sfb\"[\\s|]*>[\\s|　]*<!\\[CDATA\\[(.*)\\]\\]>[\\s|　]*</_3DFile>", 8);
                Matcher matcher = pattern.matcher(adType);
                if(matcher.find()) {
                    String group = matcher.group(1);
                    item.contentUrl = group.trim();
                    new StringBuilder("arContentURLString:").append(item.contentUrl);
                    AppLogger.debug();
                    // The scale tag is optional: "<_3DFileScale> 0.5 </_3DFileScale>" gives 0.5,
                    // while 0, a negative value or text that Float.valueOf rejects leaves the
                    // constructor's 1.0 in place.
                    pattern = Pattern.compile("<_3DFileScale>[\\s|　]*(.*)[\\s|　]*</_3DFileScale>");
                    matcher = pattern.matcher(adType);
                    if(matcher.find()) {
                        try {
                            float parsedScale = Float.valueOf(matcher.group(1).trim());
                            if(parsedScale > 0.0F) {
                                item.scale = parsedScale;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AppLogger.debug();
                    }

                    return item;
                } else {
                    AppLogger.warn("3D File tag not found.");
                    return null;
                }
            }
        } else {
            AppLogger.debug();
            return null;
        }
    }

    /**
     * scale starts at 1.0, so content without a usable scale tag keeps unit scale.
     */
    public ArContent() {
        scale = 1.0F;
        this.uuid = UUID.randomUUID().toString();
    }

    public final VastDocument getVast() {
        return this.vast;
    }

    public final String getContentUrl() {
        return this.contentUrl;
    }

    public final float getScale() {
        return this.scale;
    }
}
