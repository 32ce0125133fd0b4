/*
 * Reads the whole file into memory and decodes it as UTF-8; malformed bytes become replacement
 * characters instead of raising an error.
 */
package com.miribex.baiwangcloud.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * @param path 文件路径
	 * @return 以UTF-8读入的文件内容
	 * @throws IOException
	 */
	public static String getXmlByPath(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
