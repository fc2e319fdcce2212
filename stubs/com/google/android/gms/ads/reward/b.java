// Stand-in for the ad library's rewarded video (the library is not served here): it reports
// itself loaded once asked to load, and showing it gives the reward to the listener, then closes.
package com.google.android.gms.ads.reward;

import android.content.Context;

public class b {
    private c listener;
    private boolean loaded;

    public void a(c listener) {
        this.listener = listener;
    }

    public void a(String unitId, com.google.android.gms.ads.c request) {
        loaded = true;
        if (listener != null) {
            listener.a();
        }
    }

    public boolean a() {
        return loaded;
    }

    public void b() {
        loaded = false;
        if (listener != null) {
            listener.a(new a());
            listener.d();
        }
    }

    public void a(Context context) {
    }

    public void b(Context context) {
    }

    public void c(Context context) {
    }
}
