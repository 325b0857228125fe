/*
 * Stand-in for the Market licensing library's obfuscator, which is not to be had here. The stand-in
 * licence server refuses every check, so nothing is obfuscated.
 */
package com.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
