/*
 * Loads a video ad, caches its media and end card, then starts the player activity to show it.
 * load passes a tag string to a DeviceConnection. The connection either yields a URL, whose
 * fetched headers and body re-enter startRequest as a new request, or a TrackingAd, from which a
 * companion and a media file are chosen and cached. show registers an AdEventReceiver and starts
 * VAMPPlayerActivity. The player's events come back through that receiver and are relayed to the
 * AdListener via the handler. The ad, config, mediaUrl and listener fields carry state from load
 * to show.
 */
package jp.obnotia.vamp.player.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.log.HttpExecutor;
import jp.obnotia.vamp.player.EndCard;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerReport;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.ad.DeviceConnection;
import jp.obnotia.vamp.player.ad.DownloadTask;
import jp.obnotia.vamp.player.model.MediaFile;
import jp.obnotia.vamp.player.model.Resource;
import jp.obnotia.vamp.player.model.TrackingAd;

public final class AdLoader {
    /**
     * Only media files whose type is exactly one of these strings are ranked for playback. A file
     * of another type can still be used through the fallback to the first listed media file.
     */
    static final List<String> VIDEO_MIME_TYPES;
    /**
     * Receives player events from the AdEventReceiver. It is created once per loader and handed to
     * each new session in show.
     */
    private AdEventReceiver.AdEventListener callback;
    AdListener listener;
    /**
     * Set when a DeviceConnection delivers an ad, and read when building results and the player
     * intent. destroy releases it.
     */
    TrackingAd ad;
    /**
     * Holds the running redirect fetch so cancelLoad can stop it before a new request or on
     * destroy.
     */
    TrackingRequest loadTask;
    /**
     * Recreated with defaults at the start of each request, then adjusted from response headers.
     * It reaches the player inside AdData.
     */
    private PlayerInfo config;
    private DeviceConnection adRequest;
    /**
     * The receiver registered by show. It is non-null only from show until close, releaseSession
     * or destroy.
     */
    private AdEventReceiver session;
    /**
     * The player reports events back on this identifier. broadcastId2 is the identifier
     * sendCloseBroadcast uses.
     */
    private long broadcastId;
    Activity activity;
    private long broadcastId2;
    /**
     * HTML markup or a URL kept for the player. Once it holds a non-empty value, it is only
     * replaced by a call with overwrite true.
     */
    private String mediaUrl;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the loader.
     * Every relayed listener call in the event callback runs there.
     */
    Handler handler;

    static {
        VIDEO_MIME_TYPES = Arrays.asList("video/mp4", "video/3gpp");
    }

