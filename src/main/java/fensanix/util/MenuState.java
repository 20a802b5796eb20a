package fensanix.util;

/** 显示状态 隐藏中，隐藏，显示中，显示 */
public enum MenuState {
	HIDING, HIDDEN, SHOWING, SHOWN
}
