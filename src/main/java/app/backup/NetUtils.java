/*
 * Keeps a wall-clock time that does not go backwards, anchored to a base time and an
 * elapsed-realtime reading. It also bundles host-name and HTTP header helpers built on OkHttp,
 * Okio and Kotlin runtime utilities. restoreState sets the anchor from a server timestamp, and
 * trustedCurrentTimeMillis extends it by elapsed time and rebases it after a detected reboot. Both
 * write the anchor and a high-water mark to SharedPreferences through persistState, and all of
 * that clock state is static. headersOf validates entries with checkHeaderName and
 * checkHeaderValue, canonicalHost parses literals through parseIpv6, closeResource relies on
 * addSuppressed, and sneakyThrow rethrows checked exceptions unchanged.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.IDN;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import okhttp3.Headers;
import okhttp3.internal.Util;
import okio.Buffer;

/**
 * A clock that can be trusted. It gives the later "current time" of the system clock and
 * the stored hw clock (which survives restarts).
 */
public abstract class NetUtils {

    /**
     * SharedPreferences keys: the high-water mark, then the four anchor values that
     * persistState(true) writes together.
     */
    private static final String PREF_HIGH_WATER  = "hw";
    private static final String PREF_ANCHOR_MS   = "a_ms";

    private static final String PREF_ANCHOR_EL   = "a_el";
    private static final String PREF_ANCHOR_BOOT = "a_boot";
    private static final String PREF_ANCHOR_SRV  = "a_server";

    /**
     * Minimum rise of the high-water mark, in milliseconds, before it is written again; with
     * savedMillis 1,000,000, a result of 1,030,001 triggers a write and 1,030,000 does not.
     */
    private static final long PERSIST_STEP_MS = 30_000L;
    /**
     * High-water value last handed to preferences, used only to throttle writes.
     */
    public static long savedMillis;
    /**
     * Wall time at anchorElapsed; zero or less means no anchor, and the clock then returns
     * System.currentTimeMillis().
     */
    public static long baseMillis;
    public static long anchorElapsed;
    /**
     * Boot count seen when the anchor was set, or -1 when Settings.Global.BOOT_COUNT could not be
     * read.
     */
    public static int savedBootCount;
    // true when the base time came from the server and there has been no reboot since.
    public static boolean serverSynced;

    /**
     * Supplies the content resolver for the boot count; if it is null, the NullPointerException is
     * caught and the count reads as -1.
     */
    public static Context appContext;

    public static SharedPreferences prefs;
    /**
     * Highest time produced so far; results are never returned below it.
     */
    public static long lastTrustedMillis;

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background;
     * prefs must be non-null, which both callers check first.
     */
    public static void persistState(boolean withAnchor) {
        savedMillis = lastTrustedMillis;
        SharedPreferences.Editor e = prefs.edit().putLong(PREF_HIGH_WATER, lastTrustedMillis);
        if (withAnchor) {
            e.putLong(PREF_ANCHOR_MS, baseMillis)
                    .putLong(PREF_ANCHOR_EL, anchorElapsed)
                    .putInt(PREF_ANCHOR_BOOT, savedBootCount)
                    .putBoolean(PREF_ANCHOR_SRV, serverSynced);
        }
        e.apply();
    }

    /**
     * Synchronized with restoreState, so the anchor fields change together; the result is the
     * anchor plus the elapsed realtime since it was taken, adjusted for reboots, the system clock
     * and the high-water mark.
     */
    public static synchronized long trustedCurrentTimeMillis() {
        long time = System.currentTimeMillis();
        if (prefs == null || baseMillis <= 0) return time;   // no base time yet

        long elapsed = SystemClock.elapsedRealtime();
        int boot = -1;
        try {
            boot = Settings.Global.getInt(appContext.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -1);
        } catch (Exception ignored) {
        }
        // A reboot is assumed when elapsed realtime went backwards or the boot count changed; if
        // the count can't be read now, the anchor is kept only when it was also taken without a
        // count (-1).
        boolean rebooted;
        if (elapsed < anchorElapsed) {
            rebooted = true;
        } else if (boot >= 0) {
            rebooted = savedBootCount != boot;
        } else {
            rebooted = savedBootCount >= 0;
        }
        if (rebooted) {
            // Rebases so the clock skips ahead rather than back: with last 1,000,000, base 900,000
            // and elapsed 5,000, base becomes 1,005,000 and anchorElapsed becomes 5,000, so the
            // result is 1,005,000.
            baseMillis = Math.max(lastTrustedMillis, baseMillis) + elapsed;
            anchorElapsed = elapsed;
            savedBootCount = boot;
            serverSynced = false;
            persistState(true);
        }
        long result = baseMillis + (elapsed - anchorElapsed);
        // A server-synced anchor ignores the system clock, so a device clock set ahead can't move
        // the result; otherwise the later of the two wins.
        if (!serverSynced) result = Math.max(result, time);
        if (result > lastTrustedMillis) {
            lastTrustedMillis = result;
            if (result - savedMillis > PERSIST_STEP_MS) persistState(false);
        }

        // Stops a server-synced result that lies below an earlier high-water mark from going
        // backwards.
        return Math.max(result, lastTrustedMillis);
    }

