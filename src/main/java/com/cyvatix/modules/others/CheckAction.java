/*
 * Contract for objects that hold, replace and invalidate a character array.
 */
package com.cyvatix.modules.others;

public interface CheckAction {
	char[] getCheckChar();
	void setCheckChar(char[] checkChar);
	void invalidateCheckChar();
}
