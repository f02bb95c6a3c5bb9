/*
 * Encodes bytes to standard Base64 text and decodes it back, either writing to an OutputStream or
 * returning a byte array. The constructor fills decodeTable from encodeTable, so both directions
 * share one alphabet. Encoding converts full three-byte groups in a loop, then the one- or
 * two-byte tail with padding. Decoding trims trailing whitespace and decodes every four-character
 * group before the last one, skipping whitespace between characters. It hands the last four
 * characters to decodeQuad, which reads the padding. The array methods wrap any failure in
 * EncodeException or DecodeException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec extends Codec {

    /**
     * BASE 64 encode byte array
     */
    protected final byte[] encodeTable = new byte[]{
            (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G',
            (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N',
            (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U',
            (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
            (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p',
            (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w',
            (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+',
            (byte) '/'};

    /**
     * BASE 64 pad character
     */
    protected byte padByte = (byte) '=';

    /**
     * BASE 64 decode byte array
     */
    protected final byte[] decodeTable = new byte[128];

    /**
     * Creates a codec with an initialised decode table
     */
    public Base64Codec() {
        // Must run before any decode call; entries for characters outside the alphabet stay 0.
        initDecodeTable();
    }

    /**
     * Decodes the last quad and returns number of decoded bytes
     *
     * @return 1, 2 or 3
     */
    private int decodeQuad(OutputStream output,
                           char X, char Y, char Z, char W)
            throws IOException {
        int outChars = 3;
        // The padding decides the count: 'xx==' yields 1 byte, 'xxx=' yields 2, and four alphabet
        // characters yield 3. OutputStream.write(int) keeps only the low eight bits, so bits
        // shifted above them drop out.
        if (Z == padByte) {
            outChars = 1;
            // Example 'TQ==': T maps to 19 and Q to 16, so (19 << 2) | (16 >> 4) = 76 | 1 = 77,
            // the byte 'M'.
            output.write((decodeTable[X] << 2) | (decodeTable[Y] >> 4));
        } else if (W == padByte) {
            outChars = 2;
            byte x = decodeTable[X];
            byte y = decodeTable[Y];
            byte z = decodeTable[Z];
            output.write((x << 2) | (y >> 4));
            output.write((y << 4) | (z >> 2));
        } else {
            byte x = decodeTable[X];
            byte y = decodeTable[Y];
            byte z = decodeTable[Z];
            byte w = decodeTable[W];
            output.write((x << 2) | (y >> 4));
            output.write((y << 4) | (z >> 2));
            output.write((z << 6) | w);
        }
        return outChars;
    }

    /**
     * Returns index of the next non whitespace char in data, looking
     * from index up to to
     */
    private int skipWhitespace(byte[] data, int index, int to) {
        // Stops at to even when whitespace continues, so it returns to when everything up to to is
        // whitespace.
        while (index < to && isWhitespace((char) data[index])) {
            ++index;
        }
        return index;
    }

    private boolean isWhitespace(char ch) {
        return ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ';
    }

    /**
     * Encode data starting from index of given length
     *
     * @param data   bytes to encode
     * @param index  initial index for data
     * @param length number of bytes to encode
     * @return number of bytes written
     */
    public int encode(byte[] data, int index, int length, OutputStream output) throws IOException {
        // Example, length 5: remaining is 2 and to is index + 3, so the loop encodes one group and
        // case 2 adds one more quad ending in a single pad.
        int remaining = length % 3;
        int to = index + (length - remaining);
        for (int i = index; i < to; i = i + 3) {
            // & 0xFF turns the signed byte into 0..255, so >>> shifts in zeros rather than sign
            // bits.
            int x = data[i] & 0xFF;
            int y = data[i + 1] & 0xFF;
            int z = data[i + 2] & 0xFF;
            // Worked group 'Man' (77, 97, 110): the four indexes are 19, 22, 5 and 46, which give
            // 'TWFu'.
            output.write(encodeTable[(x >>> 2) & 0x3F]);
            output.write(encodeTable[((x << 4) | (y >>> 4)) & 0x3F]);
            output.write(encodeTable[((y << 2) | (z >>> 6)) & 0x3F]);
            output.write(encodeTable[z & 0x3F]);
        }
        switch (remaining) {
            case 1: {
                // index + (to - index) is just to, the first byte after the full groups.
                int x = data[index + (to - index)] & 0xFF;
                output.write(encodeTable[(x >>> 2) & 0x3F]);
                // The low four bits of x become the high bits of the second index, and two pads
                // fill the quad, e.g. 'M' gives 'TQ=='.
                output.write(encodeTable[(x << 4) & 0x3F]);
                output.write(padByte);
                output.write(padByte);
                break;
            }
            case 2: {
                int x = data[index + (to - index)] & 0xFF;
                int y = data[index + (to - index) + 1] & 0xFF;
                output.write(encodeTable[(x >>> 2) & 0x3F]);
                output.write(encodeTable[((x << 4) | (y >>> 4)) & 0x3F]);
                output.write(encodeTable[((y << 2)) & 0x3F]);
                output.write(padByte);
                break;
            }
        }
        // Four characters per full group plus four for a padded tail; for length 5 that is 4 + 4 =
        // 8, matching ((5 + 2) / 3) * 4.
        return (length - remaining) / 3 * 4 + (remaining == 0 ? 0 : 4);
    }

    protected void initDecodeTable() {
        for (int i = 0; i < encodeTable.length; ++i) {
            // The index is the character's code and the value its position in encodeTable, so
            // decodeTable['a'] is 26 and decodeTable['/'] is 63.
            decodeTable[encodeTable[i]] = (byte) i;
        }
    }

    public byte[] encode(byte[] bytes) throws EncodeException {
        try {
            // Exact encoded size, e.g. 4 input bytes give (6 / 3) * 4 = 8, so the stream never has
            // to grow.
            int length = ((bytes.length + 2) / 3) * 4;
            ByteArrayOutputStream output = new ByteArrayOutputStream(length);
            encode(bytes, 0, bytes.length, output);
            return output.toByteArray();
        } catch (Exception e) {
            throw new EncodeException("", e);
        }
    }

    /**
     * Decodes data starting from index of given length
     *
     * @param data   to decode
     * @param index  initial index for data
     * @param length number of characters to decode
     * @return number of decoded bytes written
     */
    public int decode(
            byte[] data,
            int index,
            int length,
            OutputStream output)
            throws IOException {

        int to;
        int result = 0;
        int i = index;
        // Backs over trailing whitespace so that to ends just after the last non-whitespace
        // character; the four characters before it are taken as the final quad.
        for (to = index + length;
             to > index && isWhitespace((char) data[to - 1]); --to) ;
        // to4 marks where the final quad starts; the loop decodes only characters before it.
        int to4 = to - 4;
        i = skipWhitespace(data, i, to4);
        // Example 'TWFuTQ==': to is 8 and to4 is 4, the loop writes 3 bytes from 'TWFu', and
        // decodeQuad adds 1 for 'TQ==', 4 in all.
        while (i < to4) {
            byte X = decodeTable[data[i]];
            i = skipWhitespace(data, i + 1, to4);
            byte Y = decodeTable[data[i]];
            i = skipWhitespace(data, i + 1, to4);
            byte Z = decodeTable[data[i]];
            i = skipWhitespace(data, i + 1, to4);
            byte W = decodeTable[data[i]];
            output.write((X << 2) | (Y >> 4));
            output.write((Y << 4) | (Z >> 2));
            output.write((Z << 6) | W);
            i = skipWhitespace(data, i + 1, to4);
            result += 3;
        }
        return decodeQuad(
                output,
                (char) data[to - 4], (char) data[to - 3],
                (char) data[to - 2], (char) data[to - 1]) + result;
    }

    public byte[] decode(byte[] bytes) throws DecodeException {
        try {
            // Only an initial capacity: four characters decode to at most three bytes.
            int length = (bytes.length / 4) * 3;
            ByteArrayOutputStream output = new ByteArrayOutputStream(length);
            decode(bytes, 0, bytes.length, output);
            return output.toByteArray();
        } catch (Exception e) {
            // The message is the caught exception's text; the exception object itself is not kept.
            throw new DecodeException("" + e);
        }
    }
}
