// Stand-in of Google's licensing library (LVL) AESObfuscator: built from salt, package and device id; the stand-in policy stores nothing with it.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
