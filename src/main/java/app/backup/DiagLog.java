/*
 * Appends timestamped lines to a diagnostic log file, doing nothing while logFile is null. Before
 * each write, an oversized file is rotated aside. Exceptions from rotation or writing are
 * swallowed, so they never reach the caller.
 */
package app.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// diagnostic file log
public abstract class DiagLog {

    public static File logFile;
    public static final SimpleDateFormat dateFormat =
        new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Synchronized, which also serialises use of the shared SimpleDateFormat. That class is not
     * thread-safe.
     */
    public static synchronized void writeLine(String line) {
        File file = logFile;
        if (file == null) {
            return;
        }
        try {
            // rotate at 256 KB, keeping a single old file
            if (file.length() > 262144L) {
                File old = new File(logFile.getParentFile(), "diag.old.log");
                old.delete();
                logFile.renameTo(old);
            }
            // Opens in append mode; after a rotation this creates a fresh file at the same path.
            try (FileOutputStream fos = new FileOutputStream(logFile, true)) {
                String entry = dateFormat.format(new Date()) + " " + line + "\n";
                fos.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignore) {
        }
    }
}
