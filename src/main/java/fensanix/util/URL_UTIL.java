package fensanix.util;

public class URL_UTIL {

	public static String serverUrl(){
		return "http://www.lockvendor.example/";
	}
	
	public static String httpUrl(){
		return "http://www.lockvendor.example/";
	}
}
