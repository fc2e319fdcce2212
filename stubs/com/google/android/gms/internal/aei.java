// Stand-in for the ad library's remote proxy base (the library is not served here): it wraps a
// binder of another process under an interface descriptor.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.IInterface;

public class aei implements IInterface {
    private final IBinder remote;

    protected aei(IBinder remote, String descriptor) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
