/*
 * Runs one of three jobs, picked by mode. Modes 0 and 1 pass payload and userId to the Python
 * functions backup_inspect and backup_import and return their text. Any other mode writes payload
 * as a book's state.json. Modes 0 and 1 return a not-ready JSON answer while the Python module is
 * not loaded, and the write path always returns null.
 */
package app.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Backup work: inspect a backup (mode 0), import it (mode 1), or seed a
 *  book's state.json when the book has no database yet (mode 2). */
public final class BackupTask implements Callable<Object> {
    public final int mode;
    public final int userId;
    public final String payload;

    /**
     * This constructor fixes mode at 2, the state.json path.
     */
    public BackupTask(final int userId, final String payload) {
        this.mode = 2; this.userId = userId; this.payload = payload;
    }

    public BackupTask(final String payload, final int userId, final int mode) {
        this.mode = mode; this.payload = payload; this.userId = userId;
    }

    @Override public Object call() {
        String result = "{\"ok\":false,\"error\":\"not-ready\"}";
        switch (mode) {
            case 0:
                if (PythonEngine.pyModule != null) {
                    PythonEngine.refreshUid();
                    result = PythonEngine.pyModule.callAttr("backup_inspect", payload, userId).toString();
                }
                return result;
            case 1:
                if (PythonEngine.pyModule != null) {
                    PythonEngine.refreshUid();
                    result = PythonEngine.pyModule.callAttr("backup_import", payload, userId).toString();
                }
                return result;
            default:
                // Nothing is written for a non-positive user id, for a null or empty payload, or
                // for a book that already has base.sqlite.
                if (userId <= 0 || payload == null || payload.isEmpty()) return null;
                final File dir = PythonEngine.bookDir(userId);
                if (new File(dir, "base.sqlite").exists()) return null;
                try {
                    final JSONObject data = new JSONObject(payload);
                    // The payload must parse as a JSON object with a "settings" object. Otherwise,
                    // or on a parse error, nothing is written.
                    if (data.optJSONObject("settings") == null) return null;
                    final File target = new File(dir, "state.json");
                    // The data goes to state.json.tmp first and is then renamed, so state.json is
                    // replaced only after the write has finished.
                    final File tmp = new File(target.getPath() + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        out.write(data.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    tmp.renameTo(target);
                } catch (Exception ignored) { /* state.json is left as it was */ }
                return null;
        }
    }
}
