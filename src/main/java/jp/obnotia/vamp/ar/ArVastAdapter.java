/*
 * Specialises VastDocument for AR ads by expanding URL macros just before each tracking send and
 * adding a default token header. Every send override first rewrites the relevant stored URLs
 * through replaceMacros. It then builds a header map that starts from the default header and
 * copies in the caller's String-keyed entries. Finally it hands both to the parent's send. Because
 * the expanded URLs are written back into the document, a later send of the same trackers finds no
 * macros left and reuses the first expansion, including its {EXECTIME}.
 */
package jp.obnotia.vamp.ar;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.vast.model.VastDocument;
import jp.obnotia.vamp.internal.model.VastEvent;
import jp.obnotia.vamp.log.AdvertisingIdLoader;
import jp.obnotia.vamp.log.AppLogger;
import jp.obnotia.vamp.player.cache.TrackingPoint;

final class ArVastAdapter extends VastDocument {
    private Context context;
    private String uniqueKey;
    private boolean adIdExcluded;

    /**
     * Builds a new list of TrackingPoint copies with expanded URLs, keeping event, offset and
     * state. A point whose expanded URL fails to parse, or whose URL lookup throws, is printed and
     * dropped, so the result can be shorter than the input.
     */
    private ArrayList<TrackingPoint> resolveUrls(ArrayList<TrackingPoint> trackingPoints) {
        ArrayList<TrackingPoint> resolvedTrackingPoints = new ArrayList<>();
        Iterator<TrackingPoint> iterator = trackingPoints.iterator();
        while (iterator.hasNext()) {
            TrackingPoint trackingPoint = iterator.next();

            try {
                URL replacedUrl = new URL(this.replaceMacros(trackingPoint.getUrl().toString()));
                TrackingPoint resolvedTrackingPoint = new TrackingPoint(trackingPoint.getEvent(), replacedUrl, trackingPoint.getOffset());
                resolvedTrackingPoint.setState(trackingPoint.getState());
                resolvedTrackingPoints.add(resolvedTrackingPoint);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resolvedTrackingPoints;
    }

    /**
     * Replaces each placeholder in turn as plain text; a URL without placeholders comes back
     * unchanged. Example: "...?os={OS}&do={DO}" on a portrait device becomes
     * "...?os=android&do=portrait". uniqueKey must be non-null, because String.replace rejects a
     * null replacement.
     */
    private String replaceMacros(String url) {
        StringBuilder sb = new StringBuilder();
        sb.append("url:").append(url);
        AppLogger.debug();
        String convertedUrl = url.replace("{SDKV}", VAMP.SDKVersion())
                .replace("{DEVICE}", Build.MODEL)
                .replace("{OS}", "android")
                .replace("{OSV}", Build.VERSION.RELEASE)
                .replace("{DO}", this.deviceOrientation())
                .replace("{IFA}", this.advertisingId())
                .replace("{UKEY}", this.uniqueKey)
                .replace("{EXECTIME}", formatExecutionTime());
        StringBuilder sb3 = new StringBuilder();
        sb3.append("convertedUrl:").append(convertedUrl);
        AppLogger.debug();
        return convertedUrl;
    }

    /**
     * Every send starts from this map, so the token header is present unless the caller supplies
     * the same key, whose value then overrides it.
     */
    private static HashMap<String, String> defaultHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Vamp-Token", "YOUR_VAMP_TOKEN");
        return headers;
    }

    /**
     * A new formatter is made on each call. The time is the moment of expansion in UTC, with
     * milliseconds and a literal Z suffix.
     */
    private static String formatExecutionTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Gives an empty string for any orientation other than landscape or portrait, such as
     * undefined.
     */
    private String deviceOrientation() {
        int orientation = this.context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : (orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "");
    }

    /**
     * Gives an empty string, so {IFA} expands to nothing, when the caller asked to exclude the ad
     * id or when limit-ad-tracking is on; only otherwise is the advertising id used.
     */
    private String advertisingId() {
        if(!this.adIdExcluded) {
            if(!AdvertisingIdLoader.isLimitAdTrackingEnabled()) {
                return AdvertisingIdLoader.getAdvertisingId();
            }
            AppLogger.info("Ad ID is opt-out");
        } else {
            AppLogger.debug();
        }
        return "";
    }

    @Override
    public void sendImpressions(Map nonVampHeaders, VastDocument.TrackingErrorListener trackingErrorListener) {
        ArrayList<URL> replacedImpressionUrls = new ArrayList<>();

        // Null entries and URLs that fail to parse after expansion are left out of the replacement
        // list.
        for (URL url : this.getImpressions()) {
            if (url != null) {
                try {
                    replacedImpressionUrls.add(new URL(replaceMacros(url.toString())));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        setImpressions(replacedImpressionUrls);
        HashMap<String, String> newNonVampHeaders = defaultHeaders();
        if (nonVampHeaders == null) {
            nonVampHeaders = new HashMap();
        }

        // Only String keys are copied; their values are cast to String, so a non-String value
        // throws ClassCastException here.
        Iterator keys = nonVampHeaders.keySet().iterator();

        while (keys.hasNext()) {
            Object key = keys.next();
            if (key instanceof String) {
                newNonVampHeaders.put((String) key, (String) nonVampHeaders.get(key));
            }
        }
        super.sendImpressions(newNonVampHeaders, trackingErrorListener);
    }

    @Override
    public void sendProgress(Map nonVampHeaders, VastDocument.TrackingErrorListener trackingErrorListener, long currentPlayTime, float totalPlayTime) {
        // Progress trackers are expanded on every progress call, and the list is replaced through
        // the setter before the parent sends.
        this.setProgressTrackers(this.resolveUrls(this.getProgressTrackers()));
        HashMap<String, String> newNonVampHeaders = defaultHeaders();
        if (nonVampHeaders == null) {
            nonVampHeaders = new HashMap();
        }

        Iterator keys = nonVampHeaders.keySet().iterator();

        while (keys.hasNext()) {
            Object key = keys.next();
            if (key instanceof String) {
                newNonVampHeaders.put((String) key, (String) nonVampHeaders.get(key));
            }
        }

        super.sendProgress(newNonVampHeaders, trackingErrorListener, currentPlayTime, totalPlayTime);
    }

    @Override
    public void sendEvent(VastEvent event, Map nonVampHeaders, VastDocument.TrackingErrorListener trackingErrorListener) {
        // Only these five events get their trackers expanded; any other event goes to the parent
        // with its URLs as stored.
        if (event == VastEvent.START) {
            this.setStartTrackers(this.resolveUrls(this.getStartTrackers()));

        } else if (event == VastEvent.FIRST_QUARTILE) {
            this.setFirstQuartileTrackers(this.resolveUrls(this.getFirstQuartileTrackers()));

        } else if (event == VastEvent.MIDPOINT) {
            this.setMidpointTrackers(this.resolveUrls(this.getMidpointTrackers()));

        } else if (event == VastEvent.THIRD_QUARTILE) {
            this.setThirdQuartileTrackers(this.resolveUrls(this.getThirdQuartileTrackers()));

        } else if (event == VastEvent.COMPLETE) {
            this.setCompleteTrackers(this.resolveUrls(this.getCompleteTrackers()));
        }

        HashMap<String, String> newNonVampHeaders = defaultHeaders();
        if (nonVampHeaders == null) {
            nonVampHeaders = new HashMap();
        }

        Iterator keys = nonVampHeaders.keySet().iterator();

        while (keys.hasNext()) {
            Object key = keys.next();
            if (key instanceof String) {
                newNonVampHeaders.put((String) key, (String) nonVampHeaders.get(key));
            }
        }

        super.sendEvent(event, newNonVampHeaders, trackingErrorListener);
    }

    @Override
    public void sendClickTrackings(Map nonVampHeaders, VastDocument.TrackingErrorListener trackingErrorListener) {
        // The expanded click URLs replace the stored ones, so the parent sends them.
        ArrayList replacedClickUrls = new ArrayList();

        for (URL clickTrackings : this.getClickTrackings()) {
            if (clickTrackings != null) {
                try {
                    replacedClickUrls.add(new URL(this.replaceMacros(clickTrackings.toString())));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        // The click list is rewritten in place only after the loop has finished, so the iteration
        // above never sees its own changes.
        this.getClickTrackings().clear();
        this.getClickTrackings().addAll(replacedClickUrls);
        HashMap<String, String> newNonVampHeaders = defaultHeaders();
        if (nonVampHeaders == null) {
            nonVampHeaders = new HashMap();
        }

        Iterator keys = nonVampHeaders.keySet().iterator();

        while (keys.hasNext()) {
            Object key = keys.next();
            if (key instanceof String) {
                newNonVampHeaders.put((String) key, (String) nonVampHeaders.get(key));
            }
        }

        super.sendClickTrackings(newNonVampHeaders, trackingErrorListener);
    }

    /**
     * The content XML goes to the VastDocument constructor. excludeAdId decides whether {IFA} may
     * carry the advertising id.
     */
    public ArVastAdapter(Context context, String content, String uniqueKey, boolean excludeAdId) {
        super(content);
        this.context = context;
        this.uniqueKey = uniqueKey;
        this.adIdExcluded = excludeAdId;
    }
}
