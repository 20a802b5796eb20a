/*
 * Hashes the UTF-8 bytes and hex-encodes the 16-byte digest, so the result always has 32
 * characters; null text throws instead.
 */
package until;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5Util {

	/** 32位小写十六进制的 MD5(字符串按 UTF-8 取字节) */
	public static String MD532Lower(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return ConversionCharacter.bytesToHexString(digest);
	}
}
