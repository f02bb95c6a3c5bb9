package unnamed;

import java.math.BigInteger;

/**
 * BigInteger utilities.
 */
public final class BigIntegers {

    /**
     * Return the passed in value as a byte array of the specified length,
     * padded with leading zeros or cut at the front as necessary.
     * 
     * @param value
     *            the value to be converted.
     * @param length
     *            the fixed length of the result.
     * @return a byte array of length {@code length}.
     */
    public static byte[] toFixedBytes(BigInteger value, int length) {

        // Big-endian two's complement; a positive value may carry a leading 0x00 sign byte.
        byte[] byteArray = value.toByteArray();

        if (byteArray.length != length) {

            byte[] tmp = new byte[length];

            // Example: three bytes into length 4 gives 00 b0 b1 b2; five bytes into length 4 keeps
            // the last four.
            if (byteArray.length < length) {

                System.arraycopy(byteArray, 0, tmp, length - byteArray.length, byteArray.length);

            } else {
                System.arraycopy(byteArray, byteArray.length - length, tmp, 0, length);
            }

            byteArray = tmp;
        }

        return byteArray;
    }
}
