/*
 * Holds the process-wide Python module and a single-thread executor for engine work. It also
 * locates each user's data under files/books/u<uid>. An engine script is chosen by SHA-256: a
 * downloaded script named in prefs is used only if its hash still matches its name, otherwise the
 * bundled asset is copied and loaded. request forwards calls into the engine, opening the current
 * user's book first, and mirrors any returned state into state.json. appContext and prefs must be
 * set before these methods run, and readyLatch is released by the startup job when booting ends.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.chaquo.python.PyObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public abstract class PythonEngine {
    /**
     * Tasks submitted here run one after another on a single thread.
     */
    public static final ExecutorService executor = Executors
            .newSingleThreadExecutor(new NamedThreadFactory(1));
    /**
     * Counted down once startup finishes, whether or not the engine loaded.
     */
    public static final CountDownLatch readyLatch = new CountDownLatch(1);
    public static volatile PyObject pyModule;
    public static SharedPreferences prefs;
    public static Context appContext;
    public static volatile String engineName = "";
    /**
     * Zero means no book is open; only positive ids are ever opened.
     */
    public static volatile int openUid;
    public static volatile boolean engineReady;

    public static File bookDir(int uid) {
        File dir = new File(new File(appContext.getFilesDir(), "books"), "u" + uid);
        dir.mkdirs();
        return dir;
    }

    public static void openBook(int uid) {
        // A book is reopened only when the id changes. A missing module or a non-positive id is
        // ignored.
        if (pyModule != null && uid > 0 && uid != openUid) {
            pyModule.callAttr("open_book", bookDir(uid).getAbsolutePath());
            // openUid changes only after open_book returns, so a failed open is retried on the
            // next call.
            openUid = uid;
        }
    }

    public static void submit(Callable<?> task) {
        executor.submit(task);
    }

    public static Object callWithTimeout(Callable<?> task, long timeoutMs)
            throws InterruptedException, ExecutionException, TimeoutException {
        // On timeout, TimeoutException is thrown but the task is not cancelled; it stays queued or
        // running on the executor.
        return executor.submit(task).get(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public static void refreshUid() {
        int u = SessionManager.currentUserId();
        if (u > 0 && u != openUid) {
            openBook(u);
        }
    }

    public static boolean hasBaseDb(int uid) {
        // Unlike bookDir, this check does not create the directory.
        return uid > 0 && appContext != null
                && new File(new File(new File(appContext.getFilesDir(), "books"), "u" + uid), "base.sqlite").exists();
    }

    public static boolean hasBookData(int uid) {
        if (uid <= 0 || appContext == null) {
            return false;
        }
        File dir = new File(new File(appContext.getFilesDir(), "books"), "u" + uid);
        // Either the base database or a saved state file counts as having data.
        return new File(dir, "base.sqlite").exists() || new File(dir, "state.json").exists();
    }

    public static File engineDir() {
        File dir = new File(appContext.getFilesDir(), "engine");
        dir.mkdirs();
        return dir;
    }

    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[16384];
            while (true) {
                int n = in.read(buf);
                if (n <= 0) {
                    break;
                }
                md.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            hex.append(String.format("%02x", Byte.valueOf(b)));
        }
        return hex.toString();
    }

    // Copies the bundled engine out of the assets unless a copy with the expected hash is already present.
    public static File ensureBundledEngine() throws IOException, NoSuchAlgorithmException {
        JSONObject manifest;
        // A missing or unreadable manifest becomes an empty object, which ends in the "no bundled
        // engine" error below.
        try (InputStream in = appContext.getAssets().open("engine/engine.json")) {
            manifest = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            manifest = new JSONObject();
        }
        String sha = manifest.optString("sha", "");
        if (sha.isEmpty()) {
            throw new IllegalStateException("no bundled engine");
        }
        // The file is named by its expected hash, so rehashing it detects a damaged or altered
        // copy.
        File dest = new File(engineDir(), sha + ".py");
        if (!dest.exists() || !sha.equals(sha256Hex(dest))) {
            // The copy is written to a .tmp file and then renamed, so a partial write never sits
            // under the final name.
            File tmp = new File(engineDir(), sha + ".tmp");
            try (InputStream in2 = appContext.getAssets().open("engine/gold_shop.py")) {
                try (OutputStream out = new FileOutputStream(tmp)) {
                    out.write(readAll(in2));
                }
            }
            if (!tmp.renameTo(dest)) {
                throw new IllegalStateException("engine copy");
            }
        }
        return dest;
    }

    // Prefers a downloaded engine whose hash still matches, falling back to the bundled one.
    public static void loadEngine() {
        // Cleared first so that request answers not-ready while loading is in progress or after it
        // fails.
        engineReady = false;
        String desired = prefs.getString("engine", "");
        if (!desired.isEmpty()) {
            File file = new File(engineDir(), desired + ".py");
            try {
                if (file.exists() && desired.equals(sha256Hex(file))) {
                    engineName = pyModule.callAttr("load_engine", file.getAbsolutePath()).toString();
                    engineReady = true;
                    return;
                }
            } catch (Throwable th) {
                DiagLog.writeLine("refreshed engine refused: " + th.getClass().getSimpleName());
            }
            // The preference is dropped when the file is missing, its hash differs or loading
            // threw, so later loads go straight to the bundled engine.
            prefs.edit().remove("engine").apply();
        }
        try {
            engineName = pyModule.callAttr("load_engine", ensureBundledEngine().getAbsolutePath()).toString();
            engineReady = true;
        } catch (Throwable th2) {
            DiagLog.writeLine("bundled engine failed: "
                    + th2.getClass().getSimpleName() + " " + th2.getMessage());
        }
    }

    public static String status() {
        if (pyModule == null) {
            return "{\"open\":false}";
        }
        refreshUid();
        return pyModule.callAttr("status").toString();
    }

    // Forwards a request to the engine and keeps a copy of any returned state in state.json.
    public static String request(String method, String path, String body, String token, Boolean online) {
        if (pyModule == null || !engineReady) {
            // Fixed 409 reply in the engine's own response shape, used both before loading and
            // when no user book is open.
            return "{\"status\":409,\"body\":{\"ok\":false,\"error\":\"not-ready\"}}";
        }
        refreshUid();
        if (openUid <= 0) {
            return "{\"status\":409,\"body\":{\"ok\":false,\"error\":\"not-ready\"}}";
        }
        String json = pyModule.callAttr("request", method, path, body, token,
                Double.valueOf(NetUtils.trustedCurrentTimeMillis() / 1000.0), online).toString();
        // Only GET "state" and any POST replies are mirrored, and only when the status is 200 and
        // body.state is an object.
        if (("GET".equals(method) && "state".equals(path)) || "POST".equals(method)) {
            try {
                JSONObject reply = new JSONObject(json);
                if (reply.optInt("status") == 200) {
                    JSONObject rb = reply.optJSONObject("body");
                    JSONObject st = rb != null ? rb.optJSONObject("state") : null;
                    if (st != null) {
                        File f = new File(bookDir(openUid), "state.json");
                        File tmp = new File(f.getPath() + ".tmp");
                        try (OutputStream os = new FileOutputStream(tmp)) {
                            os.write(st.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        // Write errors are swallowed, so the engine's JSON is returned unchanged
                        // even if the mirror was not saved.
                        tmp.renameTo(f);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return json;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        while (true) {
            int n = in.read(buf);
            if (n <= 0) {
                return bos.toByteArray();
            }
            bos.write(buf, 0, n);
        }
    }

    /**
     * Children are removed before their parent, since a directory can only be deleted once empty.
     */
    public static void deleteRecursively(File node) {
        if (node != null && node.exists()) {
            File[] kids = node.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    deleteRecursively(k);
                }
            }
            node.delete();
        }
    }
}
