/*
 * Declares eight enum constants for password operation states, with no behaviour.
 */
package fensanix.util;

/** 密码状态 数量，读，写，删除，编辑，随机密码生成中，随机密码读取，随机密码数量 */
public enum PasswordStatus {
	Num, Reading, Writing, Deleting, Editing, Generating_Random, Reading_Random, Random_Num, 
}
