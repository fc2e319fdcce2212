// Stand-in for the ad library's remote proxy base under the name that the copies in
// src/main/java/com/google name (the served library has it under another): it wraps a binder of
// another process under an interface descriptor.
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
