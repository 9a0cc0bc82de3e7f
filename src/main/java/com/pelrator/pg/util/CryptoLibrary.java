/*
 * Converts between raw bytes and standard Base64 text, with encrypt and decrypt as inverse
 * operations that share the two lookup tables built in the static block. encrypt emits 4
 * characters per 3 bytes, adds a CRLF once a line would pass 76 characters, and pads a short tail
 * with '='. decrypt skips characters outside the alphabet, so those line breaks read back without
 * harm.
 */
package com.pelrator.pg.util;

public class CryptoLibrary
{

	public static byte[] decrypt(String s)
	{
		// S is in Base64 - 3 bytes converted to 4 characters
		s.trim();
		// Upper bound on output: every 4 characters give 3 bytes, and skipped characters only make
		// the real output shorter.
		byte decoded[] = new byte[(s.length() / 4) * 3];
		int state = 0;
		int bits = 0;
		int outPos = 0;
		int len = s.length();
		int padCount = 0;
		for (int idx = 0; idx < len; idx++)
		{
			char c = s.charAt(idx);
			// Characters above 255 lie outside the 256-entry table and are skipped.
			int value = c <= '\377' ? charToValue[c] : IGNORE;
			switch (value)
			{
				// Padding counts as value zero and falls through into default, so the last group
				// still completes; the extra zero bytes are cut after the loop.
				case PAD:
					value = 0;
					padCount++;

				default:
					switch (state)
					{
						case 0:
							bits = value;
							state = 1;
							break;

						case 1:
							bits = (bits << 6) | value;
							state = 2;
							break;

						case 2:
							bits = (bits << 6) | value;
							state = 3;
							break;

						// The fourth character completes 24 bits, written high byte first; "TWE="
						// gives values 19, 22, 4, 0 and bytes 0x4D 0x61 0x00.
						case 3:
							bits = (bits << 6) | value;
							decoded[outPos + 2] = (byte) bits;
							bits >>>= 8;
							decoded[outPos + 1] = (byte) bits;
							bits >>>= 8;
							decoded[outPos] = (byte) bits;
							outPos += 3;
							state = 0;
							break;
					}
					break;

				case IGNORE:
					// characters outside the alphabet are skipped
					break;
			}
		}

		// One byte is dropped per '=' seen; for "TWE=" outPos goes from 3 to 2, giving {0x4D,
		// 0x61}.
		outPos -= padCount;
		if (decoded.length != outPos)
		{
			byte trimmed[] = new byte[outPos];
			System.arraycopy(decoded, 0, trimmed, 0, outPos);
			return trimmed;
		}
		else
		{
			return decoded;
		}
	}

	public static String encrypt(byte bytes[])
	{
		// Capacity is 4 characters per started 3-byte group plus 2 per CRLF; 60 bytes give 80
		// characters and one break, so 82.
		int len = ((bytes.length + 2) / 3) * 4;
		if (len > 0)
			len += ((len - 1) / 76) * 2;
		StringBuffer out = new StringBuffer(len);

		int charLen = 0;
		int i = 0;
		int end = (bytes.length / 3) * 3;
		int rest = bytes.length - end;
		for (; i < end; i += 3)
		{
			charLen += 4;
			// charLen is the current line length including this group; past 76, a CRLF starts a
			// new line that holds only this group.
			if (charLen > 76)
			{
				out.append("\r\n");
				charLen = 4;
			}
			int a = bytes[i + 0] & 255;
			a <<= 8;
			a |= bytes[i + 1] & 255;
			a <<= 8;
			a |= bytes[i + 2] & 255;

			int p3 = a & 63;
			a >>>= 6;
			int p2 = a & 63;
			a >>>= 6;
			int p1 = a & 63;
			a >>>= 6;
			int p0 = a & 63;

			out.append(valueToChar[p0]);
			out.append(valueToChar[p1]);
			out.append(valueToChar[p2]);
			out.append(valueToChar[p3]);
		}

		switch (rest)
		{
			case 2:
				charLen += 4;
				if (charLen > 76)
				{
					out.append("\r\n");
				}
				// The two leftover bytes are encoded with a zero third byte through the full-group
				// path, and 3 characters are kept; {0x4D, 0x61} becomes "TWE=".
				byte finalByteChars[] = new byte[3];
				finalByteChars[0] = bytes[end];
				finalByteChars[1] = bytes[end + 1];
				String finalByte = encrypt(finalByteChars).substring(0, 3);
				out.append(finalByte);
				out.append("=");
				break;

			case 1:
				charLen += 4;
				if (charLen > 76)
				{
					out.append("\r\n");
					charLen = 0;
				}
				byte theRemainingByteChars[] = new byte[3];
				theRemainingByteChars[0] = bytes[end];
				// Only the first 2 characters depend on the single byte; "==" replaces the rest.
				String theRemainingByte = encrypt(theRemainingByteChars).substring(0, 2);
				out.append(theRemainingByte);
				out.append("==");
				break;
		}
		return out.toString();
	}

	static final char valueToChar[] = new char[64];
	static final int charToValue[] = new int[256];
	static final int IGNORE = -1;
	static final int PAD = -2;

	static
	{
		for (int j = 0; j <= 25; j++)
			valueToChar[j] = (char) (65 + j);

		for (int k = 0; k <= 25; k++)
			valueToChar[k + 26] = (char) (97 + k);

		for (int i = 0; i <= 9; i++)
			valueToChar[i + 52] = (char) (48 + i);

		valueToChar[62] = '+';
		valueToChar[63] = '/';
		for (int l = 0; l < 256; l++)
			charToValue[l] = IGNORE;

		for (int idx = 0; idx < 64; idx++)
			charToValue[valueToChar[idx]] = idx;

		charToValue['='] = PAD;
	}

	public static void main(String args[])
	{

		// The same literal goes to encrypt as raw bytes and to decrypt as Base64 text.
		String strReqParam1 = "ODB8VFBBMTIzNDU2Nzg5fDEwMjguNTN8OTMyMzg4ODI3MQ==";
		
		// ENCRYPT DEMO
		byte dataByte[] = strReqParam1.getBytes();
		String dataToSend = CryptoLibrary.encrypt(dataByte);
		System.out.println("ENCRYPTED------------>>" + dataToSend);
		
		// DECRYPT DEMO
		byte byteQS[] = CryptoLibrary.decrypt(strReqParam1);
		String strReqParam = new String(byteQS);
		strReqParam = strReqParam.trim();
		System.out.println("DECRYPTED------------>>" + strReqParam);
		// END DECRYPT DEMO
	}
}
