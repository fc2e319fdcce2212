// Stand-in for the ad library's rewarded video listener (the library is not served here).
package com.google.android.gms.ads.reward;

public interface c {
    void a();

    void a(int errorCode);

    void a(a reward);

    void b();

    void c();

    void d();

    void e();
}
