/*
 * Computes the MD5 digest of a string as lowercase hex, two characters per byte, treating null as
 * the empty string and returning the empty string if MD5 is unavailable.
 */
package com.lansaza.downloader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Auth {

	public static String md5(String s) {
        MessageDigest digest;
        String result = "";
		try {
			digest = MessageDigest.getInstance("MD5");
			if(s==null)s = "";
	        // getBytes() uses the platform default charset, so non-ASCII input may hash
	        // differently between platforms.
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	            String tmp_str = Integer.toHexString(0xFF & messageDigest[i]);
	            // Pads single-digit values, so byte 0x0a gives "0a" rather than "a".
	            if (tmp_str.length() == 1) {
	                tmp_str = "0" + tmp_str;
	            }
	            hexString.append(tmp_str);
	        }
	        result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {}
		return result;
	}

}
