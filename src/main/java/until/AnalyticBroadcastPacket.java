/*
 * Splits a scan record, first turned into hex, into its length-prefixed pieces and returns them
 * without their length bytes; each call replaces the static list with a new one.
 */
package until;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AnalyticBroadcastPacket {
	private static List<String> list;

	public static List<String> AnalyticBroadcast(byte[] scanRecord) {
		String st1;
		String st2;
		int i;
		String sb21 = ConversionCharacter.bytesToHexString(scanRecord);
		list = new ArrayList<String>();
		String sb22 = "";
		String sb2 = "";
		st1 = "";
		st2 = "";
		Log.i("xml", "bytesToHexString:" + sb21);
		while (sb22.length() < sb21.length()) {
			if (st1.equals("")) {
				i = 0;
			} else {
				// sb22 grows by each length byte and piece read, so its length is the offset of
				// the next length byte.
				i = sb22.length();

			}

			st1 = sb21.subSequence(i, i + 2).toString();
			Log.i("xml", "st1:" + st1);
			int hexLong = Integer.parseInt(st1, 16);// 16进制转int
			if (i == 0) {
				st2 = sb21.substring(2, 2 + hexLong * 2);
			} else {

				st2 = sb21.substring(i + 2, i + 2 + hexLong * 2);
			}
			// A zero length stops the loop before anything is added, e.g. 02AABB00 returns only
			// AABB.
			if (hexLong == 0) {
				break;
			}
			list.add(st2);
			sb22 = sb22 + st1 + st2;
		}
	return list;
	}
}
