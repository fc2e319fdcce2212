// Stand-in for the ad library's banner view (the library is not served here): an empty view that
// shows and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String unitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void a(c request) {
    }
}
