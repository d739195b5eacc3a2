/*
 * Low-level okio Buffer helpers. readLine reads one line ending at a known newline index. select
 * matches the buffer's leading bytes against an Options trie by walking the circular segment list
 * from head, reading without consuming anything.
 */
package buffer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import okio.Buffer;
import okio.Options;
import okio.Segment;

import java.io.EOFException;
import java.nio.charset.Charset;

public abstract class BufferUtils {

    /**
     * Lowercase hex alphabet as UTF-8 bytes, indexed by nibble value.
     */
    public static final byte[] HEX_DIGITS;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        HEX_DIGITS = bytes;
    }

    // reads up to the newline at the given index, dropping "\r\n" or "\n"
    public static final String readLine(long newline, Buffer buffer) throws EOFException {
        String line;
        Charset charset = Charsets.UTF_8;
        // Example: for buffer "ab\r\n" with newline 3, byte 2 is 13, so "ab" is read and two bytes
        // are skipped. With newline 0 the carriage-return check is skipped, an empty line is read
        // and one byte is dropped.
        if (newline > 0) {
            long beforeNewline = newline - 1;
            if (buffer.getByte(beforeNewline) == 13) {
                line = buffer.readString(beforeNewline, charset);
                buffer.skip(2L);
                return line;
            }
        }
        line = buffer.readString(newline, charset);
        buffer.skip(1L);
        return line;
    }

    // walks the options trie over the buffer's segments; -1 for no match,
    // -2 when the buffer ends before a decision and truncation is selected
    public static final int select(Buffer buffer, Options options, boolean selectTruncated) {
        Intrinsics.checkNotNullParameter(options, "options");
        Segment head = buffer.head;
        if (head != null) {
            byte[] data = head.data;
            int pos = head.pos;
            int limit = head.limit;
            // Each trie node begins with two ints: a scan-or-select count, then the index of an
            // option ending at this node, or -1. The node's body follows them.
            int[] trie = options.getTrie$okio();
            Segment segment = head;
            int prefixIndex = -1;
            int triePos = 0;
            outer: while (true) {
                int prefixAt = triePos + 1;
                int scanOrSelect = trie[triePos];
                triePos += 2;
                int possiblePrefixIndex = trie[prefixAt];
                // The longest option matched so far is remembered as the fallback result.
                if (possiblePrefixIndex != -1) {
                    prefixIndex = possiblePrefixIndex;
                }
                // Checked after the prefix update, so an option completed exactly at the buffer's
                // end still counts.
                if (segment == null) {
                    break;
                }
                int nextPos;
                int nextStep;
                if (scanOrSelect < 0) {
                    // A negative count marks a scan node: its body is -count bytes that must all
                    // match in order, followed by one next step.
                    int scanEnd = scanOrSelect * -1 + triePos;
                    while (true) {
                        nextPos = pos + 1;
                        int value = data[pos] & 0xff;
                        int next = triePos + 1;
                        if (value != trie[triePos]) {
                            return prefixIndex;
                        }
                        boolean scanComplete = next == scanEnd;
                        // The segments form a ring, so wrapping back to head means the buffer is
                        // exhausted.
                        if (nextPos == limit) {
                            Intrinsics.checkNotNull(segment);
                            segment = segment.next;
                            Intrinsics.checkNotNull(segment);
                            nextPos = segment.pos;
                            data = segment.data;
                            limit = segment.limit;
                            if (segment == head) {
                                // Running out mid-scan means the answer depends on bytes not yet
                                // buffered.
                                if (!scanComplete) {
                                    break outer;
                                }
                                segment = null;
                            }
                        }
                        if (scanComplete) {
                            nextStep = trie[next];
                            break;
                        }
                        pos = nextPos;
                        triePos = next;
                    }
                } else {
                    // A non-negative count marks a select node: count byte values followed by
                    // count next steps, chosen by the current byte.
                    nextPos = pos + 1;
                    int value = data[pos] & 0xff;
                    int selectEnd = triePos + scanOrSelect;
                    while (true) {
                        // No value matched, so the result falls back to the last prefix.
                        if (triePos == selectEnd) {
                            return prefixIndex;
                        }
                        if (value == trie[triePos]) {
                            nextStep = trie[triePos + scanOrSelect];
                            if (nextPos == limit) {
                                segment = segment.next;
                                Intrinsics.checkNotNull(segment);
                                nextPos = segment.pos;
                                data = segment.data;
                                limit = segment.limit;
                                if (segment == head) {
                                    segment = null;
                                }
                            }
                            break;
                        }
                        triePos++;
                    }
                }
                // A non-negative step is the index of the matched option; a negative step is the
                // negated trie position of the next node.
                if (nextStep >= 0) {
                    return nextStep;
                }
                triePos = -nextStep;
                pos = nextPos;
            }
            // Reached when the trie needs more bytes than are buffered: returns -2 when truncation
            // is selected, otherwise the longest prefix.
            if (selectTruncated) {
                return -2;
            }
            return prefixIndex;
        }
        // An empty buffer has no head, so nothing can match.
        if (!selectTruncated) {
            return -1;
        }
        return -2;
    }
}
