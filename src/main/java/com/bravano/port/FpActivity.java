/*
 * Hosts a native game library and gives it Java-side services: window flags, vibration, toasts,
 * links, log export, an update check and a zip data import. Most public methods post their work to
 * the UI thread with runOnUiThread. The update check and the import run on worker threads and
 * report back through the native callbacks nativeUpdateResult, nativeImportDone and
 * nativeImportProgress. The volatile importing flag is shared by importData, onActivityResult and
 * the import thread. An import flows from importData to the document picker, then
 * onActivityResult, then importZip, which fills data.tmp and renames it over the data folder.
 */
package com.bravano.port;

import android.app.NativeActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Hosts the native game and does the jobs it needs Java for: full screen,
 * keep-screen-on, vibration, opening a link in the browser, the GitHub
 * update check, the fpdc.log buttons and the data package import.
 */
public class FpActivity extends NativeActivity {

    /**
     * Request code that onActivityResult checks to tell the data package picker's result from any
     * other.
     */
    private static final int REQ_PICK = 12065;

    static { System.loadLibrary("fpdc"); }

    // Receives the outcome of checkUpdates().
    public native void nativeUpdateResult(int code, int build, String url,
                                          String text);

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Installed right after the super call, so a Java exception on any thread from here on is
        // written to fpdc.log.
        installCrashHandler();
        // Sticky immersive mode keeps the status and navigation bars hidden, showing them only
        // briefly after a swipe. The LAYOUT flags keep the content laid out at full size, so it
        // does not jump when the bars appear.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    // The back key does nothing.
    @Override
    public void onBackPressed() {
    }

    // ----- crash capture ------------------------------------------------

