/*
 * Describes one companion creative. It can only be built by two factories: ofSized for a sized
 * creative with a MIME type and inline content, and ofUrl for the IFRAME kind. Both run
 * selectImage after filling the fields, which either copies mediaUrl into imageUrl or clears it.
 * hasContent then tells whether either a URL or content is left. New instances default to kind
 * INLINE and empty parameters.
 */
package jp.obnotia.vamp.vast.model;

import java.io.Serializable;

public final class VastMedia implements Serializable {
    private int width;
    private int height;
    private String mimeType;
    private String mediaUrl;
    private String content;
    private String clickThrough;
    private String apiFramework;
    private String imageUrl;
    /**
     * Holds one of the MediaKind constants. Only ofUrl changes it, to IFRAME.
     */
    private int kind = MediaKind.INLINE;
    private String parameters = "";

    public static final class MediaKind {
        public static final int INLINE = 1;
        public static final int IFRAME = 2;

        private static final int[] VALUES = {
                INLINE,
                IFRAME,
        };
    }

    public static VastMedia ofSized(int width, int height, String mimeType, String mediaUrl,
                                    String content, String clickThrough, String apiFramework) {
        VastMedia media = new VastMedia();
        media.width = width;
        media.height = height;
        media.mimeType = mimeType;
        media.mediaUrl = mediaUrl;
        media.content = content;
        media.clickThrough = clickThrough;
        media.apiFramework = apiFramework;
        media.selectImage();

        return media;
    }

    /**
     * clickThrough is stored into content. When it is non-empty, selectImage does nothing and
     * imageUrl stays null.
     */
    public static VastMedia ofUrl(String url, String clickThrough, String parameters) {
        VastMedia media = new VastMedia();
        media.kind = MediaKind.IFRAME;
        media.mediaUrl = url;
        media.content = clickThrough;
        media.parameters = parameters;
        media.selectImage();

        return media;
    }

    private void selectImage() {
        // Without content, mediaUrl is kept as the image URL only for IFRAME media or image MIME types
        if (content == null || content.length() <= 0) {
            if (mediaUrl != null && mediaUrl.length() > 0) {
                // The MIME comparison ignores case, so "IMAGE/PNG" is accepted and imageUrl
                // becomes mediaUrl.
                if (kind == MediaKind.IFRAME
                        || "image/gif".equalsIgnoreCase(mimeType)
                        || "image/jpeg".equalsIgnoreCase(mimeType)
                        || "image/png".equalsIgnoreCase(mimeType)) {
                    imageUrl = mediaUrl;
                } else {
                    // For example, "video/mp4" with a URL but no content clears mediaUrl, so
                    // hasContent then returns false.
                    mediaUrl = null;
                }
            }
        }
    }

    /**
     * Private so every instance comes from a factory, which ensures selectImage has run.
     */
    private VastMedia() {
    }

    //This method is checked mediaUrl and content, if both are null, media can not be used
    public final boolean hasContent() {
        boolean has = (mediaUrl != null && mediaUrl.length() > 0)
                || (content != null && content.length() > 0);

        return has;
    }

}
