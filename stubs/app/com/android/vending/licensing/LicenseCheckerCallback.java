/*
 * Stand-in for the Market licensing library's callback interface, which is not to be had here.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    enum ApplicationErrorCode {
        CHECK_ERROR
    }
}
