package com.welteza.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PagesProbeTest {
    @Test
    public void probe() {
        Service_Pack.running = false;
        ActivityController<Screen_0> c0 = Robolectric.buildActivity(Screen_0.class).setup();
        Screen_0 s0 = c0.get();
        System.out.println("PROBE running=" + Service_Pack.running + " genuine=" + Service_Pack.session.isGenuine + " svc=" + shadowOf(s0).getNextStartedService());
        s0.findViewById(R.id.bottomAreaButton2).performClick();
        Intent next = shadowOf(s0).getNextStartedActivity();
        System.out.println("PROBE next=" + next + " finishing=" + s0.isFinishing());
        ActivityController<Screen_1> c1 = Robolectric.buildActivity(Screen_1.class, next).setup();
        Screen_1 s1 = c1.get();
        System.out.println("PROBE s1 finishing=" + s1.isFinishing() + " next=" + shadowOf(s1).getNextStartedActivity() + " stopped=" + shadowOf(s1).getNextStoppedService());
        ViewGroup meters = s1.findViewById(R.id.meter_id_meter);
        for (int i = 0; i < meters.getChildCount(); i++) System.out.println("PROBE child " + meters.getChildAt(i));
        ViewGroup ad = s1.findViewById(R.id.adgView);
        System.out.println("PROBE ad=" + ad + " vis=" + (ad == null ? -1 : ad.getVisibility()) + " n=" + (ad == null ? 0 : ad.getChildCount()));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE after idle next=" + shadowOf(s1).getNextStartedActivity());
    }
}
