/*
 * Computes a SHA-1 digest of a string as lowercase hex: sha1Hash hashes the text, passes the
 * 20-byte digest to toHex, and logs and returns null on any exception.
 */
package com.lanmetra.util.hash;

import android.util.Log;

import java.security.MessageDigest;

public class HashGenerator 
{
	public static String sha1Hash(String text) 
	{
		String sha1 = null;
	
		try 
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// ISO-8859-1 gives one byte per char, so text.length() matches the byte count.
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			byte[] sha1hash = md.digest();
			sha1 = toHex(sha1hash);
		} 
		catch (Exception e) 
		{
			Log.e("HashGenerator", "Error hashing text: " + e.toString());
			sha1 = null;
		}
	
		return sha1;
	} 
	
	private static String toHex(byte[] buf) 
	{
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < buf.length; i++) 
		{
			int j = ((int) buf[i] >>> 4) & 0x0F;
			int num_loops = 0;
			// Two passes per byte, high nibble first; byte 0xAB gives 'a' then 'b', so output is
			// 40 characters.
			do 
			{
				if (0 <= j && j <= 9) 
				{
					strbuf.append((char) (j + 0x30));
				}
				else 
				{
					strbuf.append((char) (j - 10 + 0x61));
				}
				j = (int) buf[i] & 0x0F;
				num_loops++;
			} while (num_loops < 2);
		}
	
		return strbuf.toString();
	}
}
