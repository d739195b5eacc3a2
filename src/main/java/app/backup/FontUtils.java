/*
 * Static helpers, chiefly for the app font. getTypeface lazily loads a regular and a bold face
 * into two shared fields; applyFontRecursive pushes them through a view tree; showFontDialog wires
 * both into a dialog through DialogFontListener. The other methods stand alone: Persian digit
 * conversion, OkHttp task logging and duration formatting, media-type validation, certificate pin
 * strings and Kotlin range helpers.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.font.FontLoader;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import okhttp3.MediaType;
import okhttp3.internal.concurrent.Task;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;
import okio.ByteString;

public abstract class FontUtils {

    /**
     * Both fields are filled together by getTypeface and stay null until its first call.
     */
    public static Typeface regularTypeface;
    public static Typeface boldTypeface;

    /**
     * Logs at FINE on the task runner's logger: the queue name, the message padded on the right to
     * 22 columns, then the task name.
     */
    public static final void logFrame(Task task, TaskQueue queue, String message) {
        TaskRunner.Companion.getClass();
        TaskRunner.Companion.getLogger().fine(queue.getName$okhttp() + ' ' + String.format("%-22s", Arrays.copyOf(new Object[]{message}, 1)) + ": " + task.getName());
    }

    public static void applyFontRecursive(View view) {
        // TextView also covers subclasses such as Button and EditText. The current weight is kept
        // by choosing bold only when the existing face is bold. Views that are neither TextViews
        // nor groups are left unchanged.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Typeface typeface = textView.getTypeface();
            textView.setTypeface(getTypeface(view.getContext(), typeface != null && typeface.isBold()));
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                applyFontRecursive(group.getChildAt(index));
            }
        }
    }

    public static Typeface loadTypeface(Context context, int weight) {
        try {
            // On API 26 and up, a single variable font file is used, with its wght axis set to the
            // requested weight.
            if (Build.VERSION.SDK_INT >= 26) {
                FontLoader.warmUp();
                return FontLoader.createBuilder(context.getAssets()).setFontVariationSettings("'wght' " + weight).build();
            }
            // Older APIs load the same asset without a weight setting; from weight 600 up,
            // Typeface.create applies bold styling.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Vazirmatn.ttf");
            return weight >= 600 ? Typeface.create(typeface, Typeface.BOLD) : typeface;
        } catch (RuntimeException e) {
            // Any runtime failure, such as a missing asset, falls back to the system default
            // faces, using the same 600 cutoff for bold.
            return weight >= 600 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        }
    }

    // maps ASCII digits to Extended Arabic-Indic (Persian) digits
    public static String toPersianDigits(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int code = c;
            // Example: '5' is 53, and 53 plus 1728 gives 1781, which is U+06F5. Characters outside
            // 48..57 pass through unchanged.
            if (code >= 48 && code <= 57) {
                code += 1728;
            }
            builder.append((char) code);
        }
        return builder.toString();
    }

    /**
     * The first caller's context loads both faces. The weights 400 and 750 put bold past the 600
     * cutoff. Later calls return the cached objects, whatever context they pass.
     */
    public static synchronized Typeface getTypeface(Context context, boolean bold) {
        if (regularTypeface == null) {
            regularTypeface = loadTypeface(context, 400);
            boldTypeface = loadTypeface(context, 750);
        }
        return bold ? boldTypeface : regularTypeface;
    }

    public static final String formatNanos(long nanos) {
        Object[] values = new Object[1];
        // Rounds to the nearest unit, half away from zero. Magnitudes below 999.5 µs show in µs,
        // below 999.5 ms in ms, and larger ones in seconds. Example: 1,500,000 ns gives
        // (1500000+500000)/1000000 = 2 ms; -1500 ns gives (-1500-500)/1000 = -2 µs.
        values[0] = nanos <= -999500000 ? (nanos - 500000000) / 1000000000 + " s " : nanos <= -999500 ? (nanos - 500000) / 1000000 + " ms" : nanos <= 0 ? (nanos - 500) / 1000 + " \u00b5s" : nanos < 999500 ? (nanos + 500) / 1000 + " \u00b5s" : nanos < 999500000 ? (nanos + 500000) / 1000000 + " ms" : (nanos + 500000000) / 1000000000 + " s ";
        // Right-aligned in six characters, e.g. "  2 ms"; the seconds suffix carries a trailing
        // space to match the width of "ms".
        return String.format("%6s", Arrays.copyOf(values, 1));
    }

    /**
     * Checks the string against type/subtype and parameter syntax, throwing
     * IllegalArgumentException that quotes the offending text. It then returns OkHttp's
     * MediaType.get for the whole string.
     */
    public static MediaType parseMediaType(String text) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        Matcher typeSubtype = Pattern.compile("([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)/([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)").matcher(text);
        // lookingAt anchors the match at the start but allows trailing text, which the parameter
        // loop then has to consume.
        if (!typeSubtype.lookingAt()) {
            throw new IllegalArgumentException(("No subtype found for: \"" + text + '\"').toString());
        }
        String type = typeSubtype.group(1);
        Intrinsics.checkNotNullExpressionValue(type, "typeSubtype.group(1)");
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        Intrinsics.checkNotNullExpressionValue(type.toLowerCase(locale), "this as java.lang.String).toLowerCase(locale)");
        String subtype = typeSubtype.group(2);
        Intrinsics.checkNotNullExpressionValue(subtype, "typeSubtype.group(2)");
        Intrinsics.checkNotNullExpressionValue(subtype.toLowerCase(locale), "this as java.lang.String).toLowerCase(locale)");
        ArrayList<String> parameters = new ArrayList<>();
        Matcher parameter = Pattern.compile(";\\s*(?:([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)=(?:([a-zA-Z0-9-!#$%&'*+.^_`{|}~]+)|\"([^\"]*)\"))?").matcher(text);
        // Parameters are matched one at a time from where the previous match ended, and each must
        // begin with ';'. Example: for "text/plain; charset=utf-8", "; charset=utf-8" matches once
        // and pos reaches the end.
        int pos = typeSubtype.end();
        while (pos < text.length()) {
            parameter.region(pos, text.length());
            if (!parameter.lookingAt()) {
                String rest = text.substring(pos);
                Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String).substring(startIndex)");
                throw new IllegalArgumentException(("Parameter is not formatted correctly: \"" + rest + "\" for: \"" + text + '\"').toString());
            }
            String name = parameter.group(1);
            // A bare ';', optionally followed by whitespace, matches with no name and is simply
            // stepped over.
            if (name == null) {
                pos = parameter.end();
            } else {
                String value = parameter.group(2);
                if (value == null) {
                    value = parameter.group(3);
                } else if (StringsKt.startsWith(value, "'", false) && value.endsWith("'") && value.length() > 2) {
                    value = value.substring(1, value.length() - 1);
                    Intrinsics.checkNotNullExpressionValue(value, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                }
                parameters.add(name);
                parameters.add(value);
                pos = parameter.end();
            }
        }
        return MediaType.get(text);
    }

    /**
     * Returns true only for an AssertionError that has a cause and whose message contains
     * "getsockname failed".
     */
    public static final boolean isGetsocknameError(AssertionError assertionError) {
        Logger logger = Logger.getLogger("okio.Okio");
        if (assertionError.getCause() != null) {
            String message = assertionError.getMessage();
            if (message != null ? StringsKt.contains(message, "getsockname failed", false) : false) {
                return true;
            }
        }
        return false;
    }

    // "sha256/" + base64 of the SHA-256 hash of the certificate's public key
    public static String pinSha256(X509Certificate certificate) throws NoSuchAlgorithmException {
        // The hash covers the key's DER-encoded SubjectPublicKeyInfo and is written as standard
        // padded Base64.
        StringBuilder builder = new StringBuilder("sha256/");
        byte[] encoded = certificate.getPublicKey().getEncoded();
        Intrinsics.checkNotNullExpressionValue(encoded, "publicKey.encoded");
        int length = encoded.length;
        Objects.checkFromIndexSize(0, length, encoded.length);
        byte[] keyBytes = Arrays.copyOf(encoded, length);
        ByteString key = new ByteString(keyBytes);
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(keyBytes, 0, key.size());
        byte[] hash = messageDigest.digest();
        Intrinsics.checkNotNull(hash);
        byte[] map = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.UTF_8);
        Intrinsics.checkNotNullParameter(map, "map");
        // The output is rounded up to whole 4-character groups: a 32-byte SHA-256 digest gives
        // (32+2)/3*4 = 44 characters.
        byte[] out = new byte[((hash.length + 2) / 3) * 4];
        // For 32 bytes, the full 3-byte groups end at 30, leaving 2 bytes for the tail.
        int end = hash.length - (hash.length % 3);
        int outIndex = 0;
        for (int index = 0; index < end; index += 3) {
            byte b0 = hash[index];
            byte b1 = hash[index + 1];
            byte b2 = hash[index + 2];
            // Each 3 bytes are split into four 6-bit indices into the alphabet.
            out[outIndex] = map[(b0 & 255) >> 2];
            out[outIndex + 1] = map[((b0 & 3) << 4) | ((b1 & 255) >> 4)];
            out[outIndex + 2] = map[((b1 & 15) << 2) | ((b2 & 255) >> 6)];
            out[outIndex + 3] = map[b2 & 63];
            outIndex += 4;
        }
        int rest = hash.length - end;
        // A 1-byte tail is padded with two '=' characters (byte 61); a 2-byte tail is padded with
        // one.
        if (rest == 1) {
            byte b0 = hash[end];
            out[outIndex] = map[(b0 & 255) >> 2];
            out[outIndex + 1] = map[(b0 & 3) << 4];
            out[outIndex + 2] = 61;
            out[outIndex + 3] = 61;
        } else if (rest == 2) {
            byte b0 = hash[end];
            byte b1 = hash[end + 1];
            out[outIndex] = map[(b0 & 255) >> 2];
            out[outIndex + 1] = map[((b0 & 3) << 4) | ((b1 & 255) >> 4)];
            out[outIndex + 2] = map[(b1 & 15) << 2];
            out[outIndex + 3] = 61;
        }
        Charset charset = Charsets.UTF_8;
        builder.append(new String(out, charset));
        return builder.toString();
    }

    /**
     * The listener is attached before show() so it sees the first onShow; the shown dialog is
     * returned to the caller.
     */
    public static AlertDialog showFontDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogFontListener(dialog));
        dialog.show();
        return dialog;
    }

    public static IntProgression toProgression(IntRange range, int step) {
        Intrinsics.checkNotNullParameter(range, "<this>");
        boolean positive = step > 0;
        Integer boxedStep = step;
        if (!positive) {
            throw new IllegalArgumentException("Step must be positive, was: " + boxedStep + ".");
        }
        // The step must be greater than 0. Its sign follows the range's step: when that is 0 or
        // less, the step is negated.
        return IntProgression.Companion.fromClosedRange(range.getFirst(), range.getLast(), range.getStep() <= 0 ? -step : step);
    }

    /**
     * Converts the half-open [start, endExclusive) to a closed IntRange; for example, (2, 5) gives
     * 2..4. An endExclusive of Integer.MIN_VALUE would underflow when 1 is subtracted, so it
     * yields the empty range instead.
     */
    public static IntRange toRange(int start, int endExclusive) {
        if (endExclusive > Integer.MIN_VALUE) {
            return new IntRange(start, endExclusive - 1);
        }
        return IntRange.Companion.getEMPTY();
    }
}
