/*
 * Thin wrapper over DatatypeConverter whose getEncoder and getDecoder each return a new stateless
 * instance. Encoding takes raw bytes or a string's UTF-8 bytes; decode returns null instead of
 * throwing.
 */
package com.ca.utils;

import java.nio.charset.StandardCharsets;

import javax.xml.bind.DatatypeConverter;

public class Base64 {

    private Base64(){

    }

    public static Base64 getDecoder() {
        return new Base64();
    }

    public static Base64 getEncoder() {
        return new Base64();
    }

    public String encodeToString(byte[] hash) {
        return DatatypeConverter.printBase64Binary(hash);
    }
    
    
    public String encode(String value) throws Exception {
        return DatatypeConverter.printBase64Binary(value.getBytes(StandardCharsets.UTF_8));
    }
    
    public byte[] decode(String value)
    {
    	try {
    		return DatatypeConverter.parseBase64Binary(value);
    	}catch(Exception e) {
    		return null;
    	}
     
        
    }
}
