/*
 * Wraps one socket message as a string, decoded from raw bytes (UTF-8 by default, or a named
 * charset) with surrounding whitespace trimmed.
 */
package net.calbedex.acd.client.util;

import java.io.UnsupportedEncodingException;

import net.calbedex.utils.entities.MalformedSockMessageException;

public class SockMessage {
	
    private String sMessage;

    /**
     * Leaves the message null until setsMessage is called.
     */
    public SockMessage() {
        
    }
    
    public SockMessage(String msg) {
        setsMessage(msg);
    }
    
    public static SockMessage buildFromByteArray(byte[] data, String encoding) throws UnsupportedEncodingException, MalformedSockMessageException {
        // Trim also strips control characters such as NUL, so bytes decoded from a zero-padded
        // array come back as just the text.
        String sMessage = new String(data, encoding).trim();
        return new SockMessage(sMessage);
    }
    
    public static SockMessage buildFromByteArray(byte[] data) throws UnsupportedEncodingException, MalformedSockMessageException {
        return buildFromByteArray(data, "utf-8");
    }
    
    public String getsMessage() {
        return sMessage;
    }

    public void setsMessage(String sMessage) {
        this.sMessage = sMessage;
    }
    
    @Override
    public String toString() {
        return this.getsMessage().isEmpty() ? "" : this.getsMessage();
    }
}
