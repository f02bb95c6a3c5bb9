/*
 * Encrypts and decrypts data in place with the XXTEA cipher, working on 32-bit words held in
 * longs. The byte-array methods split the data and a 16-byte key into four-byte words in the
 * chosen byte order, run btea, and pack the words back into bytes. The word-array methods differ
 * only in the sign of the count they pass.
 */
package com.tordefen.mobile.cobraserverlibrary.helpers;

public class XXTEACrypterDecrypter {

	public static int crypt(long[] buffer, int wordLen, long[] key) {
		return btea(buffer, wordLen, key);
	}

	public static int decrypt(long[] buffer, int wordLen, long[] key) {
		return btea(buffer, -wordLen, key);
	}

	public static byte[] crypt(byte[] srcBytes, byte[] key,
			boolean littleEndian) {
		// Rounds up to whole words: 5 bytes give (5 + 3) / 4 = 2 words, with the last three padded
		// bytes left zero.
		int numwords = (srcBytes.length + 3) / 4;
		byte[] alignedData = new byte[numwords * 4];
		System.arraycopy(srcBytes, 0, alignedData, 0, srcBytes.length);

		long[] dataLongs = byteArrayToIntArray(alignedData, 0, numwords,
				littleEndian);
		long[] keyWords = byteArrayToIntArray(key, 0, 4, littleEndian);
		// btea's status is dropped, so one to four bytes, a single word, come back as padded
		// plaintext. Empty input gives zero words, and btea throws when it reads v[0].
		crypt(dataLongs, numwords, keyWords);
		byte[] cryptedData = intArrayToByteArray(dataLongs, 0, numwords,
				littleEndian);
		return cryptedData;
	}

	public static byte[] decrypt(byte[] srcBytes, byte[] key,
			boolean littleEndian) {
		// No padding is done here, so srcBytes needs a length that is a multiple of four, or the
		// last word read runs past its end.
		int numwords = (srcBytes.length + 3) / 4;

		long[] dataLongs = byteArrayToIntArray(srcBytes, 0, numwords,
				littleEndian);
		long[] keyWords = byteArrayToIntArray(key, 0, 4, littleEndian);
		decrypt(dataLongs, numwords, keyWords);
		byte[] decryptedData = intArrayToByteArray(dataLongs, 0, numwords,
				littleEndian);
		return decryptedData;
	}

	/*
	 * n > 1 encrypts n words, n < -1 decrypts -n words; any other n leaves
	 * the buffer untouched and returns 1.
	 */
	private static int btea(long[] v, int n, long[] k) {
		// Java lacks unsigned 32-bit ints, so words live in longs and each result is masked with
		// 0xFFFFFFFF to wrap as unsigned 32-bit arithmetic does.
		long y = v[0];
		long sum = 0;
		// int literal, sign-extended to long
		long DELTA = 0x9e3779b9;
		long e;
		int p;
		if (n > 1) { /* Coding Part */
			long z = v[n - 1] & 0xFFFFFFFFl;
			// Longer blocks get fewer rounds: 2 words give 6 + 26 = 32 rounds, and 4 words give
			// 19.
			int q = 6 + 52 / n;
			while (q-- > 0) {

				sum = (sum & 0xFFFFFFFFl) + (DELTA & 0xFFFFFFFFl)
						& 0xFFFFFFFFl;
				// Bits 2 and 3 of sum, XORed with the low two bits of p, pick one of the four key
				// words.
				e = ((sum >> 2) & 3) & 0xFFFFFFFFl;
				for (p = 0; p < n - 1; p++) {
					y = v[p + 1] & 0xFFFFFFFFl;
					v[p] = (v[p] + (((z >> 5) & 0xFFFFFFFFl) ^ ((y << 2) & 0xFFFFFFFFl)))
							& 0xFFFFFFFFl;
					v[p] = (v[p] + (((y >> 3) & 0xFFFFFFFFl) ^ ((z << 4) & 0xFFFFFFFFl)
							^ ((0xFFFFFFFFl & sum) ^ (0xFFFFFFFFl & y)))) & 0xFFFFFFFFl;
					v[p] = (v[p] + ((k[(int) (((p & 3) ^ e) & 0xFFFFFFFFl)] ^ (0xFFFFFFFFl & z))
							& 0xFFFFFFFFl)) & 0xFFFFFFFFl;
					z = v[p] & 0xFFFFFFFFl;
				}
				// The last word wraps round to use the new v[0] as its right neighbour. Here p is
				// n - 1, which fixes its key index.
				y = v[0];

				v[n - 1] = (v[n - 1] + (((z >> 5) & 0xFFFFFFFFl) ^ ((y << 2) & 0xFFFFFFFFl)))
						& 0xFFFFFFFFl;
				v[n - 1] = (v[n - 1] + (((y >> 3) & 0xFFFFFFFFl) ^ ((z << 4) & 0xFFFFFFFFl)
						^ ((sum ^ y) & 0xFFFFFFFFl))) & 0xFFFFFFFFl;
				v[n - 1] = (v[n - 1] + (k[(int) (((p & 3) ^ e) & 0xFFFFFFFFl)] ^ (0xFFFFFFFFl & z)))
						& 0xFFFFFFFFl;
				z = v[n - 1] & 0xFFFFFFFFl;

			}
			return 0;
		}
		if (n < -1) {
			/* Decoding Part */
			n = -n;
			long z = v[n - 1] & 0xFFFFFFFFl;
			int q = 6 + 52 / n;
			// Starts from the sum encryption ended on, q times DELTA, and steps back one DELTA per
			// round, giving the same q rounds.
			for (sum = q * DELTA; sum != 0; sum = (0xFFFFFFFFl & sum)
					- (0xFFFFFFFFl & DELTA) & 0xFFFFFFFFl) {

				e = ((sum >> 2) & 3) & 0xFFFFFFFFl;
				for (p = n - 1; p > 0; p--) {
					z = v[p - 1] & 0xFFFFFFFFl;
					v[p] = (v[p] - (((z >> 5) & 0xFFFFFFFFl) ^ ((y << 2) & 0xFFFFFFFFl)))
							& 0xFFFFFFFFl;
					v[p] = (v[p] - ((y >> 3) ^ (z << 4) ^ (sum ^ y))) & 0xFFFFFFFFl;
					v[p] = (v[p] - (k[(int) (((p & 3) ^ e) & 0xFFFFFFFFl)] ^ (0xFFFFFFFFl & z)))
							& 0xFFFFFFFFl;
					y = v[p] & 0xFFFFFFFFl;
				}
				// Here p is 0, so v[0] takes key index e and wraps round to the last word as its
				// left neighbour.
				z = v[n - 1] & 0xFFFFFFFFl;

				v[0] = (v[0] - (((z >> 5) & 0xFFFFFFFFl) ^ ((y << 2) & 0xFFFFFFFFl)))
						& 0xFFFFFFFFl;
				v[0] = (v[0] - (((y >> 3) & 0xFFFFFFFFl) ^ ((z << 4) & 0xFFFFFFFFl)
						^ ((sum ^ y) & 0xFFFFFFFFl))) & 0xFFFFFFFFl;
				v[0] = (v[0] - (k[(int) (((p & 3) ^ e) & 0xFFFFFFFFl)] ^ (0xFFFFFFFFl & z)))
						& 0xFFFFFFFFl;
				y = v[0] & 0xFFFFFFFFl;

			}
			return 0;
		}
		return 1;
	}

