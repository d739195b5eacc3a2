/*
 * Runs one of three restore steps chosen by kind, each reporting back through the activity or
 * controller. Kind 0 extracts a backup from a Uri and has the Python side read it. On success, the
 * extracted folder becomes the shared BackupManager.workDir with a fresh random ticket, and the
 * manifest goes to the page. Kind 1 applies a work folder, requests a sync and always deletes the
 * folder. Other kinds hand a pull reply to a WebViewController if its token still matches. Kinds 0
 * and 1 both read and write BackupManager's static workDir.
 */
package app.backup;

import android.net.Uri;

import com.norrotra.ayar.MainActivity;

import java.io.File;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads and applies a backup in the background. */
public final class RestoreTask implements Runnable {
    public final int kind;
    public final Object source;
    public final int option;
    public final Object activity;

    public RestoreTask(Object source, int option, Object activity, int kind) {
        this.kind = kind;
        this.source = source;
        this.option = option;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Reads the backup file and answers with its manifest and a ticket.
                Uri backupUri = (Uri) source;
                int mode = option;
                MainActivity owner = (MainActivity) activity;
                JSONObject readResult = new JSONObject();
                File extracted = null;
                try {
                    // extracted is set as soon as extraction returns, so the finally block can
                    // remove the folder if any later step throws; if extraction itself throws it
                    // stays null.
                    File work = extracted = BackupManager.restoreBackup(backupUri, mode);
                    String out = (String) PythonEngine.callWithTimeout(
                        new BackupTask(work.getAbsolutePath(), mode, 0), 60_000);
                    JSONObject result = new JSONObject(out);
                    // Any reply without ok true becomes a BackupException built from the reply's
                    // error text, which the page later receives through userMessage().
                    if (!result.optBoolean("ok")) throw new BackupException(0, result.optString("error"));
                    // An earlier, different work file is deleted.
                    String ticket = Long.toHexString(new SecureRandom().nextLong());
                    File old = BackupManager.workDir;
                    // workDir and the ticket are replaced before the old folder is deleted, so the
                    // shared fields never point at a removed folder.
                    BackupManager.workDir = work;
                    BackupManager.restoreTicket = ticket;
                    // The equals check covers the same folder being extracted again, which would
                    // otherwise delete the new work.
                    if (old != null && !old.equals(work)) PythonEngine.deleteRecursively(old);
                    readResult.put("state", "ready");
                    readResult.put("ticket", ticket);
                    readResult.put("manifest", result.optJSONObject("manifest"));
                    readResult.put("herePending", result.optInt("here_pending"));
                } catch (BackupException e) {
                    try { readResult.put("state", "error"); } catch (JSONException ignored) {}
                    try { readResult.put("text", e.userMessage()); } catch (JSONException ignored) {}
                } catch (Exception e) {
                    DiagLog.writeLine("restore read failed " + e.getClass().getSimpleName());
                    try { readResult.put("state", "error"); } catch (JSONException ignored) {}
                    try {
                        readResult.put("text", "\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u062e\u0648\u0627\u0646\u062f\u0647 \u0646\u0634\u062f.");
                    }
                    catch (JSONException ignored) {}
                } finally {
                    // A work file that did not become workDir is deleted; no ticket reaches it.
                    if (extracted != null && BackupManager.workDir != extracted) PythonEngine.deleteRecursively(extracted);
                }
                // This event is sent in every outcome, with state "ready" or "error".
                owner.sendEvent("restore", readResult.toString());
                return;

            case 1:
                // Applies the backup; the work file is always deleted afterwards.
                File work = (File) source;
                int applyMode = option;
                MainActivity host = (MainActivity) activity;
                JSONObject result = new JSONObject();
                try {
                    String out = (String) PythonEngine.callWithTimeout(
                        new BackupTask(work.getAbsolutePath(), applyMode, 1), 180_000);
                    JSONObject json = new JSONObject(out);
                    // A failed apply keeps the reply's pending count in the exception.
                    if (!json.optBoolean("ok")) throw new BackupException(json.optInt("pending"), json.optString("error"));
                    result.put("state", "done");
                    result.put("pending", json.optInt("pending"));
                    // The message has a fixed first part and one of two endings, chosen by a fresh
                    // online check made at this moment.
                    result.put("text",
                        "\u062f\u0641\u062a\u0631 \u0627\u0632 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0634\u062f"
                        + (NetworkMonitor.recheckOnline()
                            ? "\u061b \u0647\u0645\u06af\u0627\u0645\u200c\u0633\u0627\u0632\u06cc \u0628\u0627 \u062d\u0633\u0627\u0628 \u0634\u0631\u0648\u0639 \u0634\u062f."
                            : "\u061b \u0628\u0627 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0627 \u062d\u0633\u0627\u0628\u062a \u0647\u0645\u06af\u0627\u0645 \u0645\u06cc\u200c\u0634\u0648\u062f."));
                    DiagLog.writeLine("restored, pending " + json.optInt("pending"));
                    // A sync is requested only after a successful apply; both error paths skip it.
                    SyncManager.requestSync("restore", true, null);
                } catch (BackupException e) {
                    try { result.put("state", "error"); } catch (JSONException ignored) {}
                    try { result.put("text", e.userMessage()); } catch (JSONException ignored) {}
                } catch (Exception e) {
                    DiagLog.writeLine("restore failed " + e.getClass().getSimpleName());
                    try { result.put("state", "error"); } catch (JSONException ignored) {}
                    try {
                        result.put("text", "\u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u062f\u0641\u062a\u0631 \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u062f\u0633\u062a \u0646\u062e\u0648\u0631\u062f.");
                    }
                    catch (JSONException ignored) {}
                } finally {
                    // workDir is cleared only while it still points at this file.
                    if (BackupManager.workDir == work) BackupManager.workDir = null;
                    // The folder is deleted whatever the outcome, so the same folder can never be
                    // applied twice.
                    PythonEngine.deleteRecursively(work);
                }
                host.sendEvent("restore", result.toString());
                return;

            default:
                // The answer applies only while its token is current.
                WebViewController controller = (WebViewController) source;
                // In this case option holds the pull token and activity holds the reply object.
                int token = option;
                JSONObject msg = (JSONObject) activity;
                // Replies for an older pull are dropped.
                if (controller.pullId != token) return;
                boolean ok = msg.optBoolean("ok");
                // A failed reply shows its reason, or "error" when it has none; success passes an
                // empty string.
                controller.scheduleShow(ok ? "" : msg.optString("reason", "error"), ok);
        }
    }
}
