/*
 * Holds one parsed VAST ad response: descriptive strings, impression, click and error URLs, media
 * files, companions, and tracking points for progress and for the start, quartile and complete
 * events. Its send methods make one HttpTask GET per URL, apply the caller's headers, and pass it
 * to HttpExecutor. Every outcome goes to a TrackingErrorListener: a null error on HTTP 200,
 * otherwise a NETWORK_ERROR whose numeric code names the method and the kind of failure. The
 * static loadAd parses XML with VastParser. If the result has an adTagUrl, it fetches that URL
 * with VastLoadCallback, which fills nextDocument. sendProgress marks tracking points done as it
 * fires them, and both sendProgress and sendEvent skip points already marked done.
 */
package jp.obnotia.vamp.vast.model;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import jp.obnotia.vamp.ar.ArCoreHelper;
import jp.obnotia.vamp.internal.model.VastEvent;
import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.log.HttpExecutor;
import jp.obnotia.vamp.player.cache.TrackingPoint;
import jp.obnotia.vamp.network.HttpTask;

public class VastDocument {
    /**
     * Package-private so VastLoadCallback can set it. It stays null unless a fetch of adTagUrl
     * returned 200 and its body parsed.
     */
    VastDocument nextDocument;
    /**
     * When this is non-null after parsing, loadAd fetches it as the next document in the chain.
     */
    URL adTagUrl;
    private String version;
    private String xml;
    private String adSystem;
    private String adTitle;
    private String adDescription;
    private String adServingId;
    private String creativeId;
    private String advertiserName;
    private String pricing;
    private String dealId;
    private String clickThrough;
    /**
     * The constructor starts every list empty. Each setter stores the given list reference itself,
     * and each getter returns the live list. The send loops iterate these lists, so they must not
     * be null.
     */
    private ArrayList<URL> impressions;
    private ArrayList<URL> clickTrackings;
    private ArrayList<URL> errorUrls;
    private ArrayList<VastMediaFile> mediaFiles;
    private ArrayList<VastMedia> companions;
    private ArrayList<TrackingPoint> progressTrackers;
    private ArrayList<TrackingPoint> startTrackers;
    private ArrayList<TrackingPoint> firstQuartileTrackers;
    private ArrayList<TrackingPoint> midpointTrackers;
    private ArrayList<TrackingPoint> thirdQuartileTrackers;
    private ArrayList<TrackingPoint> completeTrackers;

    /**
     * Only the raw XML is kept here. The fields get values later through the setters, so send
     * methods on a document that was never filled send nothing.
     */
    public VastDocument(String xml) {
        this.xml = xml;

        impressions = new ArrayList<>();
        clickTrackings = new ArrayList<>();
        errorUrls = new ArrayList<>();
        mediaFiles = new ArrayList<>();
        companions = new ArrayList<>();

        progressTrackers = new ArrayList<>();
        startTrackers = new ArrayList<>();
        firstQuartileTrackers = new ArrayList<>();
        midpointTrackers = new ArrayList<>();
        thirdQuartileTrackers = new ArrayList<>();
        completeTrackers = new ArrayList<>();
    }

    public final String getXml() {
        return xml;
    }

