/*
 * Builds a login key of the form nsrsbh-time-random-digest, where the digest comes from
 * Security.MD5 over the key, the time and the random part; also tests strings for emptiness.
 */
package com.miribex.baiwangcloud.utils;

import com.miribex.baiwangcloud.common.Security;

import java.security.NoSuchAlgorithmException;

public class StringUtil {

    private StringUtil() {}

    public static String getLoginKey(String nsrsbh,String key) throws NoSuchAlgorithmException {
        String time = Security.getCurrentString();
        String random = Security.getRandom(4);
        StringBuilder result = new StringBuilder(nsrsbh);
        result.append("-").append(time).append("-").append(random).append("-").append(getMD5(nsrsbh, time, random,key));
        return result.toString();
    }

    private static String getMD5(String user,String time,String random,String key) throws NoSuchAlgorithmException {
        // Needs a time string of at least 13 characters, or substring throws
        // StringIndexOutOfBoundsException.
        String source = key  + time.substring(time.length() - 13) + random;   // md5(key + last 13 characters of time + random part)
        return Security.MD5(source);
    }

    public static boolean isEmpty(String str){
        // Null, the literal text "null" and whitespace-only strings all count as empty; the null
        // check comes first so trim never runs on null.
        if(str==null||"null".equals(str)||"".equals(str.trim())){
            return true;
        }else{
            return false;
        }
    }
}
