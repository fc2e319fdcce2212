// Stand-in for a marker annotation of the ad library under the name that the copies in
// src/main/java/com/google name (the served library has it under another).
package com.google.android.gms.internal;

public @interface bcv {
}
