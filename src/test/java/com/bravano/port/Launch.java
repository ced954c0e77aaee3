/*
 * Runs FpActivity under Robolectric as an interactive host: main runs this class through JUnit so
 * the runner sets up Android, and run() reads one command a line from standard input. Each command
 * either answers an open file picker or calls the public, non-native FpActivity method of that
 * name with the rest of the line as its arguments. After each command, settle waits for the
 * threads the call started and idles the main looper, then show prints only the toasts, log lines
 * and started intents that are new, plus state that some commands change.
 */
package com.bravano.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.vibrator.StepSegment;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start. Robolectric is the host here: this does the launcher's part, then makes the native
 * game's calls from typed commands, one a line on standard input, and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        // The exit status is 0 only when run passed; each failure's trace is printed first.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private FpActivity game;
    private Intent picker;          // the OPEN_DOCUMENT request that waits for pick or cancel
    /**
     * toasts and logs count what show has already printed, so each command prints only what is
     * new.
     */
    private int toasts = 0;
    private int logs = 0;

    @Test
    public void run() throws Exception {
        game = start();
        show("");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // The first word is the command and the rest stays whole for call to split; blank
            // lines are skipped.
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty()) continue;
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            try {
                call(words[0], words.length > 1 ? words[1] : "");
                settle(before);
            } catch (InvocationTargetException err) {
                System.out.println("failed: " + err.getCause());
            } catch (Exception err) {
                System.out.println("not done: " + err.getMessage());
            }
            // show runs even after a failure, so what the call did before throwing still prints.
            show(words[0]);
        }
    }

    /** The launcher's part: FpActivity created, started, resumed and given window focus. */
    static FpActivity start() {
        ActivityController<FpActivity> controller =
            Robolectric.buildActivity(FpActivity.class).setup().windowFocusChanged(true);
        // One idle second runs what the activity posted while starting, delayed work included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller.get();
    }

    /** Waits for the threads started since before, then runs what they posted to the UI. */
    static void settle(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are not waited for, and each join gives up after 20 seconds.
            if (!before.contains(thread) && !thread.isDaemon()) thread.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the game's call: a public FpActivity method by name, or the picker's answer. */
    private void call(String name, String rest) throws Exception {
        if (name.equals("pick") || name.equals("cancel")) {
            // picker is set by show only when an OPEN_DOCUMENT request starts, and cleared once
            // answered, so each request takes one answer.
            if (picker == null) throw new IllegalStateException("no file request is open");
            boolean picked = name.equals("pick");
            shadowOf(game).receiveResult(picker, picked ? Activity.RESULT_OK
                : Activity.RESULT_CANCELED,
                picked ? new Intent().setData(Uri.fromFile(new File(rest))) : null);
            picker = null;
            return;
        }
        for (Method method : FpActivity.class.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            // Native methods are skipped; the first public match by name is used and other
            // overloads are not tried.
            if (!method.getName().equals(name) || !Modifier.isPublic(modifiers)
                || Modifier.isNative(modifiers)) continue;
            Class<?>[] types = method.getParameterTypes();
            // The rest is split into at most as many parts as there are parameters, so the last
            // keeps its spaces: showMessage LEVEL SAVED passes one String, LEVEL SAVED; with no
            // parameters the rest is ignored.
            String[] args = types.length == 0 ? new String[0] : rest.split(" ", types.length);
            if (args.length != types.length) {
                throw new IllegalArgumentException(name + " takes " + types.length + " arguments");
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Only int, boolean and String parameters work: ints go through Integer.valueOf,
                // booleans must be exactly true or false, and any other type gets the raw text.
                if (types[i] == int.class) values[i] = Integer.valueOf(args[i]);
                else if (types[i] != boolean.class) values[i] = args[i];
                else if (args[i].matches("true|false")) values[i] = Boolean.valueOf(args[i]);
                else throw new IllegalArgumentException(args[i] + " is not true or false");
            }
            method.invoke(game, values);
            return;
        }
        throw new IllegalArgumentException("unknown command " + name);
    }

    /** Prints what a person or the game would notice since the last command. */
    private void show(String command) {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text");
            System.out.println("toast: " + text);
        }
        List<ShadowLog.LogItem> lines = ShadowLog.getLogs();
        for (; logs < lines.size(); logs++) {
            ShadowLog.LogItem item = lines.get(logs);
            System.out.println("log " + item.tag + ": " + item.msg
                + (item.throwable == null ? "" : " (" + item.throwable + ")"));
        }
        for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
            // An OPEN_DOCUMENT request is kept so that a later pick or cancel can answer it.
            if (Intent.ACTION_OPEN_DOCUMENT.equals(started.getAction())) picker = started;
            System.out.println("started: " + describe(started));
        }
        if (command.equals("copyLog")) {
            String text = clipboard(game);
            System.out.println("clipboard: "
                + (text == null ? "empty" : text.length() + " characters"));
        }
        if (command.equals("keepScreenOn")) {
            System.out.println("keep screen on: " + keepsScreenOn(game));
        }
        if (command.equals("vibrate")) {
            StepSegment buzz = Buzz.last();
            // A negative amplitude is the default; otherwise the 0 to 1 value is printed on the 0
            // to 255 scale, so 1.0 prints as 255.
            System.out.println(buzz == null ? "no vibration" : "vibration: " + buzz.getDuration()
                + " ms at amplitude " + (buzz.getAmplitude() < 0 ? "default"
                : Math.round(buzz.getAmplitude() * 255)));
        }
        System.out.flush();
    }

    /** The clipboard's text, or null when it holds none. */
    static String clipboard(Context context) {
        ClipboardManager clipboard =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.hasPrimaryClip()
            ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** An intent's action, type, data, flags and extras; a long text by its length. */
    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) out.append(" type ").append(intent.getType());
        if (intent.getData() != null) out.append(" data ").append(intent.getData());
        out.append(" flags 0x").append(Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (extras == null) return out.toString();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // A nested Intent, such as a chooser's EXTRA_INTENT, is described the same way inside
            // braces; text over 80 characters, such as a log, shows as its length.
            if (value instanceof Intent) value = "{" + describe((Intent) value) + "}";
            else if (value instanceof Object[]) value = Arrays.toString((Object[]) value);
            else if (value instanceof CharSequence && value.toString().length() > 80) {
                value = value.toString().length() + " characters";
            }
            out.append(", ").append(key).append(" = ").append(value);
        }
        return out.toString();
    }

    /** What ShadowVibrator keeps of the last one-shot vibration, or null. */
    static final class Buzz extends ShadowVibrator {
        /**
         * Extending ShadowVibrator reaches its static vibrationEffectSegments; index 0 is read as
         * the newest one-shot's single step, which FpActivityTest relies on after two vibrations
         * in a row.
         */
        static StepSegment last() {
            return vibrationEffectSegments.isEmpty() ? null
                : (StepSegment) vibrationEffectSegments.get(0);
        }
    }
}
