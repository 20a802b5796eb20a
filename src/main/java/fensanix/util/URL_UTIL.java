/*
 * Both methods return the same fixed server base address, ending in a slash.
 */
package fensanix.util;

public class URL_UTIL {

	public static String serverUrl(){
		return "https://www.lockvendor.example/";
	}
	
	public static String httpUrl(){
		return "https://www.lockvendor.example/";
	}
}
