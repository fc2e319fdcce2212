// Stand-in for a marker annotation of the ad library (the library is not served here).
package com.google.android.gms.internal;

public @interface bcv {
}
