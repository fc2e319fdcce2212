// Stand-in for the ad library's obfuscated request and its builder (the library is not served
// here): it carries nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class c {
    public static final class a {
        public a b(String testDevice) {
            return this;
        }

        public a a(Class<?> adapter, Bundle extras) {
            return this;
        }

        public c a() {
            return new c();
        }
    }
}
