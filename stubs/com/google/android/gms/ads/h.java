// Stand-in for a type of the ad library (the library is not served here); only its name is used.
package com.google.android.gms.ads;

public interface h {
}
