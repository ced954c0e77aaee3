// Stand-in for NativeActivity's native half under Robolectric: onCreate does what Activity.onCreate
// does and loads no native code (the real one casts the class loader to a dalvik one and throws).
package com.bravano.port;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle state) {
        // Unlike NativeActivity, only Activity.onCreate runs: the window's surface and input queue
        // are never taken.
        reflector(ActivityOnCreate.class, real).onCreate(state);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct
        void onCreate(Bundle state);
    }
}
