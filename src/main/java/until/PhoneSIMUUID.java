/*
 * Hashes the ANDROID_ID text into a name-based (MD5) UUID, so the same id always yields the same
 * string.
 */
package until;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * 本机的唯一标识：由 ANDROID_ID 得出的 UUID，同一台手机每次都一样，不需要运行时权限。
 */
public class PhoneSIMUUID {

	public static String GetSIMUUID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
	}
}
