/*
 * Removes Romanian diacritics from text and restores them later. encode turns each of ten marked
 * letters into its plain base letter and records each letter's positions in a compact byte array.
 * decode writes the marked letters back at those positions. encode clears and refills the
 * instance's lists and flag on every call, so each instance holds state for one call at a time.
 * Text with no marked letter comes back unchanged with null position data, and decode returns such
 * text as it is.
 */
package ro.belvino.billing;

import java.util.ArrayList;
import java.util.List;

public final class DiacriticCodec {
    /**
     * The two arrays are parallel: entry i of cedillaChars becomes entry i of plainChars, and i is
     * the byte stored as a group's char index. Because ă and â both become 'a', only the position
     * data tells them apart.
     */
    private static final char[] cedillaChars = {'ș', 'Ș', 'ț', 'Ț', 'ă', 'Ă', 'î', 'Î', 'â', 'Â'};
    private static final char[] plainChars = {'s', 'S', 't', 'T', 'a', 'A', 'i', 'I', 'a', 'A'};

    private boolean noDiacritics = true;
    /**
     * One list per entry of cedillaChars, holding that letter's text positions in ascending order;
     * encode fills the lists and serialize reads them.
     */
    private final List<Integer>[] positions;

    @SuppressWarnings("unchecked")
    public DiacriticCodec() {
        positions = new List[cedillaChars.length];
        for (int i = 0; i < positions.length; ++i) {
            positions[i] = new ArrayList<>();
        }
    }

    // Encoded data is a sequence of groups: char index, 16-bit count, then count 16-bit positions.
    public static String decode(final String plainText, final byte[] encodedPositions) {
        // Null data is what encode returns when nothing was replaced.
        if (null == encodedPositions) {
            return plainText;
        }
        final char[] chars = new char[plainText.length()];
        plainText.getChars(0, plainText.length(), chars, 0);
        int count, idx = 0;
        do {
            final char c = cedillaChars[encodedPositions[idx++]];
            // The count is read big-endian as an unsigned 16-bit value; bytes 0x01,0x02 give 258.
            for (count = ((encodedPositions[idx++] & 0xFF) << 8) | (encodedPositions[idx++] & 0xFF); count-- > 0; idx += 2) {
                final int position = ((encodedPositions[idx] & 0xFF) << 8) | (encodedPositions[idx + 1] & 0xFF);
                // A position past the end means the data does not belong to this text, so the
                // plain text is returned rather than a partly restored one.
                if (position >= chars.length) {
                    return plainText;
                }
                chars[position] = c;
            }
        } while (idx < encodedPositions.length);
        return new String(chars);
    }

    /**
     * Each non-empty list takes 3 header bytes plus 2 bytes per position. For example, ș at 0 and
     * 5 gives 7 bytes: 0 | 0,2 | 0,0 | 0,5.
     */
    private byte[] serialize() {
        int encodedPositionsSize = 0;
        for (int i = 0; i < positions.length; ++i) {
            if (!positions[i].isEmpty()) {
                encodedPositionsSize += 2 * positions[i].size() + 3;
            }
        }
        final byte[] encodedPositions = new byte[encodedPositionsSize];
        int idx = 0;
        // A byte index is enough because there are only ten lists, and the index is written
        // directly as the group's first byte.
        for (byte i = 0; i < positions.length; ++i) {
            if (!positions[i].isEmpty()) {
                encodedPositions[idx++] = i;
                encodedPositions[idx++] = (byte) (positions[i].size() >>> 8);
                encodedPositions[idx++] = (byte) (positions[i].size());
                for (int position : positions[i]) {
                    // encode records only positions below 65535, so each fits in 16 bits.
                    encodedPositions[idx++] = (byte) (position >>> 8);
                    encodedPositions[idx++] = (byte) position;
                }
            }
        }
        return encodedPositions;
    }

    public final EncodedText encode(final String text) {
        // Resets the flag and all lists, so state from an earlier call does not leak into this
        // one.
        noDiacritics = true;
        for (List<Integer> pos : positions) {
            pos.clear();
        }
        // Letters are replaced in this copy; because each char fills one slot, position equals the
        // loop index.
        final char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int position = 0;
        for (char c : chars) {
            int idx;
            switch (c) {
                case 'ș':
                    idx = 0;
                    break;
                case 'Ș':
                    idx = 1;
                    break;
                case 'ț':
                    idx = 2;
                    break;
                case 'Ț':
                    idx = 3;
                    break;
                case 'ă':
                    idx = 4;
                    break;
                case 'Ă':
                    idx = 5;
                    break;
                case 'î':
                    idx = 6;
                    break;
                case 'Î':
                    idx = 7;
                    break;
                case 'â':
                    idx = 8;
                    break;
                case 'Â':
                    idx = 9;
                    break;
                default:
                    idx = -1;
                    break;
            }
            // A letter at 65535 or beyond stays as it is: its position, and the count of a list
            // that holds it, would not fit in 16 bits.
            if (idx >= 0 && position < 0xFFFF) {
                chars[position] = plainChars[idx];
                positions[idx].add(position);
                noDiacritics = false;
            }
            ++position;
        }
        // With no replacement the original string is returned with null data. This also covers
        // text whose marked letters all sit at position 65535 or later.
        return noDiacritics ? new EncodedText(text, null) : new EncodedText(new String(chars), serialize());
    }

    /**
     * Pairs the plain text with its position data for decode; positionData is null when there is
     * nothing to restore.
     */
    public final class EncodedText {
        public final String text;
        public final byte[] positionData;

        public EncodedText(final String aText, final byte[] anEncodedPositions) {
            text = aText;
            positionData = anEncodedPositions;
        }
    }
}
