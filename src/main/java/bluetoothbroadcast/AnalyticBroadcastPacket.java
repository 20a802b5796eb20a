/*
 * Splits a BLE scan record, as hex text, into its length-prefixed advertising structures and
 * returns up to four payloads without their length bytes.
 */
package bluetoothbroadcast;

import java.util.ArrayList;
import java.util.List;

import until.ConversionCharacter;

/**
 * Broadcast Packet data analysis
 *
 */
public class AnalyticBroadcastPacket {
	private static List<String> list;

	/**
	 * 
	 * @return 广播数据封包
	 */
	public static List<String> AnalyticBroadcast(byte[] scanRecord) {
		String scan = ConversionCharacter.bytesToHexString(scanRecord);
		list = new ArrayList<String>();
		int length = 0;
		int index = 0;
		int time = 0;
		String substring;
		String CTime = "";
		String substring2 = "";
		while (CTime.length() <= scan.length()) {
			index = CTime.length();
			if (time == 0) {
				index = 0;
			}
			if (index + 2 > scan.length()) {
				break;
			}
			substring = scan.subSequence(index, index + 2).toString();
			length = Integer.parseInt(substring, 16);
			index += 2;
			if (index + length * 2 > scan.length()) {
				break;
			}
			substring2 = scan.substring(index, index + length * 2);
			// CTime holds every hex character consumed so far, so its length is the next read
			// offset; for "020106..." the first pass reads length 2, keeps "0106" and moves the
			// offset to 6.
			CTime = CTime + substring + substring2;
			list.add(substring2);
			if (list.size() == 4) {
				return list;
			}
			time = 1;
		}
		return list;
	}

}
