/*
 * Drives a started FpActivity under Robolectric through the Java calls the native game makes, and
 * checks what shows: toasts, clipboard, started intents, files, window flags, vibrations and fpdc
 * log lines. Calls that hand a result back to the game are read with said(), which takes the
 * newest fpdc log line. Work that runs on background threads, the update check and the data
 * import, is awaited by snapshotting the live threads first and passing the snapshot to
 * Launch.settle, which joins the new threads and runs what they posted.
 */
package com.bravano.port;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.freedomplanet.Entry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FpActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own FpActivity, already
     * resumed and focused, in a fresh Robolectric application.
     */
    private final FpActivity game = Launch.start();

    @Test
    public void startsFullScreenWithTheGameLoadedAndIgnoresBack() {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's application class is Entry, the class whose hook EntryTest checks.
        assertTrue(app instanceof Entry);
        assertEquals("fpdc", app.getApplicationInfo().loadLabel(app.getPackageManager()));
        assertEquals(app.getResources().getIdentifier("FpTheme", "style", app.getPackageName()),
            game.getThemeResId());
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three immersive flags are masked out, so other visibility bits on the decor
        // view don't fail the check.
        assertEquals(flags, game.getWindow().getDecorView().getSystemUiVisibility() & flags);
        // What the activity hands the game shows up as the newest fpdc log line, here progress 1
        // loaded.
        game.nativeImportProgress(1, "loaded");
        assertEquals("progress 1 loaded", said());
        game.onBackPressed();
        assertFalse(game.isFinishing());
    }

    @Test
    public void uncaughtExceptionIsAppendedToTheLogThenHandedOn() throws Exception {
        Throwable[] handed = new Throwable[1];
        // handed records what reaches this handler, which FpActivity's crash handler must pass the
        // error on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, err) -> handed[0] = err);
        try {
            // A second FpActivity is started after the handler above is set, so the handler it
            // installs wraps that one; the field's activity was started before it.
            Launch.start();
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            String log = read(new File(game.getFilesDir(), "fpdc.log"));
            assertTrue(log.startsWith("\n---- java crash in " + Thread.currentThread().getName()));
            assertTrue(log.contains("RuntimeException: boom\n\tat "));
            assertEquals(crash, handed[0]);
        } finally {
            // Clearing the default handler keeps the lambda from catching errors in later tests in
            // this JVM.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void copyLogPutsTheTailAfterThePreviousSessionOnTheClipboard() throws Exception {
        File log = new File(game.getFilesDir(), "fpdc.log");
        // With no file yet, copyLog toasts the missing path.
        game.copyLog(log.getPath());
        assertEquals("the log file is not there: " + log.getPath(), ShadowToast.getTextOfLatestToast());

        // 400001 characters: the clipboard gets only the last 400000, so the leading x is dropped,
        // and the toast gives that count.
        write(log, "x" + "y".repeat(400000));
        game.copyLog(log.getPath());
        assertEquals("y".repeat(400000), Launch.clipboard(game));
        assertEquals("log copied (400000 characters): paste it in the chat",
            ShadowToast.getTextOfLatestToast());

        // When fpdc.prev.log exists, the previous session comes first under its own heading, then
        // this session's log.
        write(log, "this run");
        write(new File(game.getFilesDir(), "fpdc.prev.log"), "last run");
        game.copyLog(log.getPath());
        assertEquals("==== previous session, kept in fpdc.prev.log ====\nlast run\n"
            + "==== this session ====\nthis run", Launch.clipboard(game));
    }

    @Test
    public void saveLogWritesAPendingDownloadThenPublishesIt() throws Exception {
        File log = new File(game.getFilesDir(), "fpdc.log");
        write(log, "this run");
        ShadowContentResolver resolver = shadowOf(game.getContentResolver());
        // With the id counter at 0 the first insert gets id 1, the Downloads Uri the byte stream
        // is registered for, so what saveLog writes lands in written.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(
            Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        game.saveLog(log.getPath());

        String name = resolver.getInsertStatements().get(0).getContentValues()
            .getAsString(MediaStore.Downloads.DISPLAY_NAME);
        // The display name has eight digits, a dash and six digits between fpdc-log- and .txt.
        assertTrue(name.matches("fpdc-log-\\d{8}-\\d{6}\\.txt"));
        // The row is inserted pending, written, then updated to not pending, so the download
        // appears only once it is complete.
        assertEquals(1, (int) resolver.getInsertStatements().get(0).getContentValues()
            .getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("this run", written.toString("UTF-8"));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
            .getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("log saved: Downloads/" + name, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareLogOffersTheTailToAnyAppThatTakesText() throws Exception {
        File log = new File(game.getFilesDir(), "fpdc.log");
        write(log, "this run");
        game.shareLog(log.getPath());
        // shareLog starts a chooser; the ACTION_SEND it wraps sits in EXTRA_INTENT.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals("Send the fpdc log", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("fpdc log ("));
        assertEquals("this run", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showMessageToastsTheText() {
        game.showMessage("LEVEL SAVED");
        // Idling runs anything showMessage posted to the main looper before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LEVEL SAVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        game.keepScreenOn(true);
        assertTrue(Launch.keepsScreenOn(game));
        game.keepScreenOn(false);
        assertFalse(Launch.keepsScreenOn(game));
    }

    @Test
    public void vibrateKeepsLengthAndAmplitudeInBounds() {
        game.vibrate(0, 300);
        // Length 0 is raised to 1 ms and amplitude 300 is held at the top, which the step segment
        // keeps as 1.0.
        assertEquals(1, Launch.Buzz.last().getDuration());
        assertEquals(1f, Launch.Buzz.last().getAmplitude(), 0f);
        game.vibrate(40, 0);
        assertEquals(40, Launch.Buzz.last().getDuration());
        assertEquals(-1f, Launch.Buzz.last().getAmplitude(), 0f);    // the default amplitude
    }

    @Test
    public void openUrlViewsTheLinkInANewTask() {
        game.openUrl("https://example.com/build");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/build", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openUrlIgnoresAnEmptyLinkAndToastsWhenNoAppTakesIt() {
        // Both an empty and a null link return without starting anything.
        game.openUrl("");
        game.openUrl(null);
        assertNull(shadowOf(game).getNextStartedActivity());
        // With activity checking on, starting an intent nothing resolves throws
        // ActivityNotFoundException, which openUrl turns into this toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        game.openUrl("https://example.com/build");
        assertEquals("no app can open https://example.com/build",
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkUpdatesHandsTheGameTheNewestRunOrWhyNot() throws Exception {
        // Port 0 lets the system pick a free port; each path below answers one case of the runs
        // query.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer(server, "/runs", 200, "{\"workflow_runs\":[{\"run_number\":42,"
            + "\"html_url\":\"https://example.com/42\"},{\"run_number\":41}]}");
        answer(server, "/gone", 404, "{}");
        answer(server, "/none", 200, "{\"workflow_runs\":[]}");
        answer(server, "/unnumbered", 200, "{\"workflow_runs\":[{\"html_url\":\"u\"}]}");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Result line: update, status, run number, link, reason. The first run in the list,
            // 42, wins over 41; status 0 and an empty reason mean a build was found.
            assertEquals("update 0 42 https://example.com/42 ", check(base + "/runs"));
            // A non-200 answer gives -1 and names the HTTP code; a 200 with no runs, or a run
            // without run_number, gives -2, number 0 and the link if there is one.
            assertEquals("update -1 0  HTTP 404", check(base + "/gone"));
            assertEquals("update -2 0  no successful build on GitHub", check(base + "/none"));
            assertEquals("update -2 0 u the answer has no build number", check(base + "/unnumbered"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void finishAppRemovesTheTaskAndEndsTheProcess() {
        // Every permission is allowed so the test and Robolectric go on, but System.exit throws,
        // turning finishApp's exit into a catchable error that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            game.finishApp();
            fail("the process went on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The task was removed before the exit, so the activity is already finishing.
        assertTrue(game.isFinishing());
    }

    @Test
    public void importUnpacksThePackageWithoutItsWrapperAndSwapsItIn() throws Exception {
        File data = new File(game.getExternalFilesDir(null), "data");
        write(new File(data, "stale.txt"), "old");
        // 131 entries under a shared pack/ wrapper, levels.txt and lv/1.dat to lv/130.dat, each a
        // few bytes, so the size rounds to 0 MB.
        String[] pack = new String[2 * 131];
        pack[0] = "pack/levels.txt";
        pack[1] = "one";
        for (int i = 1; i < 131; i++) {
            pack[2 * i] = "pack/lv/" + i + ".dat";
            pack[2 * i + 1] = "x";
        }
        assertEquals("import 1 131 FILES, 0 MB IMPORTED", importZip(pack));
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("fpdc");
        // The line before the result is a progress report at 128 files, not at 131.
        assertEquals("progress 1 IMPORTING 128 FILES, 0 MB", lines.get(lines.size() - 2).msg);
        assertEquals("one", read(new File(data, "levels.txt")));
        assertTrue(new File(data, "lv/130.dat").isFile());
        // A .fpdc-data marker records the file count, and stale.txt is gone, so the old folder was
        // replaced whole rather than merged into.
        assertTrue(read(new File(data, ".fpdc-data")).contains("files=131\n"));
        assertFalse(new File(data, "stale.txt").exists());
        // Files at the top level: no wrapper, every folder kept.
        assertEquals("import 1 2 FILES, 0 MB IMPORTED",
            importZip("sub/a.txt", "a", "levels.txt", "two"));
        assertEquals("a", read(new File(data, "sub/a.txt")));
    }

    @Test
    public void importRefusesABadPackageAndKeepsTheDataAsItWas() throws Exception {
        File levels = new File(game.getExternalFilesDir(null), "data/levels.txt");
        write(levels, "old");
        // An entry with .. in its path fails the whole import.
        assertEquals("import 0 IMPORT FAILED: bad entry ../evil",
            importZip("pack/levels.txt", "new", "pack/../evil", "x"));
        // A package with no levels.txt once the wrapper is stripped is not taken as game data.
        assertEquals("import 0 IMPORT FAILED: levels.txt is missing: this is not a converted "
            + "data package", importZip("pack/readme.txt", "new"));
        assertEquals("old", read(levels));
    }

    @Test
    public void cancelledPickIsReportedToTheGame() {
        game.importData();
        Intent pick = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(game).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("import 0 IMPORT CANCELLED", said());
    }

    // ----- helpers ---------------------------------------------------------

    /** The game stand-in's last line: what FpActivity handed the game. */
    private static String said() {
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("fpdc");
        return lines.isEmpty() ? null : lines.get(lines.size() - 1).msg;
    }

    private String check(String endpoint) throws Exception {
        // Threads alive now are left out, so settle waits only for the one checkUpdates starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        game.checkUpdates(endpoint);
        Launch.settle(before);
        return said();
    }

    /** Picks a zip of the given names and texts in the import's file picker. */
    private String importZip(String... namesAndTexts) throws Exception {
        // Entries go in pairs, name then text, into a zip in the cache dir that the pick result
        // points at through a file Uri.
        File zip = new File(game.getCacheDir(), "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(UTF_8));
            }
        }
        game.importData();
        Intent pick = shadowOf(game).getNextStartedActivity();
        // The snapshot comes before the result, since the import's worker starts while the result
        // is handled.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(zip)));
        Launch.settle(before);
        return said();
    }

    private static void answer(HttpServer server, String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            // The body length is sent up front so the client reads exactly these bytes; closing
            // the exchange ends the response.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }
}