    public AdLoader(Activity activity) {
        this.mediaUrl = null;
        // Each event is re-posted to the handler so the listener runs on the loader's thread. The
        // listener field is read when the runnable runs, so a listener cleared by destroy in the
        // meantime is not called.
        this.callback = new AdEventReceiver.AdEventListener() {
            @Override
            public final void onClose(final boolean completed, final boolean clicked) {
                AdLoader.this.handler.post(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            listener.onClose(VAMPPlayerResultHelper.newResult(ad), completed, clicked);
                        }
                    }
                });
                // The session ends on close so that a later show() starts from a fresh AdEventReceiver.
                AdLoader.this.releaseSession();
            }

            @Override
            public final void onComplete() {
                AdLoader.this.handler.post(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            listener.onComplete(VAMPPlayerResultHelper.newResult(ad));
                        }
                    }
                });
                // The end card is requested and shown immediately, while the onComplete notice
                // above is only queued. On the handler thread, the listener's onShowEndCard
                // therefore runs before its onComplete.
                final EndCard endCard;
                if (listener != null && (endCard = listener.onShowEndCard(VAMPPlayerResultHelper.newResult(ad))) != null) {
                    endCard.show(AdLoader.this.activity);
                }
            }

            @Override
            public final void onFail(final VAMPPlayerError vampPlayerError) {
                AdLoader.this.handler.post(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            listener.onFail(VAMPPlayerResultHelper.newResult(ad), vampPlayerError);
                        }
                    }
                });
            }

            @Override
            public final void onPlay() {
                AdLoader.this.handler.post(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            listener.onPlay(VAMPPlayerResultHelper.newResult(ad));
                        }
                    }
                });
            }

            @Override
            public final void onSendBeacon(final String s, final Map<String, String> map) {
                AdLoader.this.handler.post(new Runnable() {
                    public final void run() {
                        if (listener != null) {
                            listener.onSendBeacon(s, map);
                        }
                    }
                });
            }
        };
        this.handler = new Handler();
        this.activity = activity;
        this.broadcastId = AdEventReceiver.generateIdentifier();
        // The second identifier is redrawn until it differs from the first, so the event channel
        // and the close channel never share a value.
        do {
            this.broadcastId2 = AdEventReceiver.generateIdentifier();
        } while (this.broadcastId2 == this.broadcastId);
        this.adRequest = new DeviceConnection();
    }

    /**
     * Each header is applied on its own. A missing, malformed or empty value is logged as a server
     * error and leaves the default from the new PlayerInfo in place. Only the first value of each
     * header is read.
     */
    private void applyHeaders(final Map<String, List<String>> map) {
        // load passes null, so a first request keeps every PlayerInfo default.
        if (map == null) {
            return;
        }
        if (map.containsKey("X-AdVideo-Soundenabled")) {
            try {
                // Only the exact string 1 enables sound. Any other present value, such as 0 or
                // true, turns it off.
                this.config.setSoundEnabled(map.get("X-AdVideo-Soundenabled").get(0).equals("1"));
            } catch (Exception ex) {
                AppLogger.error(VAMPPlayerError.SERVER_ERROR.toString(), ex);
            }
        }
        if (map.containsKey("X-AdVideo-Skipoffset")) {
            try {
                // Parsed as a decimal integer: 5 gives 5, while 5s or 5.0 throws
                // NumberFormatException and is only logged.
                this.config.setSkipOffset(Integer.valueOf(map.get("X-AdVideo-Skipoffset").get(0)));
            } catch (Exception ex) {
                AppLogger.error(VAMPPlayerError.SERVER_ERROR.toString(), ex);
            }
        }
        if (map.containsKey("X-Errorurl")) {
            try {
                // The value must be an absolute URL with a known protocol. Otherwise the
                // MalformedURLException is logged and the default stays.
                this.config.setErrorUrl(new URL(map.get("X-Errorurl").get(0)));
            } catch (Exception ex) {
                AppLogger.error(VAMPPlayerError.SERVER_ERROR.toString(), ex);
            }
        }
        if (map.containsKey("X-Refreshtime")) {
            try {
                // Parsed the same way as the skip offset, so a non-integer value leaves the
                // default refresh time.
                this.config.setRefreshTime(Integer.valueOf(map.get("X-Refreshtime").get(0)));
            } catch (Exception ex) {
                AppLogger.error(VAMPPlayerError.SERVER_ERROR.toString(), ex);
            }
        }
    }

    private void startRequest(final Map<String, List<String>> map, final String s) {
        // A redirect fetch still running from an earlier request is cancelled before the config is
        // reset and the new request starts.
        this.cancelLoad();
        // A fresh PlayerInfo per request means header settings from an earlier response never
        // carry over.
        this.config = new PlayerInfo();
        this.applyHeaders(map);
        this.adRequest.setCallback(new DeviceConnection.Callback() {
            @Override
            public final void onUrl(final URL url) {
                try {
                    // The URL is first resolved against the activity, then fetched on HttpExecutor
                    // with a single argument. The fetched headers and body come back through
                    // onResult.
                    HttpExecutor.execute(AdLoader.this.loadTask = new TrackingRequest(RedirectResolver.resolve(activity, url), new TrackingRequest.Callback() {
                        @Override
                        public final void onFinish() {
                            AppLogger.flush();
                        }

                        @Override
                        public final void onError(final Exception ex) {
                            AppLogger.flush();
                            // This failure and the malformed-URL failure below call the listener
                            // directly instead of posting to the handler.
                            if (listener != null) {
                                listener.onFail(VAMPPlayerResultHelper.newResult(ad), VAMPPlayerError.SERVER_ERROR);
                            }
                        }

                        @Override
                        public final void onResult(final Map<String, List<String>> map, final String s) {
                            // The response is posted so that the next startRequest runs on the
                            // handler thread. There it cancels loadTask, rebuilds config from
                            // these headers, and sends the body as the next request string.
                            handler.post(new Runnable() {
                                public final void run() {
                                    startRequest(map, s);
                                }
                            });
                        }
                    }), new String[] {""});
                }
                catch (MalformedURLException ex) {
                    AppLogger.error(ex.getMessage());
                    if (listener != null) {
                        listener.onFail(VAMPPlayerResultHelper.newResult(ad), VAMPPlayerError.SERVER_ERROR);
                    }
                }
            }

            @Override
            public final void onLoaded(final DeviceConnection deviceConnection) {
                AppLogger.info(this.toString() + ": " + "Ad request is running...");
                ad = deviceConnection.getAd();
                // Companion choice works in three steps. The first HTML resource wins outright.
                // Otherwise the sized resource with the lowest score is kept, and a later one
                // replaces it only with a strictly lower score.
                double bestScore = Double.POSITIVE_INFINITY;
                Resource companion = null;
                for (final Resource resource : ad.getCompanions()) {
                    if (resource.isHtml()) {
                        companion = resource;
                        break;
                    }
                    final int width = resource.getWidth();
                    final int height = resource.getHeight();
                    // Unsized resources are skipped here, which also keeps a zero height out of
                    // AspectRatioScorer.
                    if (width <= 0 || height <= 0) {
                        continue;
                    }
                    final double score = AspectRatioScorer.score(activity, width, height);
                    if (score < bestScore) {
                        companion = resource;
                        bestScore = score;
                    }
                }
                // With no HTML resource and no sized one, the first listed companion is used
                // anyway.
                if (companion == null && ad.getCompanions() != null && !ad.getCompanions().isEmpty()) {
                    companion = ad.getCompanions().get(0);
                }
                if (companion != null) {
                    final String creativeType = companion.getCreativeType();
                    final String html = companion.getHtml();
                    final String codec = companion.getCodec();
                    // HTML markup goes to mediaUrl without overwrite, so a value already set
                    // through setMediaUrl is kept. Only a companion with both a codec and a
                    // creative type sets the click-through URL.
                    if (html != null && html.length() > 0) {
                        AdLoader.this.setMediaUrl(html, false);
                    }
                    else if (codec != null && codec.length() > 0 && creativeType != null && creativeType.length() > 0) {
                        ad.setClickThroughUrl(creativeType);
                    }
                }
                // applyCachedEndCard and the end-card download later read this companion back from
                // the ad.
                ad.setCompanion(companion);
                final List<MediaFile> mediaFiles = ad.getMediaFiles();
                final ArrayList<MediaFile> list = new ArrayList<>();
                MediaFile mediaFile = null;
                // A candidate must have a URL, a listed video type and a positive width and
                // height.
                for (final MediaFile candidate : mediaFiles) {
                    if (candidate == null || candidate.getUrl() == null) {
                        continue;
                    }
                    final String type = candidate.getType();
                    if (!AdLoader.VIDEO_MIME_TYPES.contains(type)) {
                        continue;
                    }
                    final int width = candidate.getWidth();
                    final int height = candidate.getHeight();
                    if (width <= 0 || height <= 0) {
                        continue;
                    }
                    list.add(candidate);
                }
                // For example, qualifying bitrates 3000, 500 and 1200 sort to 500, 1200, 3000, so
                // the 1200 file is chosen. A single qualifying file is taken as is.
                Collections.sort(list, new BitrateComparator());
                // Prefer the second-lowest bitrate when more than one file qualifies
                if (list.size() > 1) {
                    mediaFile = list.get(1);
                }
                else if (list.size() > 0) {
                    mediaFile = list.get(0);
                }
                // When nothing qualifies, the first raw media file is used even if its type or
                // size was rejected above.
                if (mediaFile == null && ad.getMediaFiles() != null && !ad.getMediaFiles().isEmpty()) {
                    mediaFile = ad.getMediaFiles().get(0);
                }
                // An ad with no media file, or whose chosen file has no URL, is reported as a failure here.
                if (mediaFile == null || mediaFile.getUrl() == null) {
                    if (listener != null) {
                        listener.onFail(VAMPPlayerResultHelper.newResult(ad), VAMPPlayerError.SERVER_ERROR);
                    }
                    return;
                }
                ad.setContentUrl(mediaFile.getUrl().toString());
                // Its result is ignored here. If the media is already cached, this records the
                // cached URI on the ad before the handler step checks again.
                AdLoader.applyCachedMedia(ad);
                handler.post(new Runnable() {
                    public final void run() {
                        final TrackingAd loadedAd = ad;
                        // Caching work runs on the handler thread. If the disk cache is not ready,
                        // the load fails with CACHE_SERVICE_ERROR and nothing is downloaded.
                        if (TrackingPoint.isCacheReady(activity)) {
                            // The end card is downloaded only when it is not cached and its
                            // companion has a non-empty codec. That codec serves as both the
                            // download URL and the cache key. Neither the end card's success nor
                            // its failure affects onReceive.
                            if (!AdLoader.applyCachedEndCard(loadedAd)) {
                                final Resource endCard = loadedAd.getCompanion();
                                if (endCard != null) {
                                    final String codec = endCard.getCodec();
                                    if (codec != null && codec.length() > 0) {
                                        final DownloadTask endCardTask = new DownloadTask(loadedAd.getAdParameters(), new DownloadTask.Callback() {
                                            @Override
                                            public final void onFinish() {
                                                AppLogger.info("download of endcard finished...");
                                                AppLogger.flush();
                                                // Records the cached end-card URI on the ad once the
                                                // file is on disk. The return value is not checked.
                                                AdLoader.applyCachedEndCard(loadedAd);
                                            }

                                            @Override
                                            public final void onFail(final VAMPPlayerError vampPlayerError) {
                                                AppLogger.info("download of endcard failed...");
                                                AppLogger.flush();
                                            }
                                        });
                                        try {
                                            AppLogger.info("download of endcard started...");
                                            AppLogger.flush();
                                            HttpExecutor.execute(endCardTask, new String[] { codec });
                                        }
                                        catch (Exception ex) {
                                            // A failure to start the end-card download is only
                                            // logged, and loading continues with the media.
                                            AppLogger.warn(VAMPPlayerError.UNSPECIFIED.toString(), ex);
                                        }
                                    }
                                }
                            }
                            // onReceive is sent only once the media is found in the cache. That
                            // happens either right away, or after the download below finishes and
                            // the lookup succeeds.
                            if (!AdLoader.applyCachedMedia(loadedAd)) {
                                final DownloadTask mediaTask = new DownloadTask(loadedAd.getAdParameters(), new DownloadTask.Callback() {
                                    @Override
                                    public final void onFinish() {
                                        AppLogger.info("download of media finished...");
                                        AppLogger.flush();
                                        // A finished download is not enough. The file must also be
                                        // found in the cache, otherwise the load fails with
                                        // CACHE_SERVICE_ERROR.
                                        if (applyCachedMedia(loadedAd)) {
                                            handler.post(new Runnable() {
                                                public final void run() {
                                                    if (listener != null) {
                                                        listener.onReceive(VAMPPlayerResultHelper.newResult(loadedAd));
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            handler.post(new Runnable() {
                                                public final void run() {
                                                    if (listener != null) {
                                                        // Each failure in this branch records a
                                                        // VAMPPlayerReport as the last error, and only when
                                                        // a listener is set, before notifying it.
                                                        VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.CACHE_SERVICE_ERROR, "updateBestMediaFileDiskUrl returned false"));
                                                        listener.onFail(VAMPPlayerResultHelper.newResult(loadedAd), VAMPPlayerError.CACHE_SERVICE_ERROR);
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public final void onFail(final VAMPPlayerError vampPlayerError) {
                                        AppLogger.info("download of media failed...");
                                        AppLogger.flush();
                                        handler.post(new Runnable() {
                                            public final void run() {
                                                if (listener != null) {
                                                    VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.CACHE_SERVICE_ERROR, "Failed to download media file." + String.valueOf(vampPlayerError)));
                                                    listener.onFail(VAMPPlayerResultHelper.newResult(loadedAd), VAMPPlayerError.CACHE_SERVICE_ERROR);
                                                }
                                            }
                                        });
                                    }
                                });
                                try {
                                    final String contentUrl = loadedAd.getContentUrl();
                                    // onDownloadStart is queued before the download is executed,
                                    // ahead of any finish or fail notice the download posts later.
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            if (listener != null) {
                                                listener.onDownloadStart(contentUrl);
                                            }
                                        }
                                    });
                                    AppLogger.info("download of media started...");
                                    AppLogger.flush();
                                    HttpExecutor.execute(mediaTask, new String[] { contentUrl });
                                }
                                catch (Exception ex) {
                                    // A download that cannot be started is reported as
                                    // UNSPECIFIED, with the exception message carried in the
                                    // last-error report.
                                    AppLogger.warn(VAMPPlayerError.UNSPECIFIED.toString(), ex);
                                    final String message = ex.getMessage();
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            if (listener != null) {
                                                VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.UNSPECIFIED, message));
                                                listener.onFail(VAMPPlayerResultHelper.newResult(loadedAd), VAMPPlayerError.UNSPECIFIED);
                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        if (listener != null) {
                                            listener.onReceive(VAMPPlayerResultHelper.newResult(loadedAd));
                                        }
                                    }
                                });
                            }
                        }
                        else {
                            if (listener != null) {
                                VAMPPlayerReport.setLastError(new VAMPPlayerReport(new Throwable(), VAMPPlayerError.CACHE_SERVICE_ERROR, "CacheService.initializeDiskCache returned false"));
                                listener.onFail(VAMPPlayerResultHelper.newResult(loadedAd), VAMPPlayerError.CACHE_SERVICE_ERROR);
                            }
                        }
                    }
                });
            }

            @Override
            public final void onError(final DeviceConnection deviceConnection, final VAMPPlayerError vampPlayerError, final String s) {
                // Connection errors pass their error code through unchanged and call the listener
                // directly, without the handler.
                AppLogger.error(vampPlayerError.toString() + " " + s);
                if (listener != null) {
                    listener.onFail(VAMPPlayerResultHelper.newResult(deviceConnection.getAd()), vampPlayerError);
                }
            }
        });
        // The string is the ad tag on the first call from load, or a fetched response body when
        // re-entered from onResult.
        this.adRequest.request(s);
    }

    /**
     * The companion's codec is the cache key. On a hit, the cached URI becomes the ad's media URI
     * and true is returned. A missing companion, an empty codec or a cache miss returns false.
     */
    private static boolean applyCachedEndCard(final TrackingAd trackingAd) {
        final Resource companion = trackingAd.getCompanion();
        if (companion != null) {
            final String codec = companion.getCodec();
            if (codec != null && codec.length() > 0 && TrackingPoint.isCached(codec, trackingAd.getAdParameters())) {
                trackingAd.setMediaUri(TrackingPoint.cachedUri(codec, trackingAd.getAdParameters()));
                return true;
            }
        }
        return false;
    }

    /**
     * The content URL is looked up in the cache under the ad's parameters. On a hit, the cached
     * URI is stored as the ad's alt click URL and true is returned. It is called before, inside
     * and after the media download.
     */
    static boolean applyCachedMedia(final TrackingAd trackingAd) {
        final String contentUrl = trackingAd.getContentUrl();
        if (TrackingPoint.isCached(contentUrl, trackingAd.getAdParameters())) {
            trackingAd.setAltClickUrl(TrackingPoint.cachedUri(contentUrl, trackingAd.getAdParameters()));
            return true;
        }
        return false;
    }

    private void cancelLoad() {
        if (this.loadTask != null) {
            // The loadTask reference is left in place after cancelling, so a later call cancels
            // the same task again.
            this.loadTask.cancel(true);
        }
    }

    /**
     * Does nothing when no session is registered, so show, the close event and destroy can all
     * call it in any order.
     */
    final void releaseSession() {
        if (this.session != null) {
            this.session.unregister();
            this.session = null;
        }
    }

    /**
     * Flushes the log, then broadcasts the close action on the second identifier, which show
     * passed to the player.
     */
    public final void sendCloseBroadcast() {
        AppLogger.flush();
        AdEventReceiver.sendAction(this.activity, this.broadcastId2, "jp.obnotia.vamp.player.action.close");
    }

    /**
     * Any earlier session is unregistered before a new receiver is registered under broadcastId,
     * so each loader keeps at most one receiver. The player gets the ad, config and mediaUrl as
     * one AdData extra, plus both identifiers.
     */
    public final void show(final Activity activity) {
        this.activity = activity;
        this.releaseSession();
        (this.session = new AdEventReceiver(this.broadcastId, this.callback)).register(this.activity);
        final Intent intent = new Intent(this.activity, VAMPPlayerActivity.class);
        intent.setAction("android.intent.action.VIEW");
        intent.putExtra("jp.obnotia.vamp.player.AdConfigurationKey", new AdData(this.ad, this.config, this.mediaUrl));
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", this.broadcastId);
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier2", this.broadcastId2);
        intent.setFlags(262144);
        this.activity.startActivity(intent);
    }

    public final void load(final String s) {
        // No headers are given, so the request starts from PlayerInfo defaults.
        this.startRequest(null, s);
    }

    /**
     * For example, after setMediaUrl(a, false), a later setMediaUrl(b, false) keeps a, while
     * setMediaUrl(b, true) stores b. A null or empty current value is always replaced.
     */
    public final void setMediaUrl(final String mediaUrl, final boolean overwrite) {
        if (overwrite || this.mediaUrl == null || this.mediaUrl.length() <= 0) {
            this.mediaUrl = mediaUrl;
        }
    }

    public final void setListener(final AdListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels loading and unregisters the receiver before releasing the ad. Clearing the listener
     * keeps runnables already posted from reaching it.
     */
    public final void destroy() {
        this.cancelLoad();
        this.releaseSession();
        if (this.ad != null) {
            this.ad.release();
            this.ad = null;
        }
        this.config = null;
        this.listener = null;
    }

    static final class AspectRatioScorer
    {
        // Lower is better: penalizes aspect-ratio mismatch and area difference against the screen in dp
        public static double score(final Context context, final int width, final int height) {
            // The screen size is converted to dp with the long side as width, so orientation does
            // not change the result. For example, a 1080 by 1920 pixel screen at density 3 gives
            // 640 by 360 dp. A 640 by 360 resource scores 0. A 320 by 180 one has the same ratio
            // but an area ratio of 0.25, so it scores 0.0625 times ln 4, about 1.386, times 70,
            // roughly 6.07.
            final Point screenSize = GaugeCanvas.getScreenSize(context);
            final int x = screenSize.x;
            final int y = screenSize.y;
            final int max = Math.max(x, y);
            final int min = Math.min(x, y);
            final float density = context.getResources().getDisplayMetrics().density;
            final Point point = new Point((int)Math.ceil(max / density), (int)Math.ceil(min / density));
            final int screenWidth = point.x;
            final int screenHeight = point.y;
            // A zero dp screen height or a zero resource height throws instead of dividing. The
            // caller already skips resources with a non-positive size.
            if (screenHeight == 0 || height == 0) {
                throw new ArithmeticException();
            }
            final double screenWidthValue = screenWidth;
            final double screenHeightValue = screenHeight;
            Double.isNaN(screenWidthValue);
            Double.isNaN(screenHeightValue);
            final double widthValue = width;
            final double heightValue = height;
            Double.isNaN(widthValue);
            Double.isNaN(heightValue);
            final double area = width * height;
            final double screenArea = screenWidth * screenHeight;
            Double.isNaN(area);
            Double.isNaN(screenArea);
            final double areaRatio = area / screenArea;
            // The ratio term is symmetric: a resource twice as wide relative to the screen scores
            // the same as one half as wide. The area term is zero at equal areas, and its squared
            // factor lets a smaller area cost less than a larger one.
            return Math.abs(Math.log(widthValue / heightValue / (screenWidthValue / screenHeightValue))) * 30.0 + Math.pow(areaRatio, 2.0) * Math.abs(Math.log(areaRatio)) * 70.0;
        }
    }

    /**
     * Orders media files by ascending bitrate for the selection in onLoaded.
     */
    final class BitrateComparator implements Comparator<MediaFile>
    {
        @Override
        public final int compare(final MediaFile mediaFile, final MediaFile otherMediaFile) {
            return mediaFile.getBitrate() - otherMediaFile.getBitrate();
        }
    }
}