    /**
     * Calls with serviceClockMS of zero or less, or before prefs is set, are ignored.
     */
    public static synchronized void restoreState(long serviceClockMS, long deltaRTT) {
        if (prefs == null || serviceClockMS <= 0) return;
        // Half the round trip is added as the one-way delay, and a negative delta counts as 0;
        // server 1,000,000 and delta 400 give a base of 1,000,200.
        baseMillis = serviceClockMS + Math.max(0, deltaRTT) / 2;
        anchorElapsed = SystemClock.elapsedRealtime();
        int boot = -1;
        try {
            boot = Settings.Global.getInt(appContext.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -1);
        } catch (Exception ignored) {
        }
        // Stored so trustedCurrentTimeMillis can detect a later reboot.
        savedBootCount = boot;
        serverSynced = true;
        // The high-water mark takes the server time even when that is lower than before.
        lastTrustedMillis = baseMillis;
        persistState(true);
    }

    public static Headers headersOf(String... namesAndValues) {
        // The parity check runs before copying, so an odd count throws without touching the input.
        if ((namesAndValues.length % 2) != 0) {
            throw new IllegalArgumentException("Expected alternating header names and values");
        }

        // Make a defensive copy and clean it up.
        namesAndValues = namesAndValues.clone();
        // Every entry, values as well as names, is null-checked and replaced by
        // StringsKt.trim(entry).toString() before validation.
        for (int i = 0; i < namesAndValues.length; i++) {
            String name = namesAndValues[i];
            if (name == null) throw new IllegalArgumentException("Headers cannot be null");
            namesAndValues[i] = StringsKt.trim(name).toString();
        }

        // Check for malformed headers.
        for (int i = 0, size = namesAndValues.length; i < size; i += 2) {
            String name = namesAndValues[i];
            // The parity check guarantees that i + 1 is in range.
            String value = namesAndValues[i + 1];
            checkHeaderName(name);
            checkHeaderValue(value, name);
        }

        return Headers.of(namesAndValues);
    }

