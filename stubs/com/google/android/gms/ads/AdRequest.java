// Stand-in for the ad library's request (the library is not served here): it carries nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final class Builder {
        public Builder b(String testDevice) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
