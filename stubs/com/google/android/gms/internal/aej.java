// Stand-in for the ad library's local binder base (the library is not served here): a Binder
// that is its own interface.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class aej extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
