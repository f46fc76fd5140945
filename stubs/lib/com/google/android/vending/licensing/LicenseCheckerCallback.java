// Stand-in of Google's licensing library (LVL) LicenseCheckerCallback: receives the licence answer.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
