/*
 * Derives a lock state string from a device name and its scan record: names containing "Sk" are
 * read from the fourth advertising payload, names containing "Slock" from the second, using
 * AnalyticBroadcastPacket for the split.
 */
package bluetoothbroadcast;

import android.util.Log;

import java.util.List;

/**
 * Analyze the Broadcast data for current lock state
 *
 */
public class JudgingBroadcastState {
	/**
	 * Found anew for each packet: a name with neither prefix, an unparsable packet or a code
	 * outside 0 to 2 returns null.
	 */
	private static String LockState = null;

	public static String JudgmentState(String stname, byte[] scanRecord) {
		LockState = null;
		Log.i("xml", "stname"+stname);
		if (stname.contains("Sk")) {
			List<String> AnalyticBroadcast = AnalyticBroadcastPacket
					.AnalyticBroadcast(scanRecord);
			if (AnalyticBroadcast.size() < 4) {
				return LockState;
			}
			String substring = AnalyticBroadcast.get(3);
			if (substring.equals("")
					|| substring.equals(null)
					|| substring.length() < 12) {
				return LockState;
			}
			int lockState;
			try {
				// Hex characters 10 and 11 of the payload are read as a decimal number, so
				// "aabbccddee01" gives 1 and "Sk,1", while a pair such as "0a" throws and yields
				// null.
				lockState = Integer.parseInt(substring.subSequence(10, 12).toString());
			} catch (NumberFormatException e) {
				return LockState;
			}
			switch (lockState) {
			case 0:
				LockState = "Sk,0";
				break;
			case 1:
				LockState = "Sk,1";
				break;
			case 2:
				LockState = "Sk,2";
				break;

			default:
				break;
			}

		} else if (stname.contains("Slock")) {
			List<String> AnalyticBroadcast = AnalyticBroadcastPacket.AnalyticBroadcast(scanRecord);
			if (AnalyticBroadcast.size() < 2) {
				return LockState;
			}
			String temp = AnalyticBroadcast.get(1);
			Log.i("xml", "门禁111"+AnalyticBroadcast.get(1));
			// Any non-empty second payload maps to "Slock,0" when it contains "10ff" and to
			// "Slock,1" otherwise; an empty one leaves null.
			if(!temp.equals("") && !temp.equals(null) && temp.contains("10ff")){
				LockState="Slock,0";
			}else if(!temp.equals("") && !temp.equals(null) && !temp.contains("10ff")){
				LockState="Slock,1";
			}
		}
		return LockState;
	}

}
