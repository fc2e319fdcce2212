// Stand-in for the ad library's reward item (the library is not served here).
package com.google.android.gms.ads.reward;

public class a {
}
