/*
 * Describes one ad resource: a static image, an iframe URI or inline HTML. Instances are made only
 * through three factory methods, each of which sets the kind and then runs validate. validate
 * decides whether the URI survives: non-empty HTML ends the check at once; otherwise a URI is
 * kept, and copied into codec2 for getCodec, for iframe and HTML kinds or GIF, JPEG and PNG mime
 * types, and set to null for anything else. isValid then reports whether any URI or HTML is left.
 */
package jp.obnotia.vamp.player.model;

import java.io.Serializable;

public final class Resource implements Serializable
{
    private String apiFramework;
    private String codec;
    private String codec2;
    private String creativeType;
    private String html;
    private int height;
    private int kind;
    private String mimeType;
    private String uri;
    private int width;

    /**
     * Integer codes stored in kind. isHtml tests for HTML, and validate keeps the URI for IFRAME
     * and HTML whatever the mime type.
     */
    public static final class ResourceType
    {
        public static final int STATIC = 1;
        public static final int IFRAME = 2;
        public static final int HTML = 3;

        protected ResourceType()
        {
        }
    }

    /**
     * Each resource starts as STATIC with an empty, non-null apiFramework, so create yields static
     * resources and createFromUri needs no framework argument.
     */
    private Resource()
    {
        this.kind = ResourceType.STATIC;
        this.apiFramework = "";
    }

    /**
     * Builds a static resource whose uri survives only for an image mime type. For example,
     * mimeType "video/mp4" with a uri set and null html leaves uri null, so isValid returns false.
     */
    public static Resource create(int width, int height, String mimeType, String uri, String html, String creativeType, String codec)
    {
        Resource resource = new Resource();
        resource.width = width;
        resource.height = height;
        resource.mimeType = mimeType;
        resource.uri = uri;
        resource.html = html;
        resource.creativeType = creativeType;
        resource.codec = codec;

        resource.validate();

        return resource;
    }

    public static Resource createFromUri(String uri)
    {
        Resource resource = new Resource();
        // kind is set before validate so that the URI is kept regardless of the mime type.
        resource.kind = ResourceType.IFRAME;
        resource.uri = uri;

        resource.validate();

        return resource;
    }

    public static Resource createFromHtml(String html, String baseUri, String apiFramework)
    {
        Resource resource = new Resource();
        resource.kind = ResourceType.HTML;
        resource.uri = baseUri;
        resource.html = html;
        resource.apiFramework = apiFramework;

        // With non-empty html, validate returns early, so codec2 stays null and getCodec returns
        // null. With empty html, baseUri is kept because the kind is HTML.
        resource.validate();

        return resource;
    }

    // Keeps the URI only for iframe/HTML resources or supported static image types
    private void validate()
    {
        if ((this.html != null) && (this.html.length() > 0))
            return;

        String uri = this.uri;
        if ((uri != null) && (uri.length() > 0))
            if ((this.kind == ResourceType.IFRAME) || (this.kind == ResourceType.HTML) || ("image/gif".equalsIgnoreCase(this.mimeType)) || ("image/jpeg".equalsIgnoreCase(this.mimeType)) || ("image/png".equalsIgnoreCase(this.mimeType)))
                this.codec2 = uri;
            else
                this.uri = null;
    }

    /**
     * True when either uri or html is non-empty; an empty string counts as missing.
     */
    public final boolean isValid() {
        String uri = this.uri;
        if ((uri == null) || (uri.length() <= 0))
        {
            String html = this.html;
            if ((html == null) || (html.length() <= 0))
                return false;
        }
        return true;
    }

    public final boolean isHtml() {
        return this.kind == ResourceType.HTML;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final String getHtml() {
        return this.html;
    }

    public final String getCreativeType() {
        return this.creativeType;
    }

    /**
     * Returns codec2, the URI copy made by validate, not the codec argument given to create.
     */
    public final String getCodec()
    {
        return this.codec2;
    }

    public final String getApiFramework() {
        return this.apiFramework;
    }
}