    public final void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }


    public final void setAdTagUrl(URL url) {
        this.adTagUrl = url;
    }

    public final void setImpressions(ArrayList<URL> impressions) {
        this.impressions = impressions;
    }


    /**
     * Called once per URL for every outcome, success included. A null error means the server
     * answered 200.
     */
    public interface TrackingErrorListener {
        void onTrackingError(URL url, VastError error);
    }


    public interface LoadListener {
        void onLoadComplete(VastDocument document, VastError error);
    }

    /**
     * Sends one GET per impression URL without waiting for earlier ones. Error codes are 11 for a
     * non-200 reply, 12 for an exception and 13 for cancellation.
     */
    public void sendImpressions(final Map headers, final TrackingErrorListener listener) {
        for (int i = 0; i < impressions.size(); ++i) {
            final URL url = impressions.get(i);
            HttpTask task = new HttpTask(url, "GET", new HttpTask.Callback() {
                @Override
                public void onSuccess(ArCoreHelper response) {
                    // Only 200 counts as success. For example, a 204 reply is reported as code 11
                    // with the message "<label> statusCode:204".
                    if (response.getMode() == HttpURLConnection.HTTP_OK) {
                        if (listener != null) {
                            listener.onTrackingError(url, null);
                        }
                    } else {
                        if (listener != null) {
                            VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, response.getLabel() + " statusCode:" + response.getMode(), 11);
                            listener.onTrackingError(url, error);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (listener != null) {
                        VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, e.getMessage(), 12);
                        listener.onTrackingError(url, error);
                    }

                    new StringBuilder("VASTObject sendImpression failed. url:").append(url).append(" message:").append(e.getMessage());
                    AppLogger.log();
                }

                @Override
                public void onCancelled() {
                    if (listener != null) {
                        VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, "Cancelled", 13);
                        listener.onTrackingError(url, error);
                    }

                    new StringBuilder("VASTObject sendImpression cancelled. url:").append(url);
                    AppLogger.log();
                }
            });

            // Headers are set on every task before it runs, so all pings carry the same headers.
            task.setHeaders(headers);
            HttpExecutor.execute(task);
        }
    }

    /**
     * position and volume go to TrackingPoint.isReached. A reached point is marked done before its
     * request goes out, so a failed or cancelled ping is not sent again on later calls. Error
     * codes are 5, 6 and 7.
     */
    public void sendProgress(final Map headers, final TrackingErrorListener listener, long position, float volume) {
        for (TrackingPoint tracker : progressTrackers) {
            if (tracker.isDone()) {
                new StringBuilder().append(tracker.getLabel()).append(" isDone is true.");
                AppLogger.log();
                continue;
            }

            if (tracker.isReached(position, volume)) {
                // Marking the point first means a call that repeats before the request finishes
                // will not ping the same point twice.
                tracker.markDone();

                final URL url = tracker.getUrl();
                HttpTask task = new HttpTask(url, "GET", new HttpTask.Callback() {
                    @Override
                    public void onSuccess(ArCoreHelper response) {
                        if (response.getMode() == HttpURLConnection.HTTP_OK) {
                            if (listener != null) {
                                listener.onTrackingError(url, null);
                            }
                        } else {
                            if (listener != null) {
                                String message = (response != null ? response.getLabel() : "");
                                // Unlike the impression and event paths, this message carries no
                                // status code, only the label.
                                VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, message, 5);
                                listener.onTrackingError(url, error);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (listener != null) {
                            String message = (e != null ? e.getMessage() : "");
                            VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, message, 6);
                            listener.onTrackingError(url, error);
                        }

                        if (e != null) {
                            new StringBuilder("sendTrackingProgress failed. url:").append(url).append(" message:").append(e.getMessage());
                            AppLogger.log();
                        }
                    }

                    @Override
                    public void onCancelled() {
                        if (listener != null) {
                            VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, "cancelled", 7);
                            listener.onTrackingError(url, error);
                        }
                    }
                });

                task.setHeaders(headers);
                HttpExecutor.execute(task);
            } else {
                new StringBuilder().append(tracker.getLabel()).append(" reached time.");
                AppLogger.log();
            }
        }
    }

    /**
     * Picks the tracker list for the event and pings every point not yet marked done. This method
     * never marks points itself, so calling it twice for the same event pings them twice unless
     * something else marks them. Error codes are 14, 15 and 16.
     */
    public void sendEvent(final VastEvent event, final Map headers, final TrackingErrorListener listener) {

        ArrayList<TrackingPoint> trackers;
        switch (event) {
            case START:
                trackers = startTrackers;
                break;
            case FIRST_QUARTILE:
                trackers = firstQuartileTrackers;
                break;
            case MIDPOINT:
                trackers = midpointTrackers;
                break;
            case THIRD_QUARTILE:
                trackers = thirdQuartileTrackers;
                break;
            case COMPLETE:
                trackers = completeTrackers;
                break;
            // Any other VastEvent value is only logged. The listener is not called and nothing is
            // sent.
            default:
                trackers = null;
                break;
        }

        if (trackers == null) {
            new StringBuilder().append(event).append(" is not supported event.");
            AppLogger.log();
            return;
        }

        for (TrackingPoint tracker : trackers) {
            if (tracker.isDone()) {
                new StringBuilder().append(tracker.getLabel()).append(" isDone is true.");
                AppLogger.log();
                continue;
            }

            final URL url = tracker.getUrl();
            HttpTask task = new HttpTask(url, "GET", new HttpTask.Callback() {
                @Override
                public void onSuccess(ArCoreHelper response) {
                    if (response.getMode() == HttpURLConnection.HTTP_OK) {
                        if (listener != null) {
                            listener.onTrackingError(url, null);
                        }
                    } else if (listener != null) {
                        VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, response.getLabel() + " statusCode:" + response.getMode(), 14);
                        listener.onTrackingError(url, error);
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (listener != null) {
                        VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, e.getMessage(), 15);
                        listener.onTrackingError(url, error);
                    }

                    new StringBuilder("sendTrackingEvent failed. url:").append(url).append(" message:").append(e.getMessage())
                            .append(" event:").append(event != null ? event.name() : "");
                    AppLogger.log();
                }

                @Override
                public void onCancelled() {
                    if (listener != null) {
                        VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, "Cancelled", 16);
                        listener.onTrackingError(url, error);
                    }

                    new StringBuilder("sendTrackingEvent cancelled. url:").append(url);
                    AppLogger.log();
                }
            });

            task.setHeaders(headers);
            HttpExecutor.execute(task);
        }
    }

    /**
     * The caller's listener always receives next, the parsed top-level document, because
     * childListener ignores the document handed to it. For example, on a successful fetch the
     * caller gets next with a null error, and next.nextDocument holds the inner document. On a
     * fetch failure the caller gets next together with the error. Only a parse failure of the
     * given XML yields a null document.
     */
    public static void loadAd(String xml, final LoadListener listener) {
        try {
            VastDocument document = new VastDocument(xml);
            // parse fills the document and returns the one that adTagUrl and the callbacks work
            // on.
            final VastDocument next = new VastParser().parse(document);
            VastDocument.LoadListener childListener = new VastDocument.LoadListener() {
                @Override
                public void onLoadComplete(VastDocument vast, VastError error) {
                    if (listener != null) {
                        listener.onLoadComplete(next, error);
                    }
                }
            };

            // Only one level is followed here. VastLoadCallback parses the fetched document but
            // does not fetch that document's own adTagUrl.
            if (next.adTagUrl != null) {
                VastLoadCallback callback = new VastLoadCallback(next, childListener);

                // This fetch carries no caller headers, unlike the tracking pings.
                HttpTask task = new HttpTask(next.adTagUrl, "GET", callback);
                HttpExecutor.execute(task);
            } else {
                // With no ad tag URL, completion happens at once on the calling thread with next
                // and a null error.
                childListener.onLoadComplete(null, null);
            }
        } catch (VastParser.VastParseException e) {
            // A parse failure reports error code 0.
            VastError error = new VastError(VastError.ErrorType.XML_PARSE_ERROR, e.getMessage(), 0);
            if (listener != null) {
                listener.onLoadComplete(null, error);
            }
        }
    }

    public final ArrayList<URL> getImpressions() {
        return impressions;
    }

    public final String getAdDescription() {
        return adDescription;
    }

    /**
     * This setter and the other tracker setters replace the list reference. Lists returned earlier
     * by the getters are no longer the ones used for sending.
     */
    public final void setProgressTrackers(ArrayList<TrackingPoint> vastTrackings) {
        this.progressTrackers = vastTrackings;
    }

    /**
     * Sends one GET per click-tracking URL. Error codes are 8 for a non-200 reply, 9 for an
     * exception and 10 for cancellation.
     */
    public void sendClickTrackings(final Map headers, final TrackingErrorListener listener) {
        for (int i = 0; i < clickTrackings.size(); ++i) {
            final URL url = clickTrackings.get(i);
            HttpTask task = new HttpTask(url, "GET", new HttpTask.Callback() {
                @Override
                public void onSuccess(ArCoreHelper response) {
                    if (response.getMode() == HttpURLConnection.HTTP_OK) {
                        if (listener != null) {
                            listener.onTrackingError(url, null);
                        }
                    } else {
                        if (listener != null) {
                            String message = "";
                            if (response != null) {
                                message = response.getLabel();
                            }
                            VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, message, 8);
                            listener.onTrackingError(url, error);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (listener != null) {
                        String message = (e != null ? e.getMessage() : "");
                        VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, message, 9);
                        listener.onTrackingError(url, error);
                    }

                    new StringBuilder("sendClickTracking failed. url:").append(url).append(" message:").append(e.getMessage());
                    AppLogger.log();
                }

                @Override
                public void onCancelled() {
                    if (listener != null) {
                        VastError error = new VastError(VastError.ErrorType.NETWORK_ERROR, "cancelled", 10);
                        listener.onTrackingError(url, error);
                    }
                }
            });

            task.setHeaders(headers);
            HttpExecutor.execute(task);
        }
    }

    public final void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public final void setStartTrackers(ArrayList<TrackingPoint> startTrackers) {
        this.startTrackers = startTrackers;
    }

    public final void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public final String getClickThrough() {
        return clickThrough;
    }

    public final void setFirstQuartileTrackers(ArrayList<TrackingPoint> firstQuartileTrackers) {
        this.firstQuartileTrackers = firstQuartileTrackers;
    }

    public final void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public final ArrayList<URL> getClickTrackings() {
        return clickTrackings;
    }

    public final void setMidpointTrackers(ArrayList<TrackingPoint> midpointTrackers) {
        this.midpointTrackers = midpointTrackers;
    }

    public final void setAdServingId(String adServingId) {
        this.adServingId = adServingId;
    }

    public final ArrayList<URL> getErrorUrls() {
        return errorUrls;
    }

    public final void setThirdQuartileTrackers(ArrayList<TrackingPoint> thirdQuartileTrackers) {
        this.thirdQuartileTrackers = thirdQuartileTrackers;
    }

    public final void setAdvertiserName(String advertiserName) {
        this.advertiserName = advertiserName;
    }

    public final ArrayList<VastMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public final void setCompleteTrackers(ArrayList<TrackingPoint> completeTrackers) {
        this.completeTrackers = completeTrackers;
    }

    public final void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public final ArrayList<VastMedia> getCompanions() {
        return companions;
    }

    public final void setPricing(String pricing) {
        this.pricing = pricing;
    }

    public final ArrayList<TrackingPoint> getProgressTrackers() {
        return progressTrackers;
    }

    public final String getPricing() {
        return pricing;
    }

    public final ArrayList<TrackingPoint> getStartTrackers() {
        return startTrackers;
    }

    public final ArrayList<TrackingPoint> getFirstQuartileTrackers() {
        return firstQuartileTrackers;
    }

    public final ArrayList<TrackingPoint> getMidpointTrackers() {
        return midpointTrackers;
    }

    public final ArrayList<TrackingPoint> getThirdQuartileTrackers() {
        return thirdQuartileTrackers;
    }

    public final ArrayList<TrackingPoint> getCompleteTrackers() {
        return completeTrackers;
    }

    /**
     * This returns null until a fetch of this document's adTagUrl has succeeded and its body has
     * parsed.
     */
    public final VastDocument getNextDocument() {
        return nextDocument;
    }
}
