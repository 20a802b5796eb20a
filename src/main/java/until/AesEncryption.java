/*
 * Reads the key as 32 hex digits, two per byte, and encrypts exactly the first 16 token bytes; a
 * short key or token throws inside the try and yields null.
 */
package until;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 锁的加密：用锁的16字节密钥(十六进制)对令牌做 AES-128/ECB/NoPadding 加密，得到一块16字节的密文。
 */
public class AesEncryption {

	/** 失败(密钥或令牌不对)时返回 null */
	public static byte[] encrypt(byte[] token, String hexKey) {
		try {
			byte[] key = new byte[16];
			for (int i = 0; i < 16; i++) {
				key[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(token, 0, 16);
		} catch (Exception e) {
			return null;
		}
	}
}
