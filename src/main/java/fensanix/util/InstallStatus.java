/*
 * Declares two string constants whose values are their names in lower case.
 */
package fensanix.util;

/** 安装状态 replied已回应，pending未回应 */
public interface InstallStatus {
	public static String Replied = "replied";
	public static String Pending = "pending";
}
