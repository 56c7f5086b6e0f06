package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;
import com.socdm.d.adgeneration.ADG;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.obnotia.vamp.ar.ArContent;
import jp.obnotia.vamp.ar.ArObject;
import jp.obnotia.vamp.vast.model.VastDocument;
import jp.obnotia.vamp.vast.model.VastParser;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The ads of a page in the free build, and the MoPub adapters. */
@RunWith(RobolectricTestRunner.class)
public class PageAdsTest {

    @After
    public void end() {
        MeterPageTest.closeAll();
        Service_Pack.running = false; // ends the pages' ad retry threads
    }

    /** Free build: an ADG banner at the bottom; it never fills, so the fallback image opens the store page. */
    @Test
    public void aFreePageShowsTheBannerAndItsFallbackWhenNoAdFills() {
        MeterPageTest.startWith();
        assertFalse(Service_Pack.session.isGenuine);
        Screen_1 page = MeterPageTest.open(Screen_1.class).get();
        FrameLayout banner = (FrameLayout) page.findViewById(R.id.adgView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof ADG);
        assertNotNull(banner.getBackground()); // the fallback image, after the failed load
        banner.performClick();
        Intent store = MeterPageTest.nextStart();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(page.getString(R.string.google_play_welteza_url), store.getDataString());
    }

    /** After an ad click (BUS_CLOSED stored) the next session shows no banner. */
    @Test
    public void noBannerInTheSessionAfterAnAdClick() {
        AppStart.prefs().edit().putBoolean("BUS_CLOSED", true).commit();
        MeterPageTest.startWith();
        Screen_1 page = MeterPageTest.open(Screen_1.class).get();
        assertEquals(View.GONE, page.findViewById(R.id.adgView).getVisibility());
        assertFalse(AppStart.prefs().contains("BUS_CLOSED")); // one session only
    }

    /** The page's interstitial never fills; the service's ad request shows nothing and the page goes on. */
    @Test
    public void aPageWhoseInterstitialNeverFillsCarriesOn() {
        MeterPageTest.startWith();
        Screen_1 page = MeterPageTest.open(Screen_1.class).get();
        long next = Service_Pack.nextAdTime;
        // the vehicle stands: the service asks the page in front for a full-screen ad (what 7, arg1 0)
        Service_Pack.pendingWarning = false;
        Service_Pack.checkAdLoaded();
        AppStart.idle();
        assertNull(MeterPageTest.nextStart()); // nothing was ready, nothing shown
        assertFalse(Service_Pack.pendingWarning);
        assertEquals(next, Service_Pack.nextAdTime);
        assertEquals(100, Service_Pack.currentScreenId);
        // and the page still does its work: a tap opens the next page
        MeterPageTest.tap(page, 200, 300);
        assertEquals("Screen_2", MeterPageTest.started());
    }

