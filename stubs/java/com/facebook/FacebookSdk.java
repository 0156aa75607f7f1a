// Stand-in for the Facebook SDK's FacebookSdk: the stand-in sign-in needs no setting up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
