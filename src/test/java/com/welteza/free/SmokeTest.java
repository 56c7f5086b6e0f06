package com.welteza.free;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void screen0Starts() {
        Screen_0 activity = Robolectric.buildActivity(Screen_0.class).setup().get();
        assertNotNull(activity.findViewById(R.id.statusText));
    }
}
