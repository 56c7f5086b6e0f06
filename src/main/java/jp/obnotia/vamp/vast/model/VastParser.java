/*
 * Walks the XML once with a pull parser and writes into the document it is given. Single values
 * are set on the document as they are met. Click trackings, media files and companions are
 * appended straight to the document's own lists. Impressions and the linear trackers are gathered
 * in local lists and stored only once the root has closed. Companion children are buffered in a
 * small holder and turned into one media entry at the Companion end tag. A failed parse can
 * therefore leave some fields set and some lists partly filled, but the tracker lists untouched.
 */
package jp.obnotia.vamp.vast.model;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import jp.obnotia.vamp.internal.model.VastEvent;
import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.player.cache.TrackingPoint;

/**
 * Reads the XML of a VastDocument into that same document: ad system, title, description,
 * impression URLs, the wrapper's ad tag URL, the linear tracking events, click trackings, media
 * files and companions. URLs that do not parse are skipped.
 */
public final class VastParser {

    /**
     * Thrown for blank input, a wrong or missing root and an unclosed root; it also wraps the pull
     * parser's own errors, keeping only their message.
     */
    public static final class VastParseException extends Exception {
        public VastParseException(String message) {
            super(message);
        }
    }

    /**
     * Holds one Companion's attributes and child resources until its end tag; parameters starts
     * empty and text() never returns null, so it is never null when handed on.
     */
    private static final class Companion {
        int width;
        int height;
        String apiFramework;
        String creativeType;
        String staticUrl;
        String html;
        String iframeUrl;
        String clickThrough;
        String parameters = "";
    }

