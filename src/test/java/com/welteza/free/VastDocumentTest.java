package com.welteza.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import jp.obnotia.vamp.vast.model.VastDocument;
import jp.obnotia.vamp.vast.model.VastError;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: the VAST parsing VastDocument.loadAd does on a document with no follow-up ad tag. */
@RunWith(RobolectricTestRunner.class)
public class VastDocumentTest {

    private static final String INLINE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<VAST version=\"3.0\"><Ad id=\"a1\"><InLine>"
            + "<AdSystem>test</AdSystem><AdTitle>Car wash</AdTitle><Description>Clean cars</Description>"
            + "<Error><![CDATA[https://t.example/error]]></Error>"
            + "<Impression>https://t.example/imp1</Impression><Impression> https://t.example/imp2 </Impression>"
            + "<Creatives><Creative id=\"c7\"><Linear><Duration>00:00:30</Duration>"
            + "<TrackingEvents>"
            + "<Tracking event=\"start\">https://t.example/start</Tracking>"
            + "<Tracking event=\"firstQuartile\">https://t.example/q1</Tracking>"
            + "<Tracking event=\"midpoint\">https://t.example/mid</Tracking>"
            + "<Tracking event=\"thirdQuartile\">https://t.example/q3</Tracking>"
            + "<Tracking event=\"complete\">https://t.example/done</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:00:05\">https://t.example/5s</Tracking>"
            + "</TrackingEvents>"
            + "<VideoClicks><ClickTracking>https://t.example/click</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile id=\"m1\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"800\">"
            + "https://t.example/video.mp4</MediaFile></MediaFiles>"
            + "</Linear></Creative>"
            + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
            + "<StaticResource creativeType=\"image/png\">https://t.example/end.png</StaticResource>"
            + "<CompanionClickThrough>https://t.example/go</CompanionClickThrough>"
            + "</Companion></CompanionAds></Creative>"
            + "</Creatives></InLine></Ad></VAST>";

    private VastDocument loaded;
    private VastError error;
    private int calls;

    private void load(String xml) {
        calls = 0;
        VastDocument.loadAd(xml, new VastDocument.LoadListener() {
            @Override
            public void onLoadComplete(VastDocument vast, VastError err) {
                calls++;
                loaded = vast;
                error = err;
            }
        });
    }

    @Test
    public void anInlineDocumentIsParsedAndReportedAtOnce() {
        load(INLINE);
        assertEquals(1, calls); // no ad tag to follow: reported on the caller's thread
        assertNull(error);
        assertNotNull(loaded);
        assertEquals("3.0", loaded.getVersion());
        assertEquals("Clean cars", loaded.getAdDescription());
        assertEquals(2, loaded.getImpressions().size());
        assertEquals("https://t.example/imp2", loaded.getImpressions().get(1).toString());
        assertEquals("https://t.example/error", loaded.getErrorUrls().get(0).toString());
        assertEquals("https://t.example/click", loaded.getClickTrackings().get(0).toString());
        assertEquals(1, loaded.getStartTrackers().size());
        assertEquals(1, loaded.getFirstQuartileTrackers().size());
        assertEquals(1, loaded.getMidpointTrackers().size());
        assertEquals(1, loaded.getThirdQuartileTrackers().size());
        assertEquals("https://t.example/done", loaded.getCompleteTrackers().get(0).getUrl().toString());
        assertEquals("00:00:05", loaded.getProgressTrackers().get(0).getOffset());
        assertEquals(1, loaded.getMediaFiles().size());
        assertEquals(1, loaded.getCompanions().size());
        assertNull(loaded.getNextDocument());
    }

    @Test
    public void aBrokenDocumentEndsInAParseError() {
        String[] broken = {
            "", // empty
            "<VMAP version=\"1.0\"></VMAP>", // not VAST
            "<VAST version=\"3.0\"><Ad><InLine>", // cut off
        };
        for (String xml : broken) {
            load(xml);
            assertEquals(xml, 1, calls);
            assertNull(xml, loaded);
            assertNotNull(xml, error);
            assertEquals(xml, VastError.ErrorType.XML_PARSE_ERROR, error.getType());
        }
    }
}
