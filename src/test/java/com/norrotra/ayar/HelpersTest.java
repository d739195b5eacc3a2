/*
 * Checks the time anchor behind NetUtils.trustedCurrentTimeMillis, and pins the exact outputs and
 * error messages of small helpers in NetUtils, FontUtils and BufferUtils. The clock tests move the
 * anchor with NetUtils.restoreState, time with ShadowSystemClock and the boot count through
 * Settings. They then read NetUtils.prefs to see what was stored. Helper tests check good inputs
 * directly, and bad inputs through refused.
 */
package com.norrotra.ayar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.provider.Settings;

import app.backup.FontUtils;
import app.backup.LicenseManager;
import app.backup.NetUtils;

import buffer.BufferUtils;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;

import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okio.Buffer;
import okio.Options;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import site.AppRunner;

/** Job 13, the trusted clock, and job 14, the helpers NetUtils, FontUtils and BufferUtils offer. */
@RunWith(AppRunner.class)
public class HelpersTest {
    /**
     * Passes only when the call throws IllegalArgumentException with the given text in its
     * message. The AssertionError from fail, and any other exception, propagate. On a mismatch,
     * the actual message is shown.
     */
    static void refused(Runnable call, String message) {
        try {
            call.run();
            fail(message);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void licenceCheckSetsTheClockFromTheSite() throws Exception {
        TestSupport.signIn(31);
        TestSupport.license(31);
        TestSupport.online();
        long before = Instant.now().toEpochMilli();
        // The licence is denied for this gate, yet the check still sets the clock from the site.
        // Afterwards serverSynced and the a_server pref are both true.
        assertEquals("denied", LicenseManager.checkLicense("gate").getString("state"));
        long trusted = NetUtils.trustedCurrentTimeMillis(), after = Instant.now().toEpochMilli();
        assertTrue(NetUtils.serverSynced);
        // The site's time must fall inside the window read on the device around the call.
        assertTrue(trusted >= before && trusted <= after);
        assertTrue(NetUtils.prefs.getBoolean("a_server", false));
    }

    @Test
    public void trustedClockKeepsToItsAnchor() {
        // No anchor yet: the system clock as it is.
        NetUtils.restoreState(0, 100);
        long before = System.currentTimeMillis(), now = NetUtils.trustedCurrentTimeMillis();
        assertTrue(now >= before && now <= System.currentTimeMillis());
        // The site an hour ahead of a clock set back: half the round trip added, the device clock ignored.
        long server = now + 3_600_000L;
        NetUtils.restoreState(server, 300);
        // Round trip 300 ms: half of it, 150, is added to the site's time. After 40 s pass, the
        // result is server + 40150, and that latest value is stored under hw.
        assertEquals(server + 150, NetUtils.trustedCurrentTimeMillis());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        assertEquals(server + 40_150, NetUtils.trustedCurrentTimeMillis());
        assertEquals(server + 40_150, NetUtils.prefs.getLong("hw", 0));
        // A sync may move it back; a negative round trip counts as none.
        NetUtils.restoreState(server, -50);
        // A round trip of -50 counts as 0, giving exactly server. This is lower than the stored
        // hw, yet a sync is allowed to move the clock back.
        assertEquals(server, NetUtils.trustedCurrentTimeMillis());
        assertEquals(server, NetUtils.prefs.getLong("a_ms", 0));
        // Another boot count: a reboot, counted from the last value plus the time since boot.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.BOOT_COUNT, 9);
        long elapsed = SystemClock.elapsedRealtime();
        // With the boot count changed to 9, the last value (server) plus the whole time since boot
        // is returned. The new count is stored, and a_server is cleared.
        assertEquals(server + elapsed, NetUtils.trustedCurrentTimeMillis());
        assertEquals(9, NetUtils.prefs.getInt("a_boot", 0));
        assertFalse(NetUtils.prefs.getBoolean("a_server", true));
        // Anchored to a site behind the device, the device clock does not push it.
        NetUtils.restoreState(now - 3_600_000L, 0);
        // The anchor is an hour behind the device's clock; with no time passed, the result stays
        // exactly at the anchor.
        assertEquals(now - 3_600_000L, NetUtils.trustedCurrentTimeMillis());
        // An anchor later than the time since boot (as restored after a power-off): a reboot, and
        // unanchored the device clock pushes it forward.
        NetUtils.anchorElapsed = elapsed + 60_000;
        before = System.currentTimeMillis();
        now = NetUtils.trustedCurrentTimeMillis();
        assertTrue(now >= before && now <= System.currentTimeMillis());
        assertFalse(NetUtils.serverSynced);
    }

    @Test
    public void headerNamesAndValuesAreChecked() {
        // Arguments alternate name and value. Surrounding spaces are trimmed from both, an inner
        // tab survives, and an empty value is allowed.
        Headers headers = NetUtils.headersOf(" X-Shop ", " a\tb ", "X-Empty", "");
        assertEquals("a\tb", headers.get("X-Shop"));
        assertEquals("", headers.get("X-Empty"));
        refused(() -> NetUtils.headersOf("X-Shop"), "alternating");
        refused(() -> NetUtils.headersOf("X-Shop", null), "cannot be null");
        refused(() -> NetUtils.headersOf(" ", "v"), "name is empty");
        // Messages give the bad character in hex and its index: the space in "X Shop" is at 1, as
        // is the newline in "a\nb".
        refused(() -> NetUtils.headersOf("X Shop", "v"), "Unexpected char 0x20 at 1 in header name: X Shop");
        refused(() -> NetUtils.headersOf("X-Shop", "a\nb"), "Unexpected char 0x0a at 1 in X-Shop value: a\nb");
        // A sensitive header's value is kept out of the message.
        try {
            // The non-ASCII character makes this value invalid, and the cookie value must not
            // appear in the message.
            NetUtils.headersOf("Cookie", "gold_session=s\u00e9cret");
            fail();
        } catch (IllegalArgumentException e) {
            assertFalse(e.getMessage().contains("cret"));
        }
    }

    @Test
    public void hostsAreCanonical() {
        // Brackets are stripped, hex digits are lowercased and a zero run is compressed.
        assertEquals("2001:db8::1", NetUtils.canonicalHost("[2001:DB8:0:0:0:0:0:1]"));
        // The longest zero run is compressed, the first of equal runs, never a single group.
        assertEquals("1:0:0:2::3", NetUtils.canonicalHost("1:0:0:2:0:0:0:3"));
        assertEquals("1::2:0:0:3:4", NetUtils.canonicalHost("1:0:0:2:0:0:3:4"));
        assertEquals("1:0:2:3:4:5:6:7", NetUtils.canonicalHost("1:0:2:3:4:5:6:7"));
        assertEquals("::1", NetUtils.canonicalHost("::1"));
        assertEquals("1::", NetUtils.canonicalHost("1::"));
        // An embedded IPv4 tail; a mapped address is its IPv4 form.
        assertEquals("::c0a8:101", NetUtils.canonicalHost("::192.168.1.1"));
        assertEquals("192.168.1.1", NetUtils.canonicalHost("::ffff:192.168.1.1"));
        // In order: an extra group beside "::", two "::", a group of five digits, seven groups
        // without "::", a lone leading colon, an octet with a leading zero, three octets, an octet
        // above 255, and an IPv4 part not at the end.
        for (String bad : new String[] {"1:2:3:4:5:6:7:8::", "1::2::3", "12345::", "1:2:3:4:5:6:7",
                ":1::", "::1.2.3.04", "::1.2.3", "::256.1.1.1", "1.2.3.4:5::"}) {
            assertNull(bad, NetUtils.canonicalHost(bad));
        }
        // Names are lowercased and converted to their IDNA ASCII form. Empty names and names
        // containing a space give null.
        assertEquals("xn--bcher-kva.example", NetUtils.canonicalHost("B\u00fccher.EXAMPLE"));
        assertNull(NetUtils.canonicalHost(""));
        assertNull(NetUtils.canonicalHost("a b.example"));
    }

    @Test
    public void fontUtilsFormatsAndParses() throws Exception {
        // The charset is compared in lower case; a single-quoted charset value is accepted too.
        assertEquals("utf-8", FontUtils.parseMediaType("Text/HTML; charset=UTF-8").charset().name().toLowerCase());
        assertEquals("json", FontUtils.parseMediaType("application/json;charset='utf-8'").subtype());
        refused(() -> FontUtils.parseMediaType("text"), "No subtype found");
        refused(() -> FontUtils.parseMediaType("text/plain; charset"), "Parameter is not formatted correctly");
        // Each ASCII digit is replaced; letters, the space and the hyphen are kept.
        assertEquals("Ayar \u06f1\u06f4\u06f0\u06f3-\u06f0\u06f9",
                FontUtils.toPersianDigits("Ayar 1403-09"));
        // Rounds to the nearest unit, then pads the number to width 3 and the unit to width 2.
        // 999499 ns is 999.499 µs, giving 999. 999500 ns rounds to 1000 µs, so it is shown as 1
        // ms. -1.5 s rounds away from zero to -2.
        assertEquals("999 \u00b5s", FontUtils.formatNanos(999_499));
        assertEquals("  1 ms", FontUtils.formatNanos(999_500));
        assertEquals("  1 s ", FontUtils.formatNanos(999_500_000));
        assertEquals(" -2 s ", FontUtils.formatNanos(-1_500_000_000L));
        // The end is exclusive, so (0, 5) is 0..4. With an end of Integer.MIN_VALUE, end - 1 must
        // not wrap to MAX_VALUE; the range must be empty.
        assertEquals("0..4", FontUtils.toRange(0, 5).toString());
        assertTrue(FontUtils.toRange(3, Integer.MIN_VALUE).isEmpty());
        // From 0..9 with step 3, the values are 0, 3, 6, 9, so the last is 9. A step of 0 is
        // refused.
        assertEquals(9, FontUtils.toProgression(FontUtils.toRange(0, 10), 3).getLast());
        refused(() -> FontUtils.toProgression(FontUtils.toRange(0, 10), 0), "Step must be positive");
        // The pin is the one okhttp's pinner computes for the same certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/site.p12")) {
            keys.load(in, "stand-in".toCharArray());
        }
        X509Certificate cert = (X509Certificate) keys.getCertificate("site");
        // okhttp's pin is "sha256/" plus the base64 of the SHA-256 of the certificate's
        // SubjectPublicKeyInfo; both must give the same text.
        assertEquals(CertificatePinner.pin(cert), FontUtils.pinSha256(cert));
    }

    @Test
    public void bufferLinesAndOptions() throws Exception {
        Buffer lines = new Buffer().writeUtf8("\nab\r\ncd\nx");
        // Each call is given the index of the next newline. The leading newline yields an empty
        // line, and the "\r" before a newline is dropped. The trailing "x", having no newline,
        // stays in the buffer.
        assertEquals("", BufferUtils.readLine(lines.indexOf((byte) '\n'), lines));
        assertEquals("ab", BufferUtils.readLine(lines.indexOf((byte) '\n'), lines));
        assertEquals("cd", BufferUtils.readLine(lines.indexOf((byte) '\n'), lines));
        assertEquals("x", lines.readUtf8());
        Options methods = Options.of(ByteString.encodeUtf8("GET"), ByteString.encodeUtf8("POST"),
                ByteString.encodeUtf8("PUT"), ByteString.encodeUtf8("P"));
        // Indexes follow the options' order: GET 0, POST 1, PUT 2, P 3. PATCH matches only the
        // prefix P. HEAD matches nothing, giving -1.
        assertEquals(0, BufferUtils.select(new Buffer().writeUtf8("GET /"), methods, false));
        assertEquals(3, BufferUtils.select(new Buffer().writeUtf8("PATCH"), methods, false));
        assertEquals(-1, BufferUtils.select(new Buffer().writeUtf8("HEAD"), methods, false));
        // With "PO", the bare P already matches. When the flag is true, -2 is returned instead,
        // because more bytes could still complete POST. An empty buffer also gives -2.
        assertEquals(3, BufferUtils.select(new Buffer().writeUtf8("PO"), methods, false));
        assertEquals(-2, BufferUtils.select(new Buffer().writeUtf8("PO"), methods, true));
        assertEquals(-2, BufferUtils.select(new Buffer(), methods, true));
        // The same answers across a segment boundary at every point of "POST".
        for (int pad = 8188; pad <= 8192; pad++) {
            Buffer split = new Buffer().write(new byte[pad]).writeUtf8("POST /");
            split.skip(pad);
            assertEquals(1, BufferUtils.select(split, methods, false));
            split = new Buffer().write(new byte[pad]).writeUtf8("POS");
            split.skip(pad);
            assertEquals(-2, BufferUtils.select(split, methods, true));
        }
    }
}