    /**
     * Fills and returns the same document it was given; blank xml is refused before any parsing
     * starts.
     */
    public VastDocument parse(VastDocument document) throws VastParseException {
        String xml = document.getXml();
        if (xml == null || xml.trim().length() == 0) {
            throw new VastParseException("VAST is empty.");
        }

        // Local until the end, so a parse that throws leaves the document's impressions and
        // trackers as they were.
        ArrayList<URL> impressions = new ArrayList<>();
        ArrayList<TrackingPoint> progress = new ArrayList<>();
        ArrayList<TrackingPoint> start = new ArrayList<>();
        ArrayList<TrackingPoint> firstQuartile = new ArrayList<>();
        ArrayList<TrackingPoint> midpoint = new ArrayList<>();
        ArrayList<TrackingPoint> thirdQuartile = new ArrayList<>();
        ArrayList<TrackingPoint> complete = new ArrayList<>();
        // Set only between a Companion start tag and its end tag; the resource branches below test
        // it, so resources met outside a companion are ignored.
        Companion companion = null;

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));

            int eventType = parser.getEventType();
            boolean rootSeen = false;
            boolean rootClosed = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // The first start tag must be VAST; its version attribute is stored even when
                    // absent, as null.
                    if (!rootSeen) {
                        if (!"VAST".equals(name)) {
                            throw new VastParseException("Root element is not VAST: " + name);
                        }
                        rootSeen = true;
                        document.setVersion(parser.getAttributeValue(null, "version"));
                    } else if ("AdSystem".equals(name)) {
                        // For AdSystem, AdTitle, Description and ClickThrough, a later element of
                        // the same name overwrites the earlier value.
                        document.setAdSystem(text(parser));
                    } else if ("AdTitle".equals(name)) {
                        document.setAdTitle(text(parser));
                    } else if ("Description".equals(name)) {
                        document.setAdDescription(text(parser));
                    } else if ("Impression".equals(name)) {
                        addUrl(impressions, text(parser));
                    } else if ("VASTAdTagURI".equals(name)) {
                        // Only a URL that parses replaces the document's ad tag URL.
                        URL url = toUrl(text(parser));
                        if (url != null) {
                            document.setAdTagUrl(url);
                        }
                    } else if ("Tracking".equals(name)) {
                        // Attributes are read before text(), because text() moves the parser on to
                        // the end tag.
                        String event = parser.getAttributeValue(null, "event");
                        String offset = parser.getAttributeValue(null, "offset");
                        URL url = toUrl(text(parser));
                        // A Tracking without an event attribute, or with an event other than these
                        // six, is dropped; only progress keeps its offset, as raw unchecked text.
                        if (url != null && event != null) {
                            if ("start".equals(event)) {
                                start.add(new TrackingPoint(VastEvent.START, url, null));
                            } else if ("firstQuartile".equals(event)) {
                                firstQuartile.add(new TrackingPoint(VastEvent.FIRST_QUARTILE, url, null));
                            } else if ("midpoint".equals(event)) {
                                midpoint.add(new TrackingPoint(VastEvent.MIDPOINT, url, null));
                            } else if ("thirdQuartile".equals(event)) {
                                thirdQuartile.add(new TrackingPoint(VastEvent.THIRD_QUARTILE, url, null));
                            } else if ("complete".equals(event)) {
                                complete.add(new TrackingPoint(VastEvent.COMPLETE, url, null));
                            } else if ("progress".equals(event)) {
                                progress.add(new TrackingPoint(VastEvent.PROGRESS, url, offset));
                            }
                        }
                    } else if ("ClickTracking".equals(name)) {
                        // Appended to the document's existing list, so a document parsed twice
                        // keeps both sets.
                        addUrl(document.getClickTrackings(), text(parser));
                    } else if ("ClickThrough".equals(name)) {
                        document.setClickThrough(text(parser));
                    } else if ("MediaFile".equals(name)) {
                        // A media file whose text is not a URL is discarded along with its
                        // attributes; a missing or non-numeric size or bitrate becomes 0.
                        VastMediaFile mediaFile = new VastMediaFile();
                        mediaFile.setId(parser.getAttributeValue(null, "id"));
                        mediaFile.setType(parser.getAttributeValue(null, "type"));
                        mediaFile.setWidth(toInt(parser.getAttributeValue(null, "width")));
                        mediaFile.setHeight(toInt(parser.getAttributeValue(null, "height")));
                        mediaFile.setBitrate(toInt(parser.getAttributeValue(null, "bitrate")));
                        URL url = toUrl(text(parser));
                        if (url != null) {
                            mediaFile.setUrl(url);
                            document.getMediaFiles().add(mediaFile);
                        }
                    } else if ("Companion".equals(name)) {
                        // Width and height fall back to 0 when absent or not numeric.
                        companion = new Companion();
                        companion.width = toInt(parser.getAttributeValue(null, "width"));
                        companion.height = toInt(parser.getAttributeValue(null, "height"));
                        companion.apiFramework = parser.getAttributeValue(null, "apiFramework");
                    } else if (companion != null && "StaticResource".equals(name)) {
                        // creativeType is used only by the static-image branch of addCompanion.
                        companion.creativeType = parser.getAttributeValue(null, "creativeType");
                        companion.staticUrl = text(parser);
                    } else if (companion != null && "HTMLResource".equals(name)) {
                        companion.html = text(parser);
                    } else if (companion != null && "IFrameResource".equals(name)) {
                        companion.iframeUrl = text(parser);
                    } else if (companion != null && "CompanionClickThrough".equals(name)) {
                        companion.clickThrough = text(parser);
                    } else if (companion != null && "AdParameters".equals(name)) {
                        companion.parameters = text(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG && "Companion".equals(parser.getName())
                        && companion != null) {
                    // Turns the buffered resources into one media entry; clearing the holder stops
                    // later resources from attaching to this companion.
                    addCompanion(document, companion);
                    companion = null;
                } else if (eventType == XmlPullParser.END_TAG && "VAST".equals(parser.getName())) {
                    // Only this end tag lets the checks after the loop accept the document.
                    rootClosed = true;
                }
                // Also steps past the end tag that text() left the parser on.
                eventType = parser.next();
            }

            // Input without any start tag ends the loop with rootSeen still false.
            if (!rootSeen) {
                throw new VastParseException("VAST element not found.");
            }
            if (!rootClosed) {
                throw new VastParseException("VAST is not complete.");
            }
        } catch (XmlPullParserException | IOException e) {
            // The original exception is not kept as the cause, only its message.
            throw new VastParseException(e.getMessage());
        }

        // Reached only on success; each call replaces the document's earlier impression and
        // tracker lists.
        document.setImpressions(impressions);
        document.setProgressTrackers(progress);
        document.setStartTrackers(start);
        document.setFirstQuartileTrackers(firstQuartile);
        document.setMidpointTrackers(midpoint);
        document.setThirdQuartileTrackers(thirdQuartile);
        document.setCompleteTrackers(complete);
        return document;
    }

    /**
     * An iframe companion is kept as a URL; a static image or HTML one as sized media.
     */
    private static void addCompanion(VastDocument document, Companion c) {
        VastMedia media;
        // An iframe URL takes precedence over HTML, and HTML over a static resource; when several
        // are present, only the first of these is kept.
        if (c.iframeUrl != null && c.iframeUrl.length() > 0) {
            media = VastMedia.ofUrl(c.iframeUrl, c.clickThrough, c.parameters);
        } else if (c.html != null && c.html.length() > 0) {
            // HTML gets the fixed type text/html and no static URL.
            media = VastMedia.ofSized(c.width, c.height, "text/html", null, c.html, c.clickThrough, c.apiFramework);
        } else {
            media = VastMedia.ofSized(c.width, c.height, c.creativeType, c.staticUrl, null, c.clickThrough, c.apiFramework);
        }
        // Entries that hasContent rejects are not added to the document.
        if (media.hasContent()) {
            document.getCompanions().add(media);
        }
    }

    /**
     * Text of the current element, CDATA included, trimmed; the parser is left on its end tag.
     */
    private static String text(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        // Depth starts at 1 for the element already opened; nested tags raise it and their text is
        // skipped, so <a>x<b>y</b>z</a> gives "xz".
        int depth = 1;
        while (depth > 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.TEXT && depth == 1) {
                sb.append(parser.getText());
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // Input that ends inside the element becomes a parse error rather than returning
                // partial text.
                throw new XmlPullParserException("Unexpected end of VAST.");
            }
        }
        return sb.toString().trim();
    }

    private static URL toUrl(String text) {
        // Empty text gives null without logging; malformed text is logged and also gives null,
        // which callers treat as "skip".
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new URL(text);
        } catch (MalformedURLException e) {
            AppLogger.warn("Invalid URL in VAST: " + text);
            return null;
        }
    }

    /**
     * Only URLs that parse are appended, so empty and malformed entries never reach the list.
     */
    private static void addUrl(ArrayList<URL> list, String text) {
        URL url = toUrl(text);
        if (url != null) {
            list.add(url);
        }
    }

    /**
     * A missing, padded or non-numeric value is handled without throwing: " 480 " gives 480, while
     * "480px" and null give 0.
     */
    private static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
