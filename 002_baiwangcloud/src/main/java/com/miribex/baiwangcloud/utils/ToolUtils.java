package com.miribex.baiwangcloud.utils;

public class ToolUtils {

	private ToolUtils() {
	}

	/**
	 * @param str 字符串
	 * @return 为null、"null"或空白时返回true
	 */
	public static boolean isNull(String str) {
		// Delegates entirely to StringUtil.isEmpty, with no check of its own.
		return StringUtil.isEmpty(str);
	}
}
