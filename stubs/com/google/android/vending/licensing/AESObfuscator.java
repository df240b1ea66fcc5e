// Stand-in for the Play licensing library's AESObfuscator: holds its inputs; nothing is stored.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
