/*
 * Checks the process-wide hook Entry registers: each resume of FpActivity runs the update check,
 * logged under MOD-CHECK, and one toast per process shows only if the window gets focus within the
 * hook's retries.
 */
package com.bravano.port;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

// Entry registers its hook once per process, so this class holds a single test.
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Test
    public void hookChecksOnEachResumeAndToastsOnceTheWindowHasFocus() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A plain Activity, focused and idled ten seconds, gets neither a check nor a toast, so
        // the hook acts only for FpActivity.
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(0, ShadowLog.getLogsForTag("MOD-CHECK").size());
        assertEquals(0, ShadowToast.shownToastCount());

        // No focus within the retries: the check ran, but no toast, even once focus comes late.
        ActivityController<FpActivity> game = Robolectric.buildActivity(FpActivity.class).setup();
        assertEquals(1, ShadowLog.getLogsForTag("MOD-CHECK").size());
        looper.idleFor(Duration.ofSeconds(10));
        game.windowFocusChanged(true);
        looper.idleFor(Duration.ofSeconds(10));
        assertEquals(0, ShadowToast.shownToastCount());

        // Resuming again after focus has arrived gives the toast within one idle second.
        game.pause().resume();
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("MODSITE.EXAMPLE", ShadowToast.getTextOfLatestToast());

        game.pause().resume();
        looper.idleFor(Duration.ofSeconds(10));
        // Third resume, third check, yet the toast count stays at one.
        assertEquals(3, ShadowLog.getLogsForTag("MOD-CHECK").size());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