    /**
     * Appends every uncaught Java exception, with its stack trace, to
     * fpdc.log in the app's files dir, then hands over to the previous
     * handler.
     */
    private void installCrashHandler() {
        // Kept so that whatever handler was installed before still runs after the crash is logged.
        final Thread.UncaughtExceptionHandler previous =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable err) {
                // All logging sits inside the try, so a failure while writing the log still
                // reaches the chain below.
                try {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    err.printStackTrace(new java.io.PrintWriter(sw));
                    // The second argument, true, opens the file in append mode, so each crash adds
                    // to what is already in fpdc.log.
                    FileOutputStream out = new FileOutputStream(
                        new File(FpActivity.this.getFilesDir(), "fpdc.log"), true);
                    String line = "\n---- java crash in " + thread.getName() + " ----\n"
                        + sw.toString();
                    out.write(line.getBytes("UTF-8"));
                    out.close();
                } catch (Throwable ignored) {
                    // Nothing left to do.
                }
                // Null when no handler was set before, and the exception then stops here.
                if (previous != null) {
                    previous.uncaughtException(thread, err);
                }
            }
        });
    }

    // ----- log buttons ---------------------------------------------------

    /**
     * The tail of the log at path, preceded by the labelled tail of
     * fpdc.prev.log beside it when that has any text. Null when the log
     * is not there or cannot be read.
     */
    private String logText(String path, int maxBytes) {
        try {
            File file = new File(path);
            if (!file.isFile()) return null;

            StringBuilder out = new StringBuilder();
            File prior = new File(file.getParentFile(), "fpdc.prev.log");
            // The previous log gets at least 20000 bytes, or a third of the budget when that is
            // bigger. For example, maxBytes 400000 gives 133333, so the whole text can exceed
            // maxBytes.
            String before = tailOf(prior, Math.max(20000, maxBytes / 3));
            // A missing or empty previous log adds no labels at all.
            if (before != null && before.length() > 0) {
                out.append("==== previous session, kept in fpdc.prev.log ====\n");
                out.append(before);
                out.append("\n==== this session ====\n");
            }

            // The current log still gets its full maxBytes budget.
            out.append(tailOf(file, maxBytes));
            return out.toString();
        } catch (Exception ignored) {
            // Any read error becomes null, which each caller reports as the log not being there.
            return null;
        }
    }

    // The LAST maxBytes of a file, read by seeking. Never more than that is
    // in memory at once.
    private static String tailOf(File file, int maxBytes) throws Exception {
        if (!file.isFile()) return null;
        long size = file.length();
        // For example, a 1000-byte file with maxBytes 400000 is read whole from offset 0, while a
        // 500000-byte file is read from offset 100000.
        long want = Math.min(size, maxBytes);
        // The cast to int cannot lose digits, since want is never above maxBytes.
        byte[] tail = new byte[(int)want];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        in.seek(size - want);
        in.readFully(tail);
        in.close();
        return new String(tail, "UTF-8");
    }

    // Copies the tail of the log to the clipboard.
    public void copyLog(final String path) {
        // The clipboard and the toast are used on the UI thread, so the log read happens there
        // too.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The current log gets a 400000-byte budget; with the previous log's 133333
                    // added, the text can reach about 533000 bytes plus labels.
                    String text = logText(path, 400000);
                    if (text == null) {
                        toast("the log file is not there: " + path);
                        return;
                    }
                    android.content.ClipboardManager cb =
                        (android.content.ClipboardManager)
                            getSystemService(CLIPBOARD_SERVICE);
                    if (cb == null) {
                        toast("this device has no clipboard");
                        return;
                    }
                    cb.setPrimaryClip(android.content.ClipData.newPlainText(
                        "fpdc log", text));
                    // length() counts UTF-16 chars, not bytes, so it can be lower than the number
                    // of bytes read.
                    toast("log copied (" + text.length()
                        + " characters): paste it in the chat");
                } catch (Exception err) {
                    toast("cannot copy the log: " + err.getMessage());
                }
            }
        });
    }

    // Writes the tail of the log into Downloads through MediaStore on
    // Android 10 and up, else into the app's external files dir.
    public void saveLog(final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // At 2000000 bytes this is the largest of the three budgets; copy uses 400000
                    // and share uses 120000.
                    String text = logText(path, 2000000);
                    if (text == null) {
                        toast("the log file is not there: " + path);
                        return;
                    }
                    // Locale.US keeps the digits ASCII whatever the device language, so the name
                    // always matches the fixed yyyyMMdd-HHmmss form.
                    String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss",
                        Locale.US).format(new Date());
                    String name = "fpdc-log-" + stamp + ".txt";
                    String where;

                    // From Android 10 (Q) on, MediaStore lets the app add files to the shared
                    // Downloads collection without a storage permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues meta = new ContentValues();
                        meta.put(MediaStore.Downloads.DISPLAY_NAME, name);
                        meta.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                        // While IS_PENDING is 1, the entry is hidden from other apps; it is
                        // cleared once the bytes are written.
                        meta.put(MediaStore.Downloads.IS_PENDING, 1);
                        Uri entry = getContentResolver().insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, meta);
                        if (entry == null) {
                            throw new Exception("Downloads is not writable");
                        }
                        OutputStream out = getContentResolver()
                            .openOutputStream(entry);
                        try {
                            out.write(text.getBytes("UTF-8"));
                        } catch (Exception err) {
                            // A failed write leaves no pending entry behind.
                            getContentResolver().delete(entry, null, null);
                            throw err;
                        } finally {
                            out.close();
                        }
                        // Cleared first so the update sends only IS_PENDING 0, not the name and
                        // type again.
                        meta.clear();
                        meta.put(MediaStore.Downloads.IS_PENDING, 0);
                        getContentResolver().update(entry, meta, null, null);
                        where = "Downloads/" + name;
                    } else {
                        // getExternalFilesDir returns null when shared storage is not available,
                        // so the internal files dir is used instead.
                        File dir = getExternalFilesDir(null);
                        if (dir == null) dir = getFilesDir();
                        File out = new File(dir, name);
                        FileOutputStream fos = new FileOutputStream(out);
                        try {
                            fos.write(text.getBytes("UTF-8"));
                        } finally {
                            fos.close();
                        }
                        where = out.getAbsolutePath();
                    }
                    toast("log saved: " + where);
                } catch (Exception err) {
                    toast("cannot save the log: " + err.getMessage());
                }
            }
        });
    }

    // Hands the tail of the log to any app that takes text.
    public void shareLog(final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // At 120000 bytes this is the smallest budget, since the whole text is carried
                    // inside the intent.
                    String text = logText(path, 120000);
                    if (text == null) {
                        toast("the log file is not there: " + path);
                        return;
                    }
                    Intent s = new Intent(Intent.ACTION_SEND);
                    s.setType("text/plain");
                    // The subject names the device model.
                    s.putExtra(Intent.EXTRA_SUBJECT, "fpdc log (" + Build.MODEL + ")");
                    s.putExtra(Intent.EXTRA_TEXT, text);
                    Intent chooser = Intent.createChooser(s, "Send the fpdc log");
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooser);
                } catch (Exception err) {
                    toast("cannot share the log: " + err.getMessage());
                }
            }
        });
    }

    /**
     * Can be called from any thread because it posts to the UI thread; when already on it,
     * runOnUiThread runs the toast at once.
     */
    private void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FpActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Public entry point that shows msg as a long toast.
     */
    public void showMessage(String msg) {
        toast(msg);
    }

    // ----- game feel -------------------------------------------------------

    public void keepScreenOn(final boolean on) {
        // Window flags are changed on the UI thread, so the change is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (on) getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    // One buzz of at least 1 ms; an amplitude below 1 means the default one.
    public void vibrate(int ms, int amplitude) {
        android.os.Vibrator vib =
            (android.os.Vibrator)getSystemService(android.content.Context.VIBRATOR_SERVICE);
        if (vib == null || !vib.hasVibrator()) return;
        // VibrationEffect takes amplitudes from 1 to 255 or DEFAULT_AMPLITUDE. For example, 300
        // becomes 255, and 0 or -5 becomes the default.
        int amp = amplitude < 1 ? android.os.VibrationEffect.DEFAULT_AMPLITUDE
            : Math.min(255, amplitude);
        // createOneShot rejects lengths of zero or less, so an ms of 0 becomes 1.
        long len = ms < 1 ? 1 : ms;
        // A RuntimeException from the service, such as a SecurityException when the vibrate
        // permission is missing, is swallowed.
        try {
            vib.vibrate(android.os.VibrationEffect.createOneShot(len, amp));
        } catch (RuntimeException ignored) {
        }
    }

    // ----- links and update check ------------------------------------------

    public void openUrl(final String url) {
        // A null or empty url is dropped before anything is posted.
        if (url == null || url.length() == 0) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uri.parse does not validate the text. A url that no app can handle fails in
                    // startActivity and shows up as a toast.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception err) {
                    toast("no app can open " + url);
                }
            }
        });
    }

    public void checkUpdates(final String endpoint) {
        // Network I/O on the main thread throws NetworkOnMainThreadException, so the request runs
        // on a new thread, and the result goes to native code from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;       // 0 ok, -1 request failed, -2 no usable build
                int build = 0;
                String url = "";
                String text = "";
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection)new URL(endpoint).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(12000);
                    // Asks GitHub's REST API for its JSON media type; GitHub refuses requests with
                    // no User-Agent, which the next line sets.
                    conn.setRequestProperty("Accept", "application/vnd.github+json");
                    conn.setRequestProperty("User-Agent", "fpdc-android");
                    // Any status other than 200 is reported as code -1, with text such as "HTTP
                    // 404".
                    int http = conn.getResponseCode();
                    if (http != HttpURLConnection.HTTP_OK) {
                        code = -1;
                        text = "HTTP " + http;
                    } else {
                        InputStream in = conn.getInputStream();
                        // The whole body is buffered in memory before it is parsed.
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] block = new byte[8192];
                        int n;
                        while ((n = in.read(block)) > 0) {
                            body.write(block, 0, n);
                        }
                        in.close();
                        // A missing or empty workflow_runs array gives code -2.
                        org.json.JSONArray runs = new JSONObject(body.toString("UTF-8"))
                            .optJSONArray("workflow_runs");
                        if (runs == null || runs.length() == 0) {
                            code = -2;
                            text = "no successful build on GitHub";
                        } else {
                            // Only the first run in the array is used. Its run_number becomes the
                            // build number, and its html_url becomes the link passed back.
                            JSONObject newest = runs.getJSONObject(0);
                            build = newest.optInt("run_number", 0);
                            url = newest.optString("html_url", "");
                            // optInt falls back to 0, so a missing or non-numeric run_number also
                            // gives -2.
                            if (build <= 0) {
                                code = -2;
                                text = "the answer has no build number";
                            }
                        }
                    }
                } catch (Exception err) {
                    code = -1;
                    // String.valueOf turns a null message into the text "null", so native code
                    // never gets a null string.
                    text = String.valueOf(err.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // Called once per check, on this worker thread, with all four values set even when
                // the check failed.
                nativeUpdateResult(code, build, url, text);
            }
        }).start();
    }

    // Closes the app and removes it from the recents.
    public void finishApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // finishAndRemoveTask drops the task from the recents. System.exit then ends the
                // whole process, including the loaded native library, which could otherwise stay
                // alive after the activity is gone.
                finishAndRemoveTask();
                System.exit(0);
            }
        });
    }

    // ----- data package import ---------------------------------------------
    //
    // The package is a zip picked with ACTION_OPEN_DOCUMENT and unpacked into
    // the data folder.

    private volatile boolean importing = false;

    public void importData() {
        if (importing) return;                      // one job at a time
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{ "application/zip", "application/octet-stream" });
                try {
                    startActivityForResult(i, REQ_PICK);
                } catch (RuntimeException err) {
                    // A missing picker is reported through the same callback as a cancelled or
                    // failed import, with ok set to 0.
                    nativeImportDone(0, "NO FILE PICKER ON THIS DEVICE");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Results for any other request code get the default handling.
        if (req != REQ_PICK) {
            super.onActivityResult(req, res, data);
            return;
        }
        // Leaving the picker without a choice, or an empty result, is reported as a cancel with ok
        // set to 0.
        if (res != RESULT_OK || data == null || data.getData() == null) {
            nativeImportDone(0, "IMPORT CANCELLED");
            return;
        }
        final Uri uri = data.getData();
        // Checked again because importData checks only before the picker opens. A result that
        // arrives while a job is already running is dropped, and no callback is sent.
        if (importing) return;
        // Set on the UI thread before the worker starts, and cleared in the worker's finally, so a
        // failed import does not block later ones.
        importing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    importZip(uri);
                } catch (Exception err) {
                    // importZip reports success itself, so only failures are reported here.
                    nativeImportDone(0, "IMPORT FAILED: " + err.getMessage());
                } finally {
                    importing = false;
                }
            }
        }, "fpdc-import").start();
    }

    // The "data" folder in the app's external files dir, or in its internal
    // files dir when there is no external one.
    private File dataDir() {
        File base = getExternalFilesDir(null);
        if (base == null) base = getFilesDir();
        return new File(base, "data");
    }

    /**
     * Unzips the package into data.tmp, then swaps that in for the data
     * folder.
     *
     * The first top folder met in the entry names is taken as the package's
     * wrapper and stripped from every entry that starts with it, unless the
     * package holds a file at its top level.
     */
    private void importZip(Uri uri) throws Exception {
        File dest = dataDir();
        // data.tmp sits in the same parent as data, so the final renameTo stays on one file
        // system; a rename across file systems would fail.
        File tmp = new File(dest.getParentFile(), "data.tmp");
        // Leftovers from an earlier failed import are removed first.
        deleteTree(tmp);
        // mkdirs returns false when the folder already exists, so isDirectory decides whether that
        // counts as an error.
        if (!tmp.mkdirs() && !tmp.isDirectory()) {
            throw new Exception("cannot create " + tmp);
        }

        InputStream raw = getContentResolver().openInputStream(uri);
        if (raw == null) throw new Exception("cannot open the package");
        ZipInputStream zip = new ZipInputStream(raw);
        ZipEntry entry;
        byte[] block = new byte[65536];
        long bytes = 0;
        int files = 0;
        String topDir = null;       // the folder this package wraps everything in

        try {
            // A file at the package's top level means there is no wrapper: "" strips nothing.
            ZipInputStream scan = new ZipInputStream(getContentResolver().openInputStream(uri));
            try {
                while ((entry = scan.getNextEntry()) != null) {
                    // indexOf('/') <= 0 holds for a name with no slash (-1) or with a leading
                    // slash (0). For example, "levels.txt" sets topDir to "", while
                    // "pack/levels.txt" does not.
                    if (!entry.isDirectory()
                            && entry.getName().replace('\\', '/').indexOf('/') <= 0) {
                        topDir = "";
                        break;
                    }
                }
            } finally {
                scan.close();
            }

            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                // When there is no top-level file, the first name with a slash sets the wrapper:
                // "pack/maps/a.dat" gives topDir "pack/". Entries met before that name are not
                // stripped.
                if (topDir == null && name.indexOf('/') > 0) {
                    topDir = name.substring(0, name.indexOf('/') + 1);
                }
                // Only names under that prefix lose it. "pack/maps/a.dat" becomes "maps/a.dat",
                // while "other/b.dat" stays as it is.
                if (topDir != null && name.startsWith(topDir)) {
                    name = name.substring(topDir.length());
                }
                // The wrapper's own entry "pack/" strips to "" and is skipped here.
                if (name.isEmpty())  { continue; }
                // The check is on the text, so any name holding ".." anywhere stops the whole
                // import. The current data folder is left untouched, because the swap comes later.
                if (name.contains("..")) {
                    // A zip carrying ../ entries is an attack, not a pack.
                    throw new Exception("bad entry " + name); }

                File target = new File(tmp, name);
                // Directory entries only create folders. Zips may leave them out, so each file's
                // parents are also created below.
                if (entry.isDirectory()) {
                    if (!target.mkdirs() && !target.isDirectory()) {
                        throw new Exception("cannot create " + name); }
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new Exception("cannot create " + parent);
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    // zip.read returns -1 at the end of the current entry, so this loop copies
                    // just that entry's bytes.
                    while ((n = zip.read(block)) > 0) {
                        out.write(block, 0, n);
                        // Counts uncompressed bytes written, which are used in the progress and
                        // done messages and in the stamp.
                        bytes += n;
                    }
                } finally {
                    out.close();
                }
                files++;
                // files & 127 is 0 every 128 files, so progress is sent at 128, 256, 384 and so
                // on. bytes >> 20 gives whole MiB; for example, 5767168 gives 5.
                if ((files & 127) == 0) {
                    nativeImportProgress(1, "IMPORTING " + files + " FILES, "
                        + (bytes >> 20) + " MB");
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the raw stream it wraps.
            zip.close();
        }

        // Checked only after everything is unpacked. On failure data.tmp stays in place, and the
        // next import deletes it first.
        if (!new File(tmp, "levels.txt").isFile()) {
            throw new Exception("levels.txt is missing: this is not a converted data package");
        }

        // Written into the new folder before the swap, so it goes live together with the data.
        FileOutputStream stamp = new FileOutputStream(new File(tmp, ".fpdc-data"));
        try {
            stamp.write(("bytes=" + bytes + "\nfiles=" + files + "\nversion=1\n")
                .getBytes("UTF-8"));
        } finally {
            stamp.close();
        }

        // Swap the folder in. The old one only goes away once the new one is
        // in place, so a failure halfway leaves the game with SOMETHING.
        File old = new File(dest.getParentFile(), "data.old");
        // A leftover data.old from an interrupted swap is removed first, so the rename into it can
        // succeed.
        deleteTree(old);
        // On a first import there is no data folder, so this rename is skipped.
        if (dest.exists() && !dest.renameTo(old)) {
            throw new Exception("cannot replace the old data folder");
        }
        if (!tmp.renameTo(dest)) {
            // Puts the old folder back under the data name before the failure is reported.
            if (old.isDirectory()) old.renameTo(dest);
            throw new Exception("cannot move the new data folder into place");
        }
        deleteTree(old);

        // Reached only when the swap succeeded; the worker's finally then clears importing.
        nativeImportDone(1, files + " FILES, " + (bytes >> 20) + " MB IMPORTED");
    }

    /**
     * Depth-first: children are deleted before their folder, since File.delete cannot remove a
     * non-empty directory. Failed deletes are ignored.
     */
    private static void deleteTree(File f) {
        if (!f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /**
     * Called on the UI thread for picker errors and on the import thread otherwise; ok is 1 on
     * success and 0 on any failure.
     */
    public native void nativeImportDone(int ok, String text);
    /**
     * Always sent with ok set to 1, while files are still being written.
     */
    public native void nativeImportProgress(int ok, String text);
}