	public static byte[] intToByteArray(long intValue, boolean littleEndian) {
		byte[] reply = new byte[4];
		if (littleEndian) {
			reply[0] = (byte) (intValue & 0xFF);
			reply[1] = (byte) ((intValue >> 8) & 0xFF);
			reply[2] = (byte) ((intValue >> 16) & 0xFF);
			reply[3] = (byte) ((intValue >> 24) & 0xFF);
		} else {
			reply[3] = (byte) (intValue & 0xFF);
			reply[2] = (byte) ((intValue >> 8) & 0xFF);
			reply[1] = (byte) ((intValue >> 16) & 0xFF);
			reply[0] = (byte) ((intValue >> 24) & 0xFF);
		}

		return reply;
	}

	public static void intToByteArray(long intValue, boolean littleEndian,
			byte[] destBuffer, int offset) {
		if (littleEndian) {
			destBuffer[offset] = (byte) (intValue & 0xFF);
			destBuffer[offset + 1] = (byte) ((intValue >> 8) & 0xFF);
			destBuffer[offset + 2] = (byte) ((intValue >> 16) & 0xFF);
			destBuffer[offset + 3] = (byte) ((intValue >> 24) & 0xFF);
		} else {
			destBuffer[offset + 3] = (byte) (intValue & 0xFF);
			destBuffer[offset + 2] = (byte) ((intValue >> 8) & 0xFF);
			destBuffer[offset + 1] = (byte) ((intValue >> 16) & 0xFF);
			destBuffer[offset] = (byte) ((intValue >> 24) & 0xFF);
		}
	}

	public static long byteArrayToInt(byte[] bytes, int offset,
			boolean littleEndian) {
		// The masks strip Java's byte sign extension. The top byte is widened to long before
		// shifting, so the result stays between 0 and 0xFFFFFFFF. Bytes 01 02 03 04 give
		// 0x04030201 little-endian and 0x01020304 big-endian.
		long reply = 0;

		if (littleEndian) {
			reply += (long) (bytes[offset] & 0xFF);
			reply += (long) (bytes[offset + 1] << 8 & 0xFF00);
			reply += (long) (bytes[offset + 2] << 16 & 0xFF0000);
			reply += (long) bytes[offset + 3] << 24 & 0xFF000000L;
		} else {
			reply += (long) (bytes[offset + 3] & 0xFF);
			reply += (long) (bytes[offset + 2] << 8 & 0xFF00);
			reply += (long) (bytes[offset + 1] << 16 & 0xFF0000);
			reply += (long) bytes[offset] << 24 & 0xFF000000L;
		}

		return reply;
	}

	public static long[] byteArrayToIntArray(byte[] src, int offset,
			int numWords, boolean littleEndian) {
		long[] reply = new long[numWords];
		for (int i = 0; i < numWords; i++) {
			reply[i] = byteArrayToInt(src, (i * 4 + offset), littleEndian);
		}

		return reply;
	}

	/**
	 * offset counts words in src, while the output always starts at byte 0.
	 */
	public static byte[] intArrayToByteArray(long[] src, int offset,
			int numWords, boolean littleEndian) {
		byte[] reply = new byte[numWords * 4];
		for (int i = 0; i < numWords; i++) {
			intToByteArray(src[i + offset], littleEndian, reply, i * 4);
		}

		return reply;
	}

	public static void intArrayToByteArray(long[] src, int offset,
			int numWords, boolean littleEndian, byte[] destArray, int destOffset) {
		for (int i = 0; i < numWords; i++) {
			intToByteArray(src[i + offset], littleEndian, destArray, i * 4
					+ destOffset);
		}
	}

}
