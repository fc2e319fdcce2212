// Stand-in for the ad library's entry point (the library is not served here).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.b;

public final class g {
    public static b a(Context context) {
        return new b();
    }
}
