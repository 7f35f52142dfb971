/*
 * Encrypts an XML string with ApiCrypter, then Base64-encodes the bytes without line breaks and
 * returns them as a UTF-8 string.
 */
package com.velvetec.util;

import android.content.Context;
import android.util.Base64;

public class GeoPacketPacker {

	private Context context;
	private ApiCrypter crypt;
	
	public GeoPacketPacker( Context cnt ){
		
		context = cnt;
		crypt = new ApiCrypter();			
	}
	
	public String pack( String xml ) throws Exception{
		
		byte [] crypted = Base64.encode(crypt.encrypt(xml), Base64.NO_WRAP);
		String post = new String( crypted, "UTF-8");
		
		return post;
	}
	
}
