/*
 * Checks CryptoLibrary's encrypt against the JDK's MIME Base64 encoder and its decrypt by round
 * trip, for every input length from 0 to 239 bytes, then runs its main and looks for a known
 * decrypted line in what it prints.
 */
package com.pelrator.pg.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import org.junit.Test;

public class CryptoLibraryTest
{

	/**
	 * Gives the same bytes on every call, so encrypt and decrypt can be compared with fresh
	 * copies; index 7 gives 7*37+11 = 270, kept as byte 14.
	 */
	static byte[] sample(int length)
	{
		byte bytes[] = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = (byte) (i * 37 + 11);
		return bytes;
	}

	@Test
	public void encryptPadsAndBreaksLinesAt76()
	{
		// both padding cases, also where they fall at a line's end, over up to four lines
		for (int length = 0; length < 240; length++)
			assertEquals(Base64.getMimeEncoder().encodeToString(sample(length)), CryptoLibrary.encrypt(sample(length)));
	}

	@Test
	public void decryptSkipsLineBreaksAndRoundTrips()
	{
		// from 58 bytes on, the text holds CRLF line breaks
		for (int length = 0; length < 240; length++)
			assertArrayEquals(sample(length), CryptoLibrary.decrypt(CryptoLibrary.encrypt(sample(length))));
	}

	@Test
	public void demoPrintsDecryptedSample()
	{
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Output goes to a buffer while main runs, and the finally block restores System.out even
		// if main throws.
		System.setOut(new PrintStream(printed));
		try
		{
			CryptoLibrary.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("DECRYPTED------------>>80|TPA123456789|1028.53|9323888271"));
	}
}
