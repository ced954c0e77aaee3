/*
 * Registers lifecycle callbacks once per process. Each time an activity of class
 * com.bravano.port.FpActivity resumes, it records that activity as current, passes it to s.g and
 * schedules a one-time long toast on the main thread. Pause, stop and destroy clear the record, so
 * a pending toast task finds a mismatch and stops.
 */
package org.lorvolin.freedomplanet;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

import java.lang.ref.WeakReference;

public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so a second install call, from onCreate or elsewhere, does not register duplicate
     * callbacks.
     */
    private static boolean registered = false;
    /**
     * Set only after the toast shows, so later resumes still schedule tasks, but they return at
     * once.
     */
    private static boolean shown = false;
    private static WeakReference<Activity> current = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        install(this);
    }

    public static void install(Application host) {
        if (!registered) {
            host.registerActivityLifecycleCallbacks(new Entry());
            registered = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!activity.getClass().getName().equals("com.bravano.port.FpActivity")) return;

        current = new WeakReference<>(activity);

        try {
            s.g(activity);
        } catch (RuntimeException fault) {
            Log.w("MOD-HOOK", "Update check unavailable", fault);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            int retries = 0;

            @Override
            public void run() {
                if (shown) return;
                // If a newer resume replaced current, or forget cleared it, this task ends.
                if (current.get() != activity || activity.isFinishing() || activity.isDestroyed()) return;

                // Wait until the window has focus, giving up after 20 retries.
                if (!activity.hasWindowFocus()) {
                    // The first run is at 700 ms and each retry adds 250 ms, so the last try is
                    // about 700 + 20 × 250 = 5700 ms after resume.
                    if (retries++ < 20) handler.postDelayed(this, 250);
                    return;
                }

                Toast.makeText(activity, "MODSITE.EXAMPLE", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("MOD-HOOK", "ready");
            }
        }, 700);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        forget(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        forget(activity);
    }

    private void forget(Activity activity) {
        // Clears only on a match, so a late pause of an older activity leaves a newer one tracked.
        if (current.get() == activity) current = new WeakReference<>(null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }
}