    public static void addSuppressed(Throwable th, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(th, "<this>");
            Intrinsics.checkNotNullParameter(exception, "exception");
            // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so
            // that case is skipped.
            if (th != exception) {
                Integer javaPlatform = Build.VERSION.SDK_INT;
                // From API 19 the call is direct; below it the method is found by reflection, and
                // a failed lookup lands in the catch.
                if (javaPlatform == null || javaPlatform >= 19) {
                    th.addSuppressed(exception);
                    return;
                }
                Method addSuppressed = Throwable.class.getMethod("addSuppressed", Throwable.class);
                if (addSuppressed != null) {
                    addSuppressed.invoke(th, exception);
                }
            }
        } catch (Throwable thrown) {
            // Anything thrown, including checked reflection exceptions, is rethrown as it is.
            throw sneakyThrow(thrown);
        }
    }

    public static void checkHeaderName(String name) {
        // Empty names fail; the loop then accepts only visible ASCII 0x21 to 0x7e, so "X Y" fails
        // with char 0x20 at index 1.
        if (name.length() <= 0) throw new IllegalArgumentException("name is empty");

        for (int i = 0, length = name.length(); i < length; i++) {
            char c = name.charAt(i);
            if (0x21 <= c && c < 0x7f) {
                // Header name characters from 0x21 to 0x7e are continuous.
                continue;
            }
            throw new IllegalArgumentException(
                    Util.format("Unexpected char %#04x at %d in header name: %s", (int) c, i, name)
            );
        }
    }

    public static void checkHeaderValue(String value, String name) {
        for (int i = 0, length = value.length(); i < length; i++) {
            char c = value.charAt(i);
            if (c == 0x9 || (0x20 <= c && c < 0x7f)) {
                // Allowed: HT and printable US-ASCII.
                continue;
            }
            // The value is left out of the message when Util.isSensitiveHeader flags the name, so
            // the exception text does not carry it.
            throw new IllegalArgumentException(new StringBuilder().append(
                    Util.format("Unexpected char %#04x at %d in %s value", (int) c, i, name)
            ).append(Util.isSensitiveHeader(name) ? "" : ": " + value).toString()
            );
        }
    }

    /**
     * Gracefully close the specified source.
     */
    public static final void closeResource(final Closeable closeable, final Throwable th) throws IOException {
        // A null closeable is ignored; without th, close errors propagate, and with th they are
        // attached to it as suppressed and not thrown here.
        if (closeable == null) return;
        if (th == null) {
            closeable.close();
            return;
        }

        try {
            closeable.close();
        } catch (Throwable closeException) {
            addSuppressed(th, closeException);
        }
    }

    /**
     * Parses host[i, end) into 16 bytes and returns null on any malformed input; b is the next
     * byte to fill, compress the byte index after "::", and groupOffset the start of the group
     * being read.
     */
    public static final InetAddress parseIpv6(final String host,
                                              int i,
                                              final int end) {
        byte[] bytes = new byte[16];
        int b = 0;
        int compress = -1;
        int groupOffset = -1;

        while (i < end) {
            if (b == bytes.length) return null; // Too many groups.

            // Read a delimiter.
            if (i + 2 <= end && StringsKt.startsWith(host, "::", i, false)) {
                // Compression "::" delimiter, which is anywhere in the input, including its prefix.
                if (compress != -1) return null; // Multiple "::" delimiters.
                // The array starts zeroed, so "::" leaves one zero group in place, and compress
                // marks where the following groups begin; i isn't advanced because the group loop
                // restarts from groupOffset.
                b += 2;
                compress = b;
                if (i + 2 == end) break;
                groupOffset = i + 2;
            } else {
                if (b != 0) {
                    // Group separator ":" delimiter.
                    if (!StringsKt.startsWith(host, ":", i, false)) {
                        if (StringsKt.startsWith(host, ".", i, false)) {
                            // Embedded IPv4 address: overwrite the last group read.
                            int addressOffset = b - 2;
                            int pos = addressOffset;
                            int octetEnd;
                            for (; groupOffset < end; groupOffset = octetEnd) {
                                if (pos == 16) return null;
                                if (pos != addressOffset) {
                                    if (host.charAt(groupOffset) != '.') return null;
                                    groupOffset++;
                                }
                                int octet = 0;
                                for (octetEnd = groupOffset; octetEnd < end; octetEnd++) {
                                    char c = host.charAt(octetEnd);
                                    if (c < '0' || c > '9') break;
                                    // "01" is rejected, but a lone "0" is allowed.
                                    if (octet == 0 && groupOffset != octetEnd) return null; // Leading zero.
                                    octet = octet * 10 + c - '0';
                                    if (octet > 255) return null;
                                }
                                if (octetEnd - groupOffset == 0) return null;
                                bytes[pos++] = (byte) octet;
                            }
                            if (pos == b + 2) {
                                b += 2;
                                break;
                            }
                        }
                        return null; // Wrong delimiter.
                    }
                    i++;
                }
                groupOffset = i;
            }

            // Read a group, one to four hex digits.
            int groupValue = 0;
            for (i = groupOffset; i < end; i++) {
                int hexDigit = Util.parseHexDigit(host.charAt(i));
                if (hexDigit == -1) break;
                groupValue = (groupValue << 4) + hexDigit;
            }
            int groupLength = i - groupOffset;
            // More than four hex digits fail even though a value was accumulated.
            if (groupLength == 0 || groupLength > 4) return null; // Group is the wrong size.

            // We've successfully read a group. Assign its value to our byte array.
            bytes[b++] = (byte) ((groupValue >>> 8) & 0xff);
            bytes[b++] = (byte) (groupValue & 0xff);
        }

        // All done. If compression happened, we need to move bytes to the right place in the
        // address. Here's a sample:
        //
        //      input: "1111:2222:3333::7777:8888"
        //     before: { 11, 11, 22, 22, 33, 33, 77, 77, 88, 88, 00, 00, 00, 00, 00, 00 }
        //   compress: 6
        //          b: 10
        //      after: { 11, 11, 22, 22, 33, 33, 00, 00, 00, 00, 00, 00, 77, 77, 88, 88 }
        if (b != bytes.length) {
            // For "::1", "::" gives b=2 and compress=2, and the group fills bytes 2–3 with b=4;
            // those two bytes move to 14–15 and bytes 2–13 are zeroed.
            if (compress == -1) return null; // Address didn't have compression or enough groups.
            System.arraycopy(bytes, compress, bytes, bytes.length - (b - compress), b - compress);
            Arrays.fill(bytes, compress, compress + (bytes.length - b), (byte) 0);
        }

        try {
            // For a 16-byte IPv4-mapped address, InetAddress.getByAddress returns an Inet4Address,
            // which is why canonicalHost also handles 4-byte results.
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Canonicalizes a host: IPv6 literals are reformatted, other hosts go through
     * IDN->ASCII and lower-casing.
     *
     * @param host A host name or IP address with optional brackets.
     * @return The canonicalized form, or null if the host cannot be canonicalized.
     */
    public static final String canonicalHost(String host) {
        Intrinsics.checkNotNullParameter(host, "<this>");

        // Any colon takes the IPv6 path, so "host:80" fails to parse ('h' is not a hex digit) and
        // yields null.
        if (StringsKt.contains(host, ":", false)) {
            // Strip the optional brackets around an IPv6 address.
            InetAddress inetAddress = StringsKt.startsWith(host, "[", false) && host.endsWith("]")
                    ? parseIpv6(host, 1, host.length() - 1)
                    : parseIpv6(host, 0, host.length());
            if (inetAddress == null) return null;
            byte[] address = inetAddress.getAddress();
            if (address.length == 16) {
                // Find the longest run of zero groups (at least two groups) to compress as "::".
                int longestRunOffset = -1;
                int longestRunLength = 0;
                int runEnd;
                // Runs are counted in bytes, so runLength >= 4 means two or more zero groups, and
                // the strict > keeps the first of equal runs; i jumps past the non-zero group that
                // ended the run.
                for (int i = 0; i < address.length; i = runEnd + 2) {
                    for (runEnd = i; runEnd < 16 && address[runEnd] == 0 && address[runEnd + 1] == 0; runEnd += 2) {
                    }
                    int runLength = runEnd - i;
                    if (runLength > longestRunLength && runLength >= 4) {
                        longestRunOffset = i;
                        longestRunLength = runLength;
                    }
                }
                Buffer buffer = new Buffer();
                int i = 0;
                // For 2001:db8:0:0:0:0:0:1, the run starts at byte 4 with length 10, so the output
                // is "2001:db8", then ':', then ":1", giving "2001:db8::1"; a run reaching byte 16
                // gets its second ':' right away.
                while (i < address.length) {
                    if (i == longestRunOffset) {
                        buffer.writeByte(':');
                        i += longestRunLength;
                        if (i == 16) buffer.writeByte(':');
                    } else {
                        if (i > 0) buffer.writeByte(':');
                        int group = (address[i] & 0xff) << 8 | address[i + 1] & 0xff;
                        // Each group is written in lowercase hex without leading zeros.
                        buffer.writeHexadecimalUnsignedLong(group);
                        i += 2;
                    }
                }
                return buffer.readString(Charsets.UTF_8);
            }
            // An IPv4-mapped literal comes back as four bytes and is returned in dotted form.
            if (address.length == 4) return inetAddress.getHostAddress();
            throw new AssertionError("Invalid IPv6 address: '" + host + "'");
        }

        try {
            // IDN.toASCII turns Unicode labels into punycode and throws IllegalArgumentException
            // on invalid input, which the catch turns into null.
            String result = IDN.toASCII(host);
            Intrinsics.checkNotNullExpressionValue(result, "toASCII(host)");
            Locale locale = Locale.US;
            Intrinsics.checkNotNullExpressionValue(locale, "US");
            // Locale.US keeps lower-casing independent of the device locale, so 'I' never becomes
            // a dotless i.
            String hostStr = result.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(hostStr, "this as java.lang.String).toLowerCase(locale)");
            if (hostStr.isEmpty()) return null;

            // Confirm that the IDN ToASCII result doesn't contain any illegal characters.
            for (int i = 0, length = hostStr.length(); i < length; i++) {
                char c = hostStr.charAt(i);
                // Control characters, DEL and non-ASCII fail. The indexOf call also screens
                // against the listed characters.
                if (c > 0x1f && c < 0x7f && StringsKt.indexOf(" #%/:?@[\\]", c, 0, false) == -1) {
                    continue;
                }
                // The IDN contains illegal characters.
                return null;
            }
            return hostStr;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
        // sees the path end.
        throw (T) thrown;
    }

}
