/*
 * Declares two string constants whose values equal their names.
 */
package fensanix.util;

/** 需求码类型 注册，重置密码 */
public interface RequireCodeType {
	public static String Register = "Register";
	public static String Resetpwd = "Resetpwd";
}
