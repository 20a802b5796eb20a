/*
 * Holds five four-character string codes for device kinds, each a two-digit group followed by 01.
 */
package fensanix.util;

public interface DeviceCategory {
	
	public static String Lock = "0101";// 锁
	public static String Entrance = "0201";// 门禁
	public static String Motor = "0301";
	public static String Indoor_Lock = "0401";
	public static String Hotel_Lock = "0501";

}
