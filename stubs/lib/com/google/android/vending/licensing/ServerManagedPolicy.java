// Stand-in of Google's licensing library (LVL) ServerManagedPolicy: the policy object handed to the checker (the stand-in checker always refuses).
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
