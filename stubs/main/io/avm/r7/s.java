// Stand-in for the mod's update check, whose service can't be reached from here: it reaches no
// server, logs that it ran for the activity, and returns.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("MOD-CHECK", "update check ran for " + activity.getClass().getName());
    }
}
