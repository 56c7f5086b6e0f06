/*
 * Holds one parsed ad, filled through setters, together with its tracking URL lists, and sends
 * those URLs as playback moves on. The playback callbacks (onStart, the quartiles, onComplete) and
 * fireImpression send the matching URLs through sendTracking, which queues a request with
 * HttpExecutor, and they advance state. updateProgress sends offset-based URLs as the reported
 * position crosses them. Click methods send the click-tracking list and open a URL through
 * UrlOpener. release sets the collections to null, so the methods that iterate them must not be
 * called afterwards.
 */
package jp.obnotia.vamp.player.model;

import android.content.Context;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.log.HttpExecutor;
import jp.obnotia.vamp.player.cache.TrackingRequest;
import jp.obnotia.vamp.player.cache.UrlOpener;
import jp.obnotia.vamp.util.format.OffsetFormat;

public final class TrackingAd
        implements Serializable
{
    private String adId;
    private String adTitle;
    private String adSystem;
    private String duration;
    private String vastVersion;
    private String format;
    private String contentUrl;
    private String altClickUrl;
    private String clickThroughUrl;
    private ArrayList<URL> clickTrackingUrls;
    private String skipOffset;
    private boolean linear;
    private boolean skippable;
    private boolean interactive;
    private boolean muted;
    private String adParameters = "";
    private String apiFramework;
    private String mediaUri;
    private String assetUrl;
    private Resource companion;
    private ArrayList<Resource> companions;
    private ArrayList<MediaFile> mediaFiles;
    private ArrayList<ProgressEvent> progressEvents;
    /**
     * Keyed by TrackingEvent.toString(), not by the enum itself, so fireEvent looks events up by
     * that string.
     */
    private HashMap<String, ArrayList<URL>> eventTrackers;
    private ArrayList<URL> impressionUrls;
    private ArrayList<URL> errorUrls;
    private String trackingUrl;
    private String creativeId;
    private HashMap<String, ArrayList<URL>> pixelTrackers;
    private PlaybackState state = PlaybackState.NONE;
    /**
     * Only set and read through setVolume and getVolume.
     */
    private float volume = 0f;
    /**
     * Last position in milliseconds passed to updateProgress; it is the lower, exclusive bound
     * when checking time-based progress events.
     */
    private long position = 0L;
    /**
     * Last percentage passed to updateProgress; it is the lower, exclusive bound for percent-based
     * progress events.
     */
    private int lastOffset = 0;
    private boolean clickTracked = false;

    /**
     * Every collection starts empty and non-null, so the iterating methods work until release.
     */
    public TrackingAd()
    {
        this.impressionUrls = new ArrayList();
        this.eventTrackers = new HashMap();
        this.clickTrackingUrls = new ArrayList();
        this.progressEvents = new ArrayList();
        this.errorUrls = new ArrayList();
        this.pixelTrackers = new HashMap();
        this.mediaFiles = new ArrayList();
        this.companions = new ArrayList();
    }

    /**
     * Sends each click-tracking URL labelled "click" and then marks clickTracked, even when the
     * list is empty. Calling it again sends the whole list again.
     */
    private void fireClickTrackers()
    {
        Iterator localIterator = this.clickTrackingUrls.iterator();
        while (localIterator.hasNext())
        {
            URL localURL = (URL)localIterator.next();
            sendTracking(localURL, "click");
        }
        this.clickTracked = true;
    }

    /**
     * Fire-and-forget: the request is queued with HttpExecutor and no result is checked here.
     */
    private static void sendTracking(URL uri, String s)
    {
        // The label s appears only in the debug log; the request itself carries just the URL.
        HttpExecutor.execute(new TrackingRequest(uri, null), new String[] { "" });
        AppLogger.debug("Tracking[" + s + "]");
        String str1 = "Tracking " + s + " : " + uri;
        AppLogger.verbose();
    }

    /**
     * When flag is true the key is removed after sending, so a later call for the same event sends
     * nothing. The playback callbacks use this to fire once, while trackEvent, onResume and the
     * creative-view send in fireImpression pass false and can repeat.
     */
    private void fireEvent(TrackingEvent trackingevent, boolean flag)
    {
        if (this.eventTrackers.containsKey(trackingevent.toString()))
        {
            ArrayList arraylist = (ArrayList)this.eventTrackers.get(trackingevent.toString());
            if (arraylist != null)
            {
                Iterator iterator = arraylist.iterator();
                while (iterator.hasNext())
                {
                    URL url = (URL)iterator.next();
                    sendTracking(url, trackingevent.toString());
                }
            }
        }
        if (flag)
            eventTrackers.remove(trackingevent.toString());
    }

    public final String getAdId()
    {
        return this.adId;
    }

    public final String getAdTitle()
    {
        return this.adTitle;
    }

    public final String getAdSystem()
    {
        return this.adSystem;
    }

    public final String getDuration()
    {
        return this.duration;
    }

    public final String getContentUrl()
    {
        return this.contentUrl;
    }

    public final String getMediaUri()
    {
        return this.mediaUri;
    }

    public final String getAdParameters()
    {
        return this.adParameters;
    }

    public final Resource getCompanion()
    {
        return this.companion;
    }

    public final ArrayList<Resource> getCompanions()
    {
        return this.companions;
    }

    public final PlaybackState getState()
    {
        return this.state;
    }

    public final float getVolume()
    {
        return this.volume;
    }

    /**
     * Compares by enum declaration order, so any state declared before START counts as before
     * start, and COMPLETE or any later state counts as completed.
     */
    public final boolean isBeforeStart()
    {
        return this.state.compareTo(PlaybackState.START) < 0;
    }

    public final boolean isCompleted()
    {
        return this.state.compareTo(PlaybackState.COMPLETE) >= 0;
    }

    public final boolean isClickTracked()
    {
        return this.clickTracked;
    }

    public final ArrayList<URL> getImpressionUrls()
    {
        return this.impressionUrls;
    }

    public final ArrayList<URL> getErrorUrls()
    {
        return this.errorUrls;
    }

    public final HashMap<String, ArrayList<URL>> getEventTrackers()
    {
        return this.eventTrackers;
    }

    public final ArrayList<URL> getClickTrackingUrls()
    {
        return this.clickTrackingUrls;
    }

    public final ArrayList<ProgressEvent> getProgressEvents()
    {
        return this.progressEvents;
    }

    public final void setTrackingUrl(String paramString)
    {
        this.trackingUrl = paramString;
    }

    public final void setAdId(String paramString)
    {
        this.adId = paramString;
    }

    public final void setCreativeId(String paramString)
    {
        this.creativeId = paramString;
    }

    public final void setAdTitle(String paramString)
    {
        this.adTitle = paramString;
    }

    public final void setAdSystem(String paramString)
    {
        this.adSystem = paramString;
    }

    public final void setVastVersion(String paramString)
    {
        this.vastVersion = paramString;
    }

    public final void setDuration(String paramString)
    {
        this.duration = paramString;
    }

    public final void setInteractive(boolean paramBoolean)
    {
        this.interactive = paramBoolean;
    }

    public final void setMuted(boolean paramBoolean)
    {
        this.muted = paramBoolean;
    }

    public final void setFormat(String paramString)
    {
        this.format = paramString;
    }

    public final void setAltClickUrl(String paramString)
    {
        this.altClickUrl = paramString;
    }

    public final void setContentUrl(String paramString)
    {
        this.contentUrl = paramString;
    }

    public final void setClickThroughUrl(String paramString)
    {
        this.clickThroughUrl = paramString;
    }

    public final void setMediaUri(String paramString)
    {
        this.mediaUri = paramString;
    }

    public final void setAssetUrl(String paramString)
    {
        this.assetUrl = paramString;
    }

    public final void setLinear(boolean paramBoolean)
    {
        this.linear = paramBoolean;
    }

    public final void setSkippable(boolean paramBoolean)
    {
        this.skippable = paramBoolean;
    }

    public final void setSkipOffset(String paramString)
    {
        this.skipOffset = paramString;
    }

    public final void setApiFramework(String paramString)
    {
        this.apiFramework = paramString;
    }

    /**
     * Prefers altClickUrl whenever it is non-null, even if empty, and otherwise falls back to
     * contentUrl, which may itself be null.
     */
    public final String getClickUrl()
    {
        if (this.altClickUrl != null)
            return this.altClickUrl;
        return this.contentUrl;
    }

    public final ArrayList<MediaFile> getMediaFiles()
    {
        return this.mediaFiles;
    }

    public final void setCompanion(Resource paramResource)
    {
        this.companion = paramResource;
    }

    /**
     * Clears each collection and sets it to null; the null checks let release be called more than
     * once. Afterwards, fireImpression, fireClickTrackers and updateProgress would throw
     * NullPointerException.
     */
    public final void release()
    {
        if (this.impressionUrls != null)
        {
            this.impressionUrls.clear();
            this.impressionUrls = null;
        }
        if (this.eventTrackers != null)
        {
            this.eventTrackers.clear();
            this.eventTrackers = null;
        }
        if (this.clickTrackingUrls != null)
        {
            this.clickTrackingUrls.clear();
            this.clickTrackingUrls = null;
        }
        if (this.progressEvents != null)
        {
            this.progressEvents.clear();
            this.progressEvents = null;
        }
        if (this.errorUrls != null)
        {
            this.errorUrls.clear();
            this.errorUrls = null;
        }
        if (this.pixelTrackers != null)
        {
            this.pixelTrackers.clear();
            this.pixelTrackers = null;
        }
        if (this.mediaFiles != null)
        {
            this.mediaFiles.clear();
            this.mediaFiles = null;
        }
        if (this.companions != null)
        {
            this.companions.clear();
            this.companions = null;
        }
    }

    /**
     * Sends the click trackers before opening, but sends no separate "clickThrough" hit, unlike
     * openUrl and handleClick. A null or empty clickThroughUrl only logs and returns false,
     * sending nothing.
     */
    public final boolean openClickThrough(Context paramContext)
    {
        if ((this.clickThroughUrl != null) && (this.clickThroughUrl.length() > 0))
        {
            fireClickTrackers();
            boolean client = UrlOpener.open(paramContext, this.clickThroughUrl, false);
            return client;
        }
        AppLogger.debug("redirect to: null");

        return false;
    }

    /**
     * Opens paramString, not clickThroughUrl. If clickThroughUrl is set it is also sent as a
     * tracking hit, and a malformed one is logged without stopping the open. The click trackers
     * are sent whether or not clickThroughUrl exists.
     */
    public final boolean openUrl(Context paramContext, String paramString)
    {
        if ((paramString != null) && (paramString.length() > 0))
        {
            if ((this.clickThroughUrl != null) && (this.clickThroughUrl.length() > 0))
                try
                {
                    URL url1 = new URL(this.clickThroughUrl);
                    sendTracking(url1, "clickThrough");
                }
                catch (MalformedURLException localMalformedURLException)
                {
                    AppLogger.error(localMalformedURLException.getMessage());
                }
            fireClickTrackers();

            return UrlOpener.open(paramContext, paramString, false);



        }

        AppLogger.debug("redirect to: null");

        return false;
    }

    /**
     * paramLong is the playback position in milliseconds and paramInt the played percentage. An
     * event fires when its time lies in (position, paramLong] or its percent in (lastOffset,
     * paramInt]. For example, going from 4000 to 6000 fires a 5000 ms event once, and going from
     * 20 to 30 fires a 25% event.
     */
    public final void updateProgress(long paramLong, int paramInt)
    {
        // Nothing fires unless the position moved forward, but position and lastOffset are still
        // overwritten below. So seeking back to 3000 and then playing past 5000 sends the 5000 ms
        // event again.
        if (paramLong > this.position)
        {
            Iterator iterator = this.progressEvents.iterator();
            while (iterator.hasNext())
            {
                ProgressEvent progressevent = (ProgressEvent)iterator.next();
                if ((progressevent.millis > position) && (paramLong >= progressevent.millis))
                {
                    URL url = progressevent.url;
                    String s = "progress[" + progressevent.offsetText + "]";
                    sendTracking(url, s);
                }
                // Unparsed events keep percent at -1, which is at or below any non-negative
                // lastOffset, so they are skipped here, just as their millis of -1 never exceeds a
                // non-negative position.
                if ((progressevent.percent <= (float)lastOffset) || ((float)paramInt < progressevent.percent))
                    continue;
                URL url1 = progressevent.url;
                String s1 = "progress[" + progressevent.offsetText + "]";
                sendTracking(url1, s1);
            }
        }
        this.position = paramLong;
        this.lastOffset = paramInt;
    }

    public final void setState(PlaybackState paramPlaybackState)
    {
        this.state = paramPlaybackState;
    }

    public final void setVolume(float paramFloat)
    {
        this.volume = paramFloat;
    }

    public final void trackEvent(TrackingEvent trackingevent)
    {
        fireEvent(trackingevent, false);
    }

    public final void fireImpression()
    {
        Iterator iterator = this.impressionUrls.iterator();
        while (iterator.hasNext())
        {
            URL url = (URL)iterator.next();
            sendTracking(url, "impression");
        }

        // Impression URLs are cleared after sending, so a second call sends no impressions but
        // does repeat the creative-view event and the state change.
        this.impressionUrls.clear();

        this.fireEvent(TrackingEvent.CREATIVE_VIEW, false);

        this.state = PlaybackState.IMPRESSION;
    }

    public final void handleClick()
    {
        // The click trackers go out only after the click-through URL parses; a malformed or
        // missing URL sends neither hit.
        if ((this.clickThroughUrl != null) && (this.clickThroughUrl.length() > 0))
            try
            {
                URL url = new URL(this.clickThroughUrl);
                sendTracking(url, "clickThrough");
                fireClickTrackers();
            }
            catch (MalformedURLException localMalformedURLException)
            {
                AppLogger.debug(localMalformedURLException.getMessage());
            }
    }

    public final void onStart()
    {
        // The one-shot send happens before the state changes, so state reaches START even when no
        // START URLs exist.
        fireEvent(TrackingEvent.START, true);
        state = PlaybackState.START;
    }

    public final void onFirstQuartile()
    {
        fireEvent(TrackingEvent.FIRST_QUARTILE, true);
        state = PlaybackState.FIRST_QUARTILE;
    }

    public final void onMidpoint()
    {
        fireEvent(TrackingEvent.MIDPOINT, true);
        state = PlaybackState.MIDPOINT;
    }

    public final void onThirdQuartile()
    {
        fireEvent(TrackingEvent.THIRD_QUARTILE, true);
        state = PlaybackState.THIRD_QUARTILE;
    }

    public final void onComplete()
    {
        fireEvent(TrackingEvent.COMPLETE, true);
        state = PlaybackState.COMPLETE;
    }

    public final void onResume()
    {
        fireEvent(TrackingEvent.RESUME, false);
    }

    /**
     * One tracking URL tied to an offset, which is either a time, parsed into millis, or a
     * percentage, parsed into percent. At most one of the two is set, and -1 marks the other.
     */
    public static final class ProgressEvent
            implements Serializable
    {
        private String offsetText;
        private long millis = -1L;
        private float percent = -1f;
        private URL url;

        public ProgressEvent(String pOffsetText, URL trackedUrl) {
            this.offsetText = pOffsetText;
                this.url = trackedUrl;
            try
            {
                // For text that is neither a time nor a percentage, or that throws while being
                // parsed, both millis and percent stay -1 and only an error is logged. For
                // example, "50%" gives percent 50.0.
                if (OffsetFormat.isTime(pOffsetText))
                {
                    this.millis = OffsetFormat.toMillis(pOffsetText).intValue();
                    return;
                }
                if (OffsetFormat.isPercent(pOffsetText))
                {
                    this.percent = Float.parseFloat(pOffsetText.replace("%", ""));
                    return;
                }

                    AppLogger.error("progress parse err.");
            }
            catch (Exception localException)
            {
                AppLogger.error("progress parse err.");
            }
        }
    }
}
