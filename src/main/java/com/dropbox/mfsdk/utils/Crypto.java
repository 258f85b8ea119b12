/*
 * Builds request signatures. Parameter values are joined in sorted key order, a key from the
 * native mfsdk library is appended, and the result is MD5-hashed into lowercase hex. The static
 * block loads that library before makeKey can run.
 */
package com.dropbox.mfsdk.utils;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

public class Crypto {
	static {
		System.loadLibrary("mfsdk");
	}

	private native static String makeKey();

	public final static String md5Hex(String secret) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5',
				'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		try {
			byte[] btInput = secret.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得摘要
			byte[] md = mdInst.digest();
			// 把摘要转换成十六进制的字符串形式
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for ( int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte is sign-extended to int, so the mask keeps only the high nibble. For
				// 0xAB (-85), 0xFFFFFFAB >>> 4 & 0xf is 0xA, giving 'A', and the next line gives
				// 'B'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Removes the two listed keys from the caller's own map. Values are joined with no separator,
	 * so {b=2, a=1} gives "12" before the key is appended. The sort needs mutually comparable
	 * keys, such as Strings.
	 */
	public static String sign(Map<String,Object> params){
		params.remove("$change");
		params.remove("serialVersionUID");
		Object[] keys = params.keySet().toArray();
		Arrays.sort(keys);
		String signInput = "";
		for (int i = 0, c = keys.length; i < c; i++) {
			Object v = params.get(keys[i]);
			signInput += v;
		}
		signInput = md5Hex(signInput + makeKey()).toLowerCase();
		return signInput;
	}
	
	/**
	 * Same scheme as sign, but it does not remove any keys from the map.
	 */
	public static String signParams(Map<String,String> params) {
		Object[] keys = params.keySet().toArray();
		Arrays.sort(keys);
		String signStr = "";
		for (Object o : keys) {
			String v = params.get(o);
			signStr += v;
		}
		signStr += makeKey();
		signStr = md5Hex(signStr).toLowerCase();
		return signStr;
	}
}
