/*
 * Static helpers used for login keys and messages: DES text encryption with Base64 output, plus a
 * timestamp string, random digits and an MD5 hex digest. encrypt and decrypt share cipher, so both
 * take a key the same way.
 */
package com.miribex.baiwangcloud.common;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密及登录key所需的工具：DES(ECB,PKCS5)加解密、时间串、随机数、MD5
 */
public class Security {

	private static final SecureRandom random = new SecureRandom();

	private Security() {
	}

	/**
	 * DES加密
	 * @param data 明文
	 * @param key  密钥，取其UTF-8字节的前8位
	 * @return Base64编码的密文
	 * @throws GeneralSecurityException
	 */
	public static String encrypt(String data, String key) throws GeneralSecurityException {
		byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * DES解密，密钥不对时抛出异常
	 * @param data Base64编码的密文
	 * @param key  密钥，取其UTF-8字节的前8位
	 * @return 明文
	 * @throws GeneralSecurityException
	 */
	public static String decrypt(String data, String key) throws GeneralSecurityException {
		byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(data));
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// Only the first 8 UTF-8 bytes become the key, so "secret99key" and "secret99" act alike;
		// a key under 8 bytes makes SecretKeySpec throw IllegalArgumentException, not a
		// GeneralSecurityException.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), 0, 8, "DES"));
		return cipher;
	}

	/**
	 * @return 当前时间，格式为yyyyMMddHHmmssSSS
	 */
	public static String getCurrentString() {
		// A new SimpleDateFormat is made per call, as the class is not thread-safe; the 17 digits
		// follow the default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * @param length 位数
	 * @return 指定位数的随机数字串
	 */
	public static String getRandom(int length) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < length; i++) {
			result.append(random.nextInt(10));
		}
		return result.toString();
	}

	/**
	 * @param source 原文
	 * @return 原文UTF-8字节的MD5，小写十六进制
	 * @throws NoSuchAlgorithmException
	 */
	public static String MD5(String source) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
		// Signum 1 keeps the number positive and %032x pads with zeros, so digests with leading
		// zero bytes still give 32 characters.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
