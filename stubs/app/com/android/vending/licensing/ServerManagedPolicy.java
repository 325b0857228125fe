/*
 * Stand-in for the Market licensing library's policy, which is not to be had here. The stand-in
 * licence server refuses every check, so this policy never allows access.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