    /**
     * The page's rewarded-video load runs VAMP -> VAMPManager -> the mediation request;
     * the answer names Tapjoy, whose SDK is absent, so the mediation has no ad and the load ends
     * in the page's onFailedToLoad (which schedules the next load).
     */
    @Test
    public void aRewardedVideoLoadEndsInThePagesOnFailedToLoad() {
        MediationServer.install();
        // normal permissions of the manifest, which a device grants at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        MeterPageTest.startWith();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Screen_1 page = MeterPageTest.open(Screen_1.class).get();
        Class<?> listener = ReflectionHelpers.getField(page, "vampListener").getClass();
        assertTrue(AcceptedSession.waitFor(() -> retryScheduledBy(listener, before), 5000));
        assertTrue(MediationServer.asked);
        boolean noSdk = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VAMP")) {
            noSdk |= "Tapjoy SDK not found.".equals(item.msg);
        }
        assertTrue(noSdk);
        assertFalse(ReflectionHelpers.<jp.obnotia.vamp.VAMP>getField(page, "vampAd").isReady());
    }

    /**
     * The AdGeneration SDK's mediation loads its MoPub adapters by class name and drives
     * them; with no ad to be had (no network here) each ends in its failure callback, with no throw.
     */
    @Test
    public void eachMoPubAdapterEndsInItsFailureCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String pkg = "com.socdm.d.adgeneration.adapter.mopub.";
        List<String> calls = new ArrayList<>();
        Class<?> banner = Class.forName(pkg + "BannerAd");
        Class<?> bannerListener = Class.forName(pkg + "AdListener");
        assertEquals(true, banner.getMethod("loadProcess", String.class, bannerListener, ViewGroup.class, int.class, int.class)
                .invoke(banner.getConstructor(Context.class).newInstance(activity), "unit-1", listener(bannerListener, calls),
                        new FrameLayout(activity), 320, 50));
        assertTrue(AcceptedSession.waitFor(() -> calls.size() == 1, 10000));
        Class<?> interstitial = Class.forName(pkg + "InterstitialAd");
        Class<?> interstitialListener = Class.forName(pkg + "InterstitialAdListener");
        assertEquals(true, interstitial.getMethod("loadProcess", String.class, interstitialListener)
                .invoke(interstitial.getConstructor(Activity.class).newInstance(activity), "unit-2",
                        listener(interstitialListener, calls)));
        assertTrue(AcceptedSession.waitFor(() -> calls.size() == 2, 10000));
        Class<?> nativeAd = Class.forName(pkg + "NativeAd");
        Class<?> nativeListener = Class.forName(pkg + "NativeAdListener");
        Object ad = nativeAd.getConstructor(Context.class, String.class, nativeListener)
                .newInstance(activity, "unit-3", listener(nativeListener, calls));
        nativeAd.getMethod("setRenderer", MoPubStaticNativeAdRenderer.class).invoke(ad,
                new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(android.R.layout.simple_list_item_1).build()));
        nativeAd.getMethod("startRequestProcess").invoke(ad);
        assertTrue(AcceptedSession.waitFor(() -> calls.size() == 3, 10000));
        assertEquals(Arrays.asList("onBannerFailed", "onInterstitialFailed", "onNativeFail"), calls);
    }

    /** An AR ad's VAST: its link is the click-through, and its click trackers go out with their macros expanded. */
    @Test
    public void anArAdLinksToItsClickThroughAndSendsExpandedClickTrackers() throws Exception {
        MediationServer.install();
        String xml = "<VAST version=\"3.0\"><Ad><InLine><Description>VAMP-AR</Description><Creatives><Creative><Linear>"
                + "<VideoClicks><ClickThrough>https://shop.example/item</ClickThrough>"
                + "<ClickTracking>https://track.example/click?os={OS}</ClickTracking></VideoClicks></Linear></Creative>"
                + "</Creatives><Extensions><Extension><_3DFile type=\"sfb\"><![CDATA[https://cdn.example/a.sfb]]></_3DFile>"
                + "</Extension></Extensions></InLine></Ad></VAST>";
        ArContent content = ArContent.create(RuntimeEnvironment.getApplication(),
                new VastParser().parse(new VastDocument(xml)), false);
        assertEquals("https://shop.example/item", new ArObject(content, content.getContentUrl()).getLinkUrl());
        List<URL> sent = new ArrayList<>();
        content.getVast().sendClickTrackings(null, (url, error) -> sent.add(url));
        assertTrue(AcceptedSession.waitFor(() -> sent.size() == 1, 3000));
        assertEquals("https://track.example/click?os=android", sent.get(0).toString());
    }

    /** The SDK's listener: records the callbacks it gets. */
    private static Object listener(Class<?> type, List<String> calls) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(calls, args);
            }
            calls.add(method.getName());
            return null;
        });
    }

    /** A new thread running code of the given listener (the retry onFailedToLoad starts). */
    private static boolean retryScheduledBy(Class<?> listener, Set<Thread> before) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (before.contains(e.getKey())) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                try {
                    Class<?> c = Class.forName(frame.getClassName(), false, listener.getClassLoader());
                    if (c.getEnclosingClass() == listener) {
                        return true;
                    }
                } catch (ClassNotFoundException ignored) {
                    // a JDK or library frame
                }
            }
        }
        return false;
    }

    /**
     * Test wiring: the mediation server the SDK asks (https://mediation.example/...), answering
     * with one ad network, Tapjoy. Any other https host fails at once: tests use no network.
     */
    static final class MediationServer extends URLStreamHandler {
        static volatile boolean asked;
        private static boolean installed;

        static synchronized void install() {
            asked = false;
            if (!installed) {
                try {
                    URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new MediationServer() : null);
                } catch (Error alreadySet) {
                    // set by an earlier run of this class in the same JVM
                }
                installed = true;
            }
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!"mediation.example".equals(url.getHost())) {
                throw new IOException("no network in tests: " + url.getHost());
            }
            asked = true;
            return new HttpURLConnection(url) {
                @Override
                public void connect() {}

                @Override
                public int getResponseCode() {
                    return HTTP_OK;
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(
                            "{\"adnetworks\":[{\"name\":\"Tapjoy\",\"id\":\"unit-1\",\"weight\":100}]}".getBytes());
                }

                @Override
                public void disconnect() {}

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        }
    }
}
