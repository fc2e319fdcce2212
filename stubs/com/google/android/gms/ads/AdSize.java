// Stand-in for the ad library's banner size (the library is not served here).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize a = new AdSize();
}
