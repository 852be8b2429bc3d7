/*
 * Converts bytes to lowercase two-digit hex text. bytesToHex joins byteToHex for each byte, so
 * {0x0A, -1} becomes "0aff" and an empty array gives "".
 */
package app.codec;

import java.nio.charset.Charset;

public class HexUtil {

	private final static Charset UTF_8 = Charset.forName("UTF-8");

	public static String byteToHex(byte b) {
		char[] Digit = { Character.forDigit((b >> 4) & 0xF, 16), Character.forDigit((b & 0xF), 16) };
		String hexStr = new String(Digit);
		return hexStr;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuffer md5str = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			md5str.append(byteToHex(bytes[i]));
		}
		return md5str.toString();
	}

}
