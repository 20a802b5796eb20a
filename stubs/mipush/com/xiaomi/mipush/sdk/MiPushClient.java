/*
 * Stand-in for Xiaomi's push client SDK (com.xiaomi.mipush.sdk.MiPushClient), which no registry
 * here serves. It keeps only the two calls the app makes: binding and unbinding the signed-in
 * account to this phone's push channel. There is no push service behind it; it only remembers
 * which account is bound.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static String userAccount;

    public static void setUserAccount(Context context, String userAccount, String category) {
        MiPushClient.userAccount = userAccount;
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        if (userAccount != null && userAccount.equals(MiPushClient.userAccount)) {
            MiPushClient.userAccount = null;
        }
    }
}
