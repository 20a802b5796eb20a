/*
 * Pulls fixed fields out of hex record strings by character position and matches a colon-separated
 * MAC address against the one held in a record. The record holds the MAC bytes in reverse order,
 * so the colon form is split, its groups are joined last to first, and the result is compared with
 * characters 72 to 83.
 */
package fensanix.util;

import android.util.Log;

public class RecordOperate {
	
	public static String RecordSubstrUnlock(String str) {
		// Characters 62 and 63, one byte; the record must be at least 64 characters long or
		// substring throws.
		return str.substring(62, 64);
	}
	
	public static String RecordSubstrSet(String str) {
		return str.substring(62, 64);
	}
	
	public static String RecordSubstrValid(String str) {
		return str.substring(0, 84);
	}
	
	public static String RecordSubstrMac(String str) {
		return str.substring(72, 84);
	}

	 /** mac反转 **/ 
    public static String MacReverse(String mac) {
    	// For AA:BB:CC:DD:EE:FF this gives FFEEDDCCBBAA, the order held inside records.
    	String[] mac1 = mac.split(":");                                     
		StringBuffer buffer = new StringBuffer();                    
		for (int i = mac1.length - 1; i >= 0; i--) {                       
			buffer.append(mac1[i]);
		}
		String cMac = buffer.toString();
    	return cMac;
    }
	
	public static boolean JudgeSetUnlock(String mac, String recOrderStrMac) {
    	String[] mac1 = mac.split(":");                                     
		StringBuffer buffer = new StringBuffer();                    
		for (int i = mac1.length - 1; i >= 0; i--) {                       
			buffer.append(mac1[i]);
		}
		String cMac = buffer.toString();
		String macResult = RecordOperate.RecordSubstrMac(recOrderStrMac);
		return cMac.equals(macResult);
    }
	
	public static String ReturnSetUnlock(String mac, String recOrderStrMac) {
    	String[] mac1 = mac.split(":");                                     
		StringBuffer buffer = new StringBuffer();                    
		for (int i = mac1.length - 1; i >= 0; i--) {                       
			buffer.append(mac1[i]);
		}
		String cMac = buffer.toString();
		String macResult = RecordOperate.RecordSubstrMac(recOrderStrMac);
		Log.e("booltest", cMac+"--"+macResult+"--"+cMac.equals(macResult));
		// A MAC match returns the byte at characters 66 to 67; otherwise the byte at 62 to 63 is
		// returned.
		if(cMac.equals(macResult)) {
			return recOrderStrMac.substring(66, 68);
		}else {
			return recOrderStrMac.substring(62, 64);
		}		
    }
	
}
