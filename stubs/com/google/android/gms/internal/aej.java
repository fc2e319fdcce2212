// Stand-in for the ad library's local binder base under the name that the copies in
// src/main/java/com/google name (the served library has it under another): a Binder that is its
// own interface.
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
