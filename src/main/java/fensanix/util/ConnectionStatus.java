/*
 * Declares four plain enum constants for connection status, with no behaviour of their own.
 */
package fensanix.util;

/** 连接状态 */
public enum ConnectionStatus {
	Readflag, Readtoken, Switchon, Battery
}
