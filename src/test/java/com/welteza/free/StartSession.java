/*
 * Plays a scripted first and second session of the app under Robolectric and narrates them on
 * standard output. Time advances in step(): a real 50 ms sleep lets the app's background threads
 * work, then idle() moves the main looper on by the real time elapsed, so thread work and posted
 * delays stay in step. Each step also turns recorded service start and stop requests into a
 * created or destroyed Service_Pack. It reports changes to the status line, progress, toasts and
 * dialogs, remembered across steps in the instance fields. open(), follow() and readAndClose()
 * move between screens, and shot() saves a numbered PNG for each new screen and dialog.
 */
package com.welteza.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (mvn -Pstart test), not a test: launches the manifest's launcher activity
 * with the ELM327 stand-in paired and Bluetooth on, plays a person's first session (pick the
 * adapter, connect, the licence check; then the app again in stand-alone mode) and prints what
 * each screen in front shows, with a screenshot of each under target/start/. Surefire's default
 * includes do not pick this class up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Elm327Link.ShadowObdDevice.class, MeterSurface.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSession {

    // Length of one step, in real milliseconds of sleep, after which the main looper is caught up.
    private static final long STEP_MS = 50;

    private final Application app = RuntimeEnvironment.getApplication();
    // Output folder, which the start.dir system property can override; start() empties it first.
    private final File shots = new File(System.getProperty("start.dir", "target/start"));
    // Time origin for the seconds printed by log().
    private final long startNanos = System.nanoTime();
    // When the main looper was last advanced; idle() moves it on by the real time since then.
    private long clockNanos = startNanos;
    // Running number that prefixes each screenshot file, so the files sort in the order they were
    // taken.
    private int shotCount = 0;
    // Number of toasts already printed; newer toasts start at this index of the shown list.
    private int toastsSeen = 0;
    // Last showing state per dialog, keyed by instance identity, so a dialog is announced once
    // when first seen showing and once when it closes.
    private final Map<Dialog, Boolean> dialogsSeen = new IdentityHashMap<>();
    // The Service_Pack this run created, or null; startServices creates at most one at a time.
    private ServiceController<? extends Service> service;
    // Status text printed last; open() resets it to null so each new screen prints its first
    // status.
    private String lastStatus;
    // Highest progress printed on the current screen, or -1 when none; progressMax goes with it.
    private int topProgress;
    private int progressMax;

    @Test
    public void start() throws Exception {
        // Clears earlier screenshots so the numbering from 01 covers only this run.
        shots.mkdirs();
        for (File old : shots.listFiles()) {
            old.delete();
        }
        Elm327Link link = Elm327Link.pair();
        log("Bluetooth is on; the ELM327 stand-in \"" + Elm327Link.NAME + "\" (" + Elm327Link.ADDRESS
                + ") is paired");
        // The launcher activity comes from the manifest rather than a fixed class, as a tap on the
        // icon would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        log("tap the app icon: launcher activity " + launch.getComponent().getShortClassName());

        // first session: no adapter chosen yet
        ActivityController<? extends Activity> screen0 = open(launch);
        // The first screen gets up to 15 s to open another screen or finish.
        IntentForResult next = runUntilNext(screen0.get(), 15000);
        // A request code of 0 or more means the screen asked for a result, which is how the picker
        // is opened. A plain startActivity is recorded with -1 and skips this branch.
        if (next != null && next.requestCode >= 0) {
            // Paused as the system would pause it when the picker comes to the front.
            screen0.pause();
            ActivityController<? extends Activity> picker = open(next.intent);
            pickAdapter(picker.get(), link.deviceRow());
            picker.pause().stop().destroy();
            // The result code stays on the picker's shadow after destroy, so it can be read after
            // the teardown.
            int result = shadowOf(picker.get()).getResultCode();
            log(name(picker.get()) + " closes (result " + (result == Activity.RESULT_OK ? "OK" : result)
                    + "); back on " + name(screen0.get()));
            // Hands the picker's result code and data back to the start screen, then resumes it as
            // on return.
            shadowOf(screen0.get()).receiveResult(next.intent, result, shadowOf(picker.get()).getResultIntent());
            screen0.resume();
            // Resets the progress high mark so the connection's progress is printed again from its
            // start.
            topProgress = -1;
            describe(screen0.get());
            // The connection and the licence check get up to 60 s.
            next = runUntilNext(screen0.get(), 60000);
        }
        shot(screen0.get(), "end");
        // The screen that the start screen opened last is shown, read for a second and closed.
        readAndClose(follow(screen0, next));

        // second session: the app again, this time without the vehicle
        log("");
        log("tap the app icon again");
        ActivityController<? extends Activity> again = open(launch);
        // Any dialog still showing at the second launch is cancelled, as Back would do; dialogs
        // already closed are left alone.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                log("press Back on the dialog");
                dialog.cancel();
            }
        }
        idle();
        // The button is found by id, and its label is printed as the user would read it.
        Button standAlone = (Button) again.get().findViewById(R.id.bottomAreaButton2);
        log("tap \"" + standAlone.getText() + "\"");
        standAlone.performClick();
        next = runUntilNext(again.get(), 3000);
        // follow returns null when the start screen opened nothing, and the rest of the second
        // session is then skipped.
        ActivityController<? extends Activity> page = follow(again, next);
        if (page != null) {
            next = runUntilNext(page.get(), 3000);
            // If the page opened another screen within 3 s, that screen is read and closed;
            // otherwise the page itself is torn down.
            if (next != null) {
                readAndClose(follow(page, next));
            } else {
                log("leave " + name(page.get()));
                page.pause().stop().destroy();
            }
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
        link.close();
        log("end of session");
    }

    // ------------------------------------------------------------------------------------------
    // screens

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The intent must name a component: the class is loaded from that name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Forgets the previous screen's status and progress so this screen's first values are
        // printed.
        lastStatus = null;
        topProgress = -1;
        // A copy of the intent is passed, so changes the activity makes to its own intent stay off
        // the recorded one.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent)).setup();
        Activity activity = controller.get();
        log("== " + name(activity) + " in front");
        // A service requested during setup is created before idling, so work the screen queues can
        // find it running; stop requests made meanwhile are handled right after.
        startServices();
        idle();
        stopServices();
        describe(activity);
        showMeters(activity);
        shot(activity, null);
        return controller;
    }

    /** Starts the screen the one in front asked for, as the app would, and closes a finished caller. */
    private ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from,
            IntentForResult next) throws Exception {
        if (next == null) {
            log(name(from.get()) + " opened no other screen");
            return null;
        }
        // The caller is paused before the new screen is built, and afterwards closed only if it
        // has called finish().
        from.pause();
        ActivityController<? extends Activity> controller = open(next.intent);
        closeIfFinishing(from);
        return controller;
    }

    /** Reads the screen for a second, then taps its Close button (Menu_License_NG) if it has one. */
    private void readAndClose(ActivityController<? extends Activity> controller) throws Exception {
        if (controller == null) {
            return;
        }
        runFor(controller.get(), 1000);
        View close = controller.get().findViewById(R.id.license_ng_close);
        if (close != null) {
            log("tap \"" + ((Button) close).getText() + "\"");
            close.performClick();
            idle();
        }
        // A screen that is not finishing is left alive in the background.
        closeIfFinishing(controller);
    }

    private void closeIfFinishing(ActivityController<? extends Activity> controller) {
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
            log(name(controller.get()) + " closed");
        }
    }

    /** Waits for the paired stand-in in the picker's list and taps its row, as the user does. */
    private void pickAdapter(Activity picker, String row) throws Exception {
        ListView list = (ListView) picker.findViewById(R.id.ListViewArea);
        // Records whether rows were there at once; only a list that had to be waited for gets its
        // own screenshot.
        boolean filled = list.getAdapter().getCount() > 0;
        // Up to 15 s of real time for the list to fill.
        long end = System.nanoTime() + 15_000_000_000L;
        while (list.getAdapter().getCount() == 0 && System.nanoTime() < end) {
            step(picker);
        }
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        int pick = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            String text = String.valueOf(adapter.getItem(i));
            rows.add(text.replace('\n', ' '));
            // Exact comparison with the raw row, newline included; the flattened copies are only
            // for the log. If the row appears twice, the last match wins.
            if (text.equals(row)) {
                pick = i;
            }
        }
        log("   list: " + rows);
        if (!filled) {
            shot(picker, "list");
        }
        if (pick < 0) {
            throw new AssertionError("the stand-in is not in the list");
        }
        log("tap the row \"" + row.replace('\n', ' ') + "\"");
        // A fresh row view is made from the adapter, so the click does not depend on the list
        // having laid out its children.
        View rowView = adapter.getView(pick, null, list);
        list.performItemClick(rowView, pick, adapter.getItemId(pick));
        idle();
    }

    /** Lets the app run until the screen in front starts another one or finishes; null if neither. */
    private IntentForResult runUntilNext(Activity front, long maxMs) throws Exception {
        // Deadline in real nanoseconds: maxMs 3000 gives 3,000,000,000 past now.
        long end = System.nanoTime() + maxMs * 1_000_000L;
        while (System.nanoTime() < end) {
            step(front);
            // Checked before isFinishing, so a screen that opens another and finishes in the same
            // step reports both on one line and returns the opened one.
            IntentForResult next = shadowOf(front).getNextStartedActivityForResult();
            if (next != null) {
                // An intent without a component is named by its action instead.
                String what = next.intent.getComponent() != null ? next.intent.getComponent().getShortClassName()
                        : next.intent.getAction();
                log(name(front) + " opens " + what + (next.requestCode >= 0 ? " (for a result)" : "")
                        + (front.isFinishing() ? " and finishes" : ""));
                return next;
            }
            if (front.isFinishing()) {
                log(name(front) + " finishes");
                return null;
            }
        }
        // Whole seconds only: 15000 ms prints as 15 s.
        log("(" + name(front) + " still in front after " + maxMs / 1000 + " s)");
        return null;
    }

    private void runFor(Activity front, long ms) throws Exception {
        long end = System.nanoTime() + ms * 1_000_000L;
        // Stops as soon as the screen finishes; a screen already finishing gets no step at all.
        while (System.nanoTime() < end && !front.isFinishing()) {
            step(front);
        }
        // Only the first recorded start is printed. Taking it from the shadow's queue means a
        // later runUntilNext no longer sees it.
        IntentForResult next = shadowOf(front).getNextStartedActivityForResult();
        if (next != null) {
            log(name(front) + " opens " + next.intent.getComponent().getShortClassName());
        }
        if (front.isFinishing()) {
            log(name(front) + " finishes");
        }
    }

    /** One step: background threads get STEP_MS of real time, the main looper as much simulated time. */
    private void step(Activity front) throws Exception {
        // The crash logger is rechecked each step, so a default handler installed later by the app
        // gets wrapped in turn.
        watchCrashes();
        // Real sleep: background threads run meanwhile while the main looper stands still.
        Thread.sleep(STEP_MS);
        idle();
        // Services are started before the screen is watched and stopped after, so a request made
        // during idling is acted on in the same step.
        startServices();
        watch(front);
        stopServices();
    }

    /** Prints what a background thread throws before the app's own handler (CrashHandler) gets it. */
    private void watchCrashes() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof CrashLog) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashLog(handler));
    }

    private final class CrashLog implements Thread.UncaughtExceptionHandler {
        /**
         * The handler that was in place before, called after printing; it may be null.
         */
        private final Thread.UncaughtExceptionHandler app;

        CrashLog(Thread.UncaughtExceptionHandler app) {
            this.app = app;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            log("   crash in thread " + thread.getName() + ": " + e);
            e.printStackTrace(System.out);
            if (app != null) {
                app.uncaughtException(thread, e);
            }
        }
    }

    private void idle() {
        long now = System.nanoTime();
        // Moves the looper on by the real time since the last call, at least 1 ms. After a 50 ms
        // sleep and 3 ms of work it moves 53 ms; two calls 0.4 ms apart still move it 1 ms.
        long ms = Math.max(1, (now - clockNanos) / 1_000_000L);
        clockNanos = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Services the screens start or stop; the system would create or destroy them. */
    private void startServices() {
        Intent intent;
        // Drains every recorded start request. Only a Service_Pack start while none runs creates
        // one; the others are dropped without another onStartCommand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null && Service_Pack.class.getName().equals(intent.getComponent().getClassName())) {
                log("   service " + intent.getComponent().getShortClassName() + " starts");
                // Flags 0 and start id 1, as for a first start.
                service = Robolectric.buildService(Service_Pack.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private void stopServices() {
        Intent intent;
        // Drains every recorded stop request; one that arrives while no service was created is
        // dropped.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (service != null && Service_Pack.class.getName().equals(intent.getComponent().getClassName())) {
                log("   service " + intent.getComponent().getShortClassName() + " stops");
                service.destroy();
                service = null;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // what the person sees

    private void describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Texts come from the whole window in tree order, so every visible view is included, not
        // only the content.
        collectTexts(activity.getWindow().getDecorView(), texts);
        if (!texts.isEmpty()) {
            log("   shows: " + clip(String.join(" | ", texts), 300));
        }
        watch(activity);
    }

    /** Prints the status text, progress, new toasts and dialogs when they change. */
    private void watch(Activity front) {
        TextView status = (TextView) front.findViewById(R.id.statusText);
        if (status != null) {
            String text = String.valueOf(status.getText()).replace('\n', ' ');
            if (!text.equals(lastStatus)) {
                lastStatus = text;
                log("   status: " + text);
            }
        }
        ProgressBar bar = (ProgressBar) front.findViewById(R.id.ProgressBar);
        if (bar != null) {
            // a step the bar has not reached before on this screen
            if (bar.getProgress() > topProgress || bar.getMax() != progressMax) {
                topProgress = bar.getProgress();
                progressMax = bar.getMax();
                log("   progress: " + topProgress + "/" + progressMax);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Starts from the count printed so far, so each toast is printed once, in the order shown.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Object text = ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text");
            log("   toast: " + String.valueOf(text).replace('\n', ' '));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            boolean showing = dialog.isShowing();
            // put returns the previous state: null means first sight, announced only if showing,
            // and true turning to false means it closed. A dialog first seen already closed is
            // only recorded.
            Boolean before = dialogsSeen.put(dialog, showing);
            if (before == null && showing) {
                log("   dialog: " + dialogText(dialog));
                shot(front, "dialog");
            } else if (before != null && before && !showing) {
                log("   dialog closed");
            }
        }
    }

    private String dialogText(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // Progress dialogs contribute their message and alert dialogs their title; both then add
        // the texts in their window.
        if (dialog instanceof ProgressDialog) {
            texts.add(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()));
        } else if (dialog instanceof AlertDialog) {
            texts.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        }
        if (dialog.getWindow() != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        // Keeps flattened, non-blank texts in first-seen order, so a title repeated among the
        // window's views is printed once.
        List<String> unique = new ArrayList<>();
        for (String text : texts) {
            String flat = text.replace('\n', ' ').trim();
            if (!flat.isEmpty() && !unique.contains(flat)) {
                unique.add(flat);
            }
        }
        return clip(String.join(" | ", unique), 300);
    }

    private static void collectTexts(View view, List<String> out) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Buttons are bracketed so they can be told from labels; Button is a TextView, so
                // it is caught here.
                out.add((view instanceof Button ? "[" + text + "]" : text.toString()).replace('\n', ' '));
            }
        }
        // List rows come from the adapter, including rows not on screen, and the return skips the
        // row views so nothing is printed twice.
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.add("row " + String.valueOf(adapter.getItem(i)).replace('\n', ' '));
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Lets the meter views (SurfaceViews) draw their first full frames, then prints their texts. */
    private void showMeters(Activity page) throws Exception {
        List<SurfaceView> meters = new ArrayList<>();
        collectSurfaces(page.getWindow().getDecorView(), meters);
        if (meters.isEmpty()) {
            return;
        }
        // Waits up to 2 s of real time, idling the looper, until each meter has drawn a frame of
        // its own width.
        long end = System.nanoTime() + 2_000_000_000L;
        while (System.nanoTime() < end && !allDrawn(meters)) {
            Thread.sleep(STEP_MS);
            idle();
        }
        for (SurfaceView meter : meters) {
            // lastFrame gives the texts that the MeterSurface shadow recorded from the meter's
            // last drawing.
            List<String> texts = MeterSurface.lastFrame(meter);
            if (!texts.isEmpty()) {
                // Each meter is named by the entry name of its view id.
                log("   meter " + page.getResources().getResourceEntryName(meter.getId()) + ": "
                        + clip(String.join(" ", texts), 200));
            }
        }
    }

    private static boolean allDrawn(List<SurfaceView> meters) {
        for (SurfaceView meter : meters) {
            Bitmap frame = MeterSurface.lastPicture(meter);
            // A meter of width 0 counts as drawn. One with a width needs a last picture exactly as
            // wide, so a frame drawn before a resize does not count.
            if (meter.getWidth() > 0 && (frame == null || frame.getWidth() != meter.getWidth())) {
                return false;
            }
        }
        return true;
    }

    private static void collectSurfaces(View view, List<SurfaceView> out) {
        // This descends into invisible groups too; visibility and width are checked only on the
        // SurfaceView itself.
        if (view instanceof SurfaceView && view.getVisibility() == View.VISIBLE && view.getWidth() > 0) {
            out.add((SurfaceView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectSurfaces(group.getChildAt(i), out);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // screenshots

    /** Draws the screen, and any dialog it shows, into target/start/NN-Screen[-suffix].png. */
    private void shot(Activity activity, String suffix) {
        try {
            View decor = activity.getWindow().getDecorView();
            int width = decor.getWidth();
            int height = decor.getHeight();
            // A decor that has not been laid out has no size, so the display size is used instead.
            if (width == 0 || height == 0) {
                width = activity.getResources().getDisplayMetrics().widthPixels;
                height = activity.getResources().getDisplayMetrics().heightPixels;
            }
            // Measures exactly to the chosen size so that draw() renders the current content.
            if (decor.isLayoutRequested() || decor.getWidth() == 0) {
                // content set since the last layout pass (Screen_0 sets it in onResume)
                decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, width, height);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Black goes down first, so areas nothing draws are not transparent in the PNG.
            canvas.drawColor(Color.BLACK);
            decor.draw(canvas);
            List<SurfaceView> surfaces = new ArrayList<>();
            collectSurfaces(decor, surfaces);
            // decor.draw() does not render surface content, so each meter's last recorded picture
            // is pasted at its position in the window.
            for (SurfaceView surface : surfaces) {
                Bitmap frame = MeterSurface.lastPicture(surface);
                if (frame != null) {
                    int[] at = new int[2];
                    surface.getLocationInWindow(at);
                    canvas.drawBitmap(frame, at[0], at[1], null);
                }
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.getWindow() != null) {
                    View dialogView = dialog.getWindow().getDecorView();
                    if (dialogView.getWidth() == 0 || dialogView.isLayoutRequested()) {
                        // Dialogs are laid out at up to 90% of the screen width, for example 972
                        // px of 1080, and at most its height.
                        layout(dialogView, width * 9 / 10, height);
                    }
                    // Half-transparent black dims the screen behind each showing dialog, which is
                    // then centred on top.
                    canvas.drawColor(0x80000000);
                    canvas.save();
                    canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
                    dialogView.draw(canvas);
                    canvas.restore();
                }
            }
            shotCount++;
            // Example: the third shot, of Screen_0 with suffix dialog, is 03-Screen_0-dialog.png;
            // %02d keeps files in order up to 99 shots.
            File file = new File(shots, String.format(Locale.ROOT, "%02d-%s%s.png", shotCount, name(activity),
                    suffix == null ? "" : "-" + suffix));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            log("   screenshot " + file.getPath());
        } catch (Exception e) {
            // Any failure is printed and the session goes on without that screenshot. shotCount
            // advances only after drawing succeeded.
            log("   (no screenshot: " + e + ")");
        }
    }

    private static void layout(View view, int width, int height) {
        // AT_MOST lets the view keep its wrapped size within the limits.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    // ------------------------------------------------------------------------------------------

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    private static String clip(String text, int max) {
        // Example: a 350-character text clipped at 300 keeps the first 300 characters and adds "
        // ...".
        return text.length() <= max ? text : text.substring(0, max) + " ...";
    }

    private void log(String line) {
        double seconds = (System.nanoTime() - startNanos) / 1e9;
        // Seconds since the run began, right-aligned to five places: 12.34 s prints as [start
        // 12.3s].
        System.out.println(String.format(Locale.ROOT, "[start %5.1fs] %s", seconds, line));
        // Flushed so that lines appear at once and stay in order with stack traces printed to the
        // same stream.
        System.out.flush();
    }
}
