/*
 * Builds and reads encrypted backups of one user's exported data. createBackup has PythonEngine
 * export files into a random cache work dir, zips the files named in backupFiles, encrypts the zip
 * with AES-GCM under the user's key from LicenseManager, and writes magic, header, nonce and
 * ciphertext into a folder. restoreBackup takes the same layout from a content Uri apart in
 * reverse order and unpacks it into a fresh cache dir. startAutoBackup, pruneOldBackups and
 * copyToUri serve the automatic and manual save paths, while getStatus and reportState send the
 * prefs counters and the busy flag to the page. appContext and prefs are static and shared by all
 * of them.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.norrotra.ayar.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

// Backups: an AES GCM encrypted zip of the exported files behind a JSON
// header that is authenticated along with it.
//
// The encrypted blob layout:
//   [magic "AYARBAK1" ASCII][int headerLen BE][headerLen UTF-8 JSON]
//   [12-byte GCM nonce][ciphertext+tag  ≈ inner zip]
public abstract class BackupManager {

	/**
	 * Written first in every file and checked byte for byte on restore. Its 8 bytes count toward
	 * both the AAD prefix and the minimum blob length.
	 */
	public static final byte[] magic = "AYARBAK1".getBytes(StandardCharsets.US_ASCII);

	// files packed into a backup and the only entries accepted on restore
	public static final String[] backupFiles = {
		"manifest.json", "base.sqlite", "outbox.sqlite", "meta.json", "state.json"
	};

	// In-memory state.
	public static volatile boolean busy = false;
	public static volatile String restoreTicket = "";

	public static volatile File workDir = null;

	public static File backupDir;

	/**
	 * Supplies the cache dir and the content resolver for every method here. It is never
	 * null-checked, so it must be set before any backup or restore runs.
	 */
	public static Context appContext;
	/**
	 * Holds "last", "count", "tree", "tree_name" and "auto_last". getStatus and startAutoBackup
	 * tolerate null here, but createBackup calls prefs.edit() without a check.
	 */
	public static SharedPreferences prefs;

	// Export, zip, encrypt and write into targetDir. Throws SyncException when
	// the export does not report ok; the work dir is always deleted.
	public static File createBackup(int userId, File targetDir) throws SyncException, IOException, InterruptedException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, ExecutionException,
			TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		// LicenseManager keeps the key as Base64 text. Malformed Base64 makes Base64.decode throw
		// IllegalArgumentException, which is not among the declared exceptions.
		byte[] backupKey = Base64.decode(LicenseManager.getBackupKey(userId), Base64.DEFAULT);
		// The backup key must decode to exactly 32 bytes, an AES-256 key. Any other length stops
		// before any work dir is made.
		if (backupKey.length != 32) throw new IllegalStateException("key");
		// the work dir lives under the app cache dir
		File workDir = new File(new File(appContext.getCacheDir(), "backup-work"), Long.toHexString(new SecureRandom().nextLong()));
		// The try begins before mkdirs, so the finally below covers every step that can leave
		// files in the work dir.
		try {
			workDir.mkdirs();
			// The export writes its files into workDir and must answer with JSON holding "ok":
			// true within 120000 ms (2 minutes).
			String resJson = (String) PythonEngine.callWithTimeout(new SyncTask(0, workDir.getAbsolutePath()), 120000L);
			// Malformed JSON from the export throws JSONException out of createBackup, and the
			// finally still removes the work dir.
			JSONObject result = new JSONObject(resJson);
			// optBoolean returns false when "ok" is missing or not a boolean, so those answers
			// also count as a failed export.
			if (!result.optBoolean("ok")) throw new SyncException();
			// inner zip of the exported files
			ByteArrayOutputStream inner = new ByteArrayOutputStream();
			// Closing the ZipOutputStream at the end of this try writes the zip's central
			// directory. inner only holds a complete zip after that, which is why toByteArray is
			// called later.
			try (ZipOutputStream zip = new ZipOutputStream(inner)) {
				for (String name : backupFiles) {
					File f = new File(workDir, name);
					// Files the export did not produce are left out, so a backup may hold fewer
					// entries than backupFiles lists.
					if (!f.exists()) continue;
					zip.putNextEntry(new ZipEntry(name));
					try (InputStream in = new FileInputStream(f)) {
						// Each file is streamed in 64 KiB chunks, so an export file is never held
						// whole in memory, though the finished zip is kept whole in inner.
						byte[] buf = new byte[65536]; int n;
						while ((n = in.read(buf)) > 0) zip.write(buf, 0, n);
					}
					zip.closeEntry();
				}
			}
			// One instant is used for the header "at", the file name and prefs "last", so all
			// three agree.
			long now = NetUtils.trustedCurrentTimeMillis();
			JSONObject header = new JSONObject();
			// Format version. restoreBackup rejects any header whose "v" is not 1.
			header.put("v", 1);
			// restoreBackup compares this with the restoring user and refuses with "account"
			// before any decryption.
			header.put("uid", userId);
			header.put("at", now);
			header.put("app", "1.5.0");
			SharedPreferences lp = LicenseManager.prefs;
			// The key id travels in clear in the header. On restore it is compared only when a key
			// id is stored locally.
			header.put("kid", lp != null ? lp.getString("bkid:" + userId, "") : "");
			// The length written into the prefix counts these UTF-8 bytes, which is what the
			// reader reads back with getInt.
			byte[] headerBytes = header.toString().getBytes(StandardCharsets.UTF_8);
			// AAD = the exact prefix the reader reassembles, so any header tamper
			// fails GCM auth.
			byte[] prefix = ByteBuffer.allocate(magic.length + 4 + headerBytes.length)
				.put(magic).putInt(headerBytes.length).put(headerBytes).array();
			// 12 bytes is the nonce size the reader takes right after the header.
			byte[] nonce = new byte[12];
			// A fresh random nonce is drawn for every backup because the same user key is reused
			// across backups, and GCM must never see a nonce twice under one key.
			new SecureRandom().nextBytes(nonce);
			// GCM needs no padding, so the output is the zip length plus the 16-byte tag.
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// A 128-bit tag, which matches the 16 bytes that restore's minimum-length checks
			// reserve.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(backupKey, "AES"), new GCMParameterSpec(128, nonce));
			// AAD must be given before doFinal. The prefix is authenticated but not encrypted, so
			// the header stays readable without the key.
			cipher.updateAAD(prefix);
			// The whole zip is encrypted in one call, so memory use grows with the backup size.
			// restoreBackup refuses anything over 300 MB.
			byte[] ciphertext = cipher.doFinal(inner.toByteArray());
			// write into the chosen folder
			targetDir.mkdirs();
			// clear the folder so only the new backup stays
			File[] old = targetDir.listFiles();
			// Every file in targetDir is deleted, not only earlier backups. This runs only after
			// encryption succeeded, so a failed export or cipher step keeps the previous backup.
			if (old != null) for (File f : old) f.delete();
			// This is always the manual name (auto false). Two backups in the same minute would
			// share a name, but the folder has just been emptied.
			File destFile = new File(targetDir, buildFileName(now, false));
			// Written in the order restoreBackup parses them: prefix, nonce, then the ciphertext
			// with its tag at the end.
			try (OutputStream out = new FileOutputStream(destFile)) {
				out.write(prefix);
				out.write(nonce);
				out.write(ciphertext);
			}
			// apply() writes asynchronously. "count" counts backups made, not files currently
			// kept.
			prefs.edit().putLong("last", now).putInt("count", prefs.getInt("count", 0) + 1).apply();
			// length() is read after the stream has closed, so it logs the final size on disk.
			DiagLog.writeLine("backup made " + destFile.length() + " bytes");
			// debounced: the delayed task is re-posted and runs after 400 ms
			SyncManager.handler.removeCallbacks(SyncManager.delayedTask);
			SyncManager.handler.postDelayed(SyncManager.delayedTask, 400);
			// destFile lives in targetDir, so the finally, which deletes only the work dir, leaves
			// it in place.
			return destFile;
		} finally {
			// This also runs when the export throws or times out, so partial exports never stay in
			// the cache.
			PythonEngine.deleteRecursively(workDir);
		}
	}

	// stream a finished .ayarbak file to a chosen document uri.
	public static boolean copyToUri(File src, Uri dest) {
		// Mode "w" opens the document for writing. Both streams close through try-with-resources,
		// also when the copy fails partway.
		try (InputStream in = new FileInputStream(src);
			 OutputStream out = appContext.getContentResolver().openOutputStream(dest, "w")) {
			// A null stream counts as failure. Any exception is logged by class name only and also
			// returns false.
			if (out == null) return false;
			byte[] buf = new byte[65536]; int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			// True only after every byte of src has been written to the provider's stream.
			return true;
		} catch (Exception e) { DiagLog.writeLine("backup copy failed " + e.getClass().getSimpleName()); return false; }
	}

	public static String buildFileName(long atMillis, boolean auto) {
		// Minute resolution in the device time zone, so two backups in the same minute get the
		// same name. The fixed US locale keeps the digits ASCII, and the year-first pattern makes
		// names sort by time as text.
		String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd-HHmm", java.util.Locale.US).format(new java.util.Date(atMillis));
		// Example: a manual backup at 14:05 local time gives
		// ayar-backup-<yyyy-MM-dd>-1405.ayarbak. pruneOldBackups only deletes names of the
		// ayar-auto- form.
		return (auto ? "ayar-auto-" : "ayar-backup-") + stamp + ".ayarbak";
	}

	// Snapshot of the backup settings and state.
	public static JSONObject getStatus() {
		// Each field falls back to zero, false or empty while prefs is unset, so the page always
		// gets all six keys.
		JSONObject lastBackupMeta = new JSONObject();
		try {
			lastBackupMeta.put("last", prefs == null ? 0L : prefs.getLong("last", 0L));
			lastBackupMeta.put("count", prefs == null ? 0 : prefs.getInt("count", 0));
			// Auto backup counts as on whenever a tree Uri is stored. No other flag switches it.
			lastBackupMeta.put("auto", prefs != null && !prefs.getString("tree", "").isEmpty());
			lastBackupMeta.put("autoFolder", prefs != null ? prefs.getString("tree_name", "") : "");
			lastBackupMeta.put("autoLast", prefs != null ? prefs.getLong("auto_last", 0L) : 0L);
			lastBackupMeta.put("busy", busy);
		} catch (JSONException e) {}
		// None of these puts uses a null key, so the empty catch only satisfies the checked
		// exception.
		return lastBackupMeta;
	}

	// Start one auto backup on its own thread when a folder is set, nothing else
	// is running and either force is set or the throttle has passed.
	public static void startAutoBackup(MainActivity host, boolean force) {
		if (prefs == null || busy) return;
		String treeUri = prefs.getString("tree", "");
		if (treeUri.isEmpty()) return;
		// A missing "auto_last" reads as 0, and now minus 0 is far above 20 hours, so the first
		// auto backup always passes the throttle.
		long lastAuto = prefs.getLong("auto_last", 0L);
		long nowMs = NetUtils.trustedCurrentTimeMillis();
		// 20 h throttle
		if (!force && Math.abs(nowMs - lastAuto) < 2 * 10 * 3600_000L) return;
		int userId = SessionManager.currentUserId();
		// Needs a license, a stored backup key and a base database for the current user. If any is
		// missing it returns before busy is touched.
		if (!LicenseManager.isLicensedFor(userId) || LicenseManager.getBackupKey(userId).isEmpty()
			|| !PythonEngine.hasBaseDb(userId)) return;
		// Set before the thread starts, so a later call returns at the busy check above.
		busy = true;
		// nowMs is passed on to AutoBackupTask, so the task gets the same instant this throttle
		// check used.
		new Thread(new AutoBackupTask(userId, treeUri, nowMs, force, host), "backup-auto").start();
	}

	// Restore: checks and decrypts the picked backup and unpacks it into a new
	// cache dir, which is returned. Throws BackupException with a reason key.
	public static File restoreBackup(Uri backupUri, int userId) throws BackupException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// reject anything over 300 MB to keep the decrypt step from working in
		// unbounded memory.
		final long maxBackupBytes = 300L * 1024 * 1024;
		ContentResolver resolver = appContext.getContentResolver();
		// Only the SIZE column is requested, so column 0 is that size.
		try (Cursor c = resolver.query(backupUri, new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
			// A reported size is only a hint. Providers without one, or a failing query, fall
			// through to the capped read below.
			if (c != null && c.moveToFirst() && !c.isNull(0) && c.getLong(0) > maxBackupBytes)
				throw new BackupException(0, "big");
		} catch (BackupException e) { throw e; } catch (Exception ignored) { /* size unknown, read with cap */ }
		byte[] blob;
		try (InputStream in = resolver.openInputStream(backupUri)) {
			// Some providers return null here. That is reported as "format" rather than as an
			// IOException.
			if (in == null) throw new BackupException(0, "format");
			// read with a running cap so an unknown size cannot grow the buffer
			// without bound.
			ByteArrayOutputStream collected = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			// A long total cannot overflow before the 300 MB cap is reached.
			long total = 0;
			int n;
			while ((n = in.read(buf)) > 0) {
				total += n;
				// Stops as soon as more than 300 MB has been read, before that chunk is kept.
				if (total > maxBackupBytes) throw new BackupException(0, "big");
				collected.write(buf, 0, n);
			}
			blob = collected.toByteArray();
		}
		// ByteBuffer reads big-endian by default, which matches the writer's putInt.
		ByteBuffer buf = ByteBuffer.wrap(blob);
		// The smallest possible blob is 8 magic + 4 length + 12 nonce + 16 tag = 40 bytes, and
		// even that needs a header of at least one byte.
		if (buf.remaining() < magic.length + 4 + 12 + 16) throw new BackupException(0, "format");
		byte[] gotMagic = new byte[magic.length];
		buf.get(gotMagic);
		// Arrays.equals compares contents, so any wrong byte in the first 8 gives "format".
		if (!Arrays.equals(gotMagic, magic)) throw new BackupException(0, "format");
		int headerLen = buf.getInt();
		// The length comes from the file, so it is bounded before any allocation. It must be
		// 1..4096 and still leave room for the nonce and the 16-byte tag.
		if (headerLen <= 0 || headerLen > 4096 || buf.remaining() < headerLen + 12 + 16)
			throw new BackupException(0, "format");
		byte[] headerBytes = new byte[headerLen];
		buf.get(headerBytes);
		JSONObject header;
		// new String with a Charset replaces bad byte sequences instead of throwing, so only a
		// JSON parse failure maps to "format".
		try { header = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8)); }
		catch (JSONException ex) { throw new BackupException(0, "format"); }
		// optInt gives 0 when "v" is missing, so a header without a version is also rejected.
		if (header.optInt("v") != 1) throw new BackupException(0, "format");
		// The uid and kid checks read the still unauthenticated header. They only pick a clearer
		// reason. GCM below still rejects any altered header.
		if (header.optInt("uid") != userId) throw new BackupException(0, "account");
		String localKey = LicenseManager.getBackupKey(userId);
		// An empty stored key means this device has no key to decrypt with, and "key" is reported
		// before any cipher work.
		if (localKey.isEmpty()) throw new BackupException(0, "key");
		SharedPreferences lp = LicenseManager.prefs;
		String storedKid = lp != null ? lp.getString("bkid:" + userId, "") : "";
		// A header without "kid" reads as empty, so it fails whenever a kid is stored locally.
		if (!storedKid.isEmpty() && !storedKid.equals(header.optString("kid")))
			throw new BackupException(0, "key");
		byte[] nonce = new byte[12];
		buf.get(nonce);
		byte[] ciphertext = new byte[buf.remaining()];
		// Everything after the nonce goes to doFinal, tag included. The length check above
		// guarantees at least 16 bytes here.
		buf.get(ciphertext);
		byte[] zipBlob;
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// A key that decodes to a length AES does not accept makes init throw
			// InvalidKeyException, which propagates to the caller.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(localKey, Base64.DEFAULT), "AES"), new GCMParameterSpec(128, nonce));
			// These are the same bytes the writer passed as AAD: magic, length and header, read
			// straight from the blob.
			cipher.updateAAD(blob, 0, magic.length + 4 + headerLen);
			// A wrong key or any changed byte in the prefix, nonce or ciphertext makes GCM throw
			// AEADBadTagException, and no plaintext is returned.
			zipBlob = cipher.doFinal(ciphertext);
		} catch (AEADBadTagException ex) { throw new BackupException(0, "damaged"); }
		// A random hex name keeps each restore in its own dir. Nothing here deletes it, so it
		// stays until the caller removes it.
		File unpacked = new File(new File(appContext.getCacheDir(), "restore"), Long.toHexString(new SecureRandom().nextLong()));
		unpacked.mkdirs();
		java.util.List<String> allowed = Arrays.asList(backupFiles);
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipBlob))) {
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				// Only names exactly equal to a backupFiles entry are written. Names with
				// directory parts and duplicates of other names are skipped.
				if (e.isDirectory() || !allowed.contains(e.getName())) continue;
				// Only exact names from backupFiles reach this line, so every output path lies
				// directly inside unpacked.
				try (OutputStream out = new FileOutputStream(new File(unpacked, e.getName()))) {
					byte[] b = new byte[65536]; int rn;
					while ((rn = zin.read(b)) > 0) out.write(b, 0, rn);
				}
			}
		}
		// Files missing from the zip are missing here too, so callers cannot assume all five files
		// exist.
		return unpacked;
	}

	// delete old automatic backups so 7 stay. only names this app wrote
	// ("ayar-auto-...") are touched, other files in the folder are left alone.
	public static void pruneOldBackups(Uri treeUri) {
		ContentResolver resolver = appContext.getContentResolver();
		// Lists only the tree's top-level children. Subfolders are not searched.
		Uri childDocs = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
		ArrayList<String[]> autoBackups = new ArrayList<>(); // {docId, name}
		// The projection fixes the column indexes: 0 is the document id and 1 the display name.
		try (Cursor cursor = resolver.query(childDocs, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				String name = cursor.getString(1);
				// Only files whose names have the auto prefix and the .ayarbak suffix are
				// candidates. Manual backups and other files are never deleted.
				if (name != null && name.startsWith("ayar-auto-") && name.endsWith(".ayarbak"))
					autoBackups.add(new String[]{cursor.getString(0), name});
			}
		} catch (RuntimeException ignored) { return; } // folder not readable, nothing to prune
		// The loop below deletes from index 7 onward, so the first seven in
		// DescendingPairComparator's order are kept. Example: ten auto backups lose indexes 7, 8
		// and 9, which is three files.
		autoBackups.sort(new DescendingPairComparator());
		// keep the first 7 after sorting, delete the rest
		for (int i = 7; i < autoBackups.size(); i++) {
			try {
				Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, autoBackups.get(i)[0]);
				// Each delete is tried on its own, so one failure does not stop the rest.
				DocumentsContract.deleteDocument(resolver, uri);
			} catch (Exception ignored) {} // already gone or not deletable
		}
	}

	// send a backup state event with the current status through the activity.
	public static void reportState(MainActivity host, String event, String state, String text) {
		// The payload carries state, text and the getStatus snapshot under "info".
		JSONObject p = new JSONObject();
		// Each put is caught on its own, so one failure does not drop the other fields.
		try { p.put("state", state); } catch (JSONException ignored) {}
		try { p.put("text", text); } catch (JSONException ignored) {}
		JSONObject info = getStatus();
		try { p.put("info", info); } catch (JSONException ignored) {}
		// sendEvent posts to the main handler, which is what lets worker threads call reportState.
		host.sendEvent(event, p.toString());
	}

}
