/*
 * Drives backup and restore end to end under Robolectric, through the bridge the page would call.
 * Setup signs in and licenses user 1, readies the ledger and fakes the app page loading. Tests
 * then write entries through the Python ledger and call backup, restorePick, restoreApply or
 * autoBackup. Activity results are fed back by hand, and outcomes are read from started intents or
 * from window.__ayarEvent scripts evaluated in the WebView. Static state (the FileProvider cache,
 * BackupManager.busy, Folder.root) is reset or set in each test, because it outlives the activity.
 */
package com.norrotra.ayar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;

import app.backup.BackupException;
import app.backup.BackupManager;
import app.backup.PythonEngine;
import app.backup.SessionManager;
import app.backup.SyncManager;
import app.backup.WebAppBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import site.AppRunner;

/** Job 8: backups made, shared, restored and refused; auto backup into a picked folder. */
@RunWith(AppRunner.class)
public class BackupTest {
    private MainActivity activity;
    private WebAppBridge bridge;

    /** androidx FileProvider keeps its roots in a static map, which outlives each test's data dir. */
    static void freshFileProvider() throws Exception {
        // sCache is private to androidx FileProvider, so it is reached by reflection. Without
        // clearing it, getUriForFile would keep resolving paths against an earlier test's
        // directory.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * onPageStarted is invoked by hand with SessionManager.ORIGIN plus app=1, as a real navigation
     * would. busy is static, so a flag left set by an earlier test is cleared here.
     */
    @Before
    public void behindTheLicence() throws Exception {
        freshFileProvider();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.signIn(1);
        TestSupport.license(1);
        TestSupport.ledgerReady();
        String url = SessionManager.ORIGIN + "/?app=1";
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
        bridge = new WebAppBridge(activity);
        BackupManager.busy = false;
    }

    /**
     * Returns the engine's raw JSON reply, giving the call up to 10000 ms. The last two arguments
     * are passed as they stand.
     */
    private static String ledger(String method, String path, String body) throws Exception {
        return (String) PythonEngine.callWithTimeout(() -> PythonEngine.request(method, path, body, "", true), 10000);
    }

    /**
     * Unwraps body.state from the ledger's reply; the tests compare its entries array as text.
     */
    private static JSONObject entries() throws Exception {
        return new JSONObject(ledger("GET", "state", "{}")).getJSONObject("body").getJSONObject("state");
    }

    /** Runs the main looper a task at a time until the page is sent a new event of that name. */
    private JSONObject event(String name) throws Exception {
        // The payload is the text between this prefix and the script's last character. For
        // window.__ayarEvent("restore",{...}), that leaves {...}.
        String head = "window.__ayarEvent(\"" + name + "\",";
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Polls for at most 30 s. When the looper is idle it sleeps 20 ms, so background work can
        // post more tasks.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            while (!main.isIdle()) {
                String before = shadowOf(activity.webView).getLastEvaluatedJavascript();
                main.runOneTask();
                String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
                // A reference comparison: any newly evaluated script counts, even text equal to
                // the last one. If both are null, the short-circuit keeps startsWith from running
                // on null.
                if (js != before && js.startsWith(head)) return new JSONObject(js.substring(head.length(), js.length() - 1));
            }
        }
        throw new AssertionError("no " + name + " event");
    }

    /**
     * Idles the main looper repeatedly for up to 30 s and returns the first activity start it
     * sees.
     */
    private Intent started() throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void sharedBackupRestoresIntoAnEmptyBook() throws Exception {
        ledger("POST", "entries", "{\"kind\":\"buy\",\"weight\":2.5,\"price\":1000,\"note\":\"a\"}");
        ledger("POST", "entries", "{\"kind\":\"sell\",\"weight\":1,\"price\":500}");
        // A snapshot of the two entries as JSON text, so the restored book can be checked for an
        // exact match.
        String made = entries().getJSONArray("entries").toString();
        bridge.backup("share");
        // Sharing starts a chooser that wraps the send intent; the backup file travels as that
        // intent's stream URI.
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(file.toString().startsWith("content://com.norrotra.ayar.files/backup/ayar-backup-"));
        // Runs on the engine's side within the timeout. It closes the book, deletes user 1's book
        // directory and resets openUid before refreshUid, so the next read sees an empty book.
        PythonEngine.callWithTimeout(() -> {
            PythonEngine.pyModule.callAttr("close_book");
            PythonEngine.deleteRecursively(PythonEngine.bookDir(1));
            PythonEngine.openUid = 0;
            PythonEngine.refreshUid();
            return null;
        }, 10000);
        assertEquals(0, entries().getJSONArray("entries").length());

        bridge.restorePick();
        // restorePick starts a picker for a result; the test answers it with the URI that was just
        // shared.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(file));
        // The first restore event reports ready, with a manifest count of 2 and a ticket.
        // restoreApply needs that ticket, and a second event then reports done.
        JSONObject read = event("restore");
        assertEquals("ready", read.getString("state"));
        assertEquals(2, read.getJSONObject("manifest").getInt("entries"));
        bridge.restoreApply(read.getString("ticket"));
        assertEquals("done", event("restore").getString("state"));
        // Waits on a no-op task on SyncManager.executor, so that work queued there earlier gets a
        // chance to run before the entries are compared.
        SyncManager.executor.submit(() -> null).get();
        assertEquals(made, entries().getJSONArray("entries").toString());
    }

    @Test
    public void otherAccountTamperedAndOversizedFilesAreRefused() throws Exception {
        File dir = new File(activity.getCacheDir(), "backup");
        // All three files are made for user 1. The tampered copy flips the low bit of the last
        // byte. The big one is sparse, at 314572801 bytes (300 MiB plus one).
        File good = BackupManager.createBackup(1, dir);
        byte[] bytes = Files.readAllBytes(good.toPath());
        bytes[bytes.length - 1] ^= 1;
        File tampered = new File(dir, "tampered.ayarbak");
        Files.write(tampered.toPath(), bytes);
        File big = new File(dir, "big.ayarbak");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(300L * 1024 * 1024 + 1);
        }
        // The untouched backup fails only because uid 2 asks for it. Each case must give its own
        // code and user message.
        assertRefused(good, 2, "account", "این پشتیبان مال حساب دیگری است.");
        assertRefused(tampered, 1, "damaged", "فایل پشتیبان آسیب دیده یا تغییر کرده است.");
        assertRefused(big, 1, "big", "این فایل برای پشتیبان عیار بیش از حد بزرگ است.");
    }

    /**
     * Shares the file through the app's FileProvider authority before restoring it. The
     * AssertionError from fail is not a BackupException, so it propagates.
     */
    private void assertRefused(File f, int uid, String code, String message) throws Exception {
        try {
            BackupManager.restoreBackup(FileProvider.getUriForFile(activity, "com.norrotra.ayar.files", f), uid);
            fail(code);
        } catch (BackupException e) {
            assertEquals(code, e.code);
            assertEquals(message, e.userMessage());
        }
    }

    @Test
    public void autoBackupKeepsSevenInThePickedFolder() throws Exception {
        // Eight auto files, one per day, plus one manual backup. Folder.root must be set before
        // the provider is created.
        Folder.root = Files.createTempDirectory("t89-folder").toFile();
        for (int day = 1; day <= 8; day++) new File(Folder.root, "ayar-auto-2020-01-0" + day + "-0000.ayarbak").createNewFile();
        new File(Folder.root, "ayar-backup-2020-01-01-0000.ayarbak").createNewFile();
        Robolectric.buildContentProvider(Folder.class).create("t89.docs");

        bridge.autoBackup(true);
        // autoBackup(true) opens a tree picker, which is answered with the tree URI for document
        // root under t89.docs.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("t89.docs", "root")));
        assertEquals("done", event("backup").getString("state"));
        // Expected result: the two oldest auto files are pruned, the six newer ones stay, and a
        // new one is added, for seven in all. The manual backup is neither counted nor removed. It
        // sorts last because "backup" follows "auto".
        String[] names = Folder.root.list();
        Arrays.sort(names);
        assertEquals(8, names.length);
        assertEquals("ayar-auto-2020-01-03-0000.ayarbak", names[0]);
        // The new auto file sorts after the seeded ones and must hold real content, more than 40
        // bytes.
        assertTrue(names[6].startsWith("ayar-auto-20") && new File(Folder.root, names[6]).length() > 40);
        assertEquals("ayar-backup-2020-01-01-0000.ayarbak", names[7]);
    }

    /** A picked folder as DocumentsContract asks it (Robolectric's resolver asks the pre-O query,
     *  which DocumentsProvider refuses): the documents are the files of root, named by their names. */
    public static class Folder extends ContentProvider {
        /**
         * Static, because Robolectric constructs the provider itself; the test sets this before
         * building it.
         */
        static File root;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        /**
         * Ignores selection and sort. Each row carries the file name twice, so the caller's
         * projection must have exactly two columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String name : root.list()) c.addRow(new Object[] {name, name});
            return c;
        }

        /**
         * createDocument only returns a URI under the tree whose document id is the display name;
         * the file appears when openFile opens it for writing. deleteDocument removes the file
         * named by the document id. Any other method gets an empty bundle.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            Bundle out = new Bundle();
            if (method.equals("android:createDocument")) {
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri,
                        extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            } else if (method.equals("android:deleteDocument")) {
                new File(root, DocumentsContract.getDocumentId(uri)).delete();
            }
            return out;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The document id is used directly as a file name under root. A "w" mode parses to
            // write, create and truncate, which is how created documents come into being.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }
}
