/*
 * Masks each byte to 0..255 before formatting, so -1 becomes ff and every byte yields exactly two
 * digits.
 */
package until;

/**
 * 字节与十六进制字符串的转换
 */
public class ConversionCharacter {

	/** 小写十六进制，每字节两位，无分隔；null 或空数组返回 null */
	public static String bytesToHexString(byte[] src) {
		if (src == null || src.length == 0) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (byte b : src) {
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}
}
