// Stand-in for the missing framework: string helpers.
package org.zinutils.utils;

public class StringUtil {
	public static String hex(int value, int digits) {
		return String.format("%0" + digits + "x", value);
	}
}
