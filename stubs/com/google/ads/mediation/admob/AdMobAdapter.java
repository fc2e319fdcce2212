// Stand-in for the ad library's mediation adapter (the library is not served here); only its
// class is named.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
