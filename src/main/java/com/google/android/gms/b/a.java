/*
 * Declares a binder interface under the IObjectWrapper descriptor, with a Stub that registers
 * itself under that descriptor.
 */
package com.google.android.gms.b;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.aej;

public interface a extends IInterface
{
  class Stub extends aej
    implements a
  {
    public Stub()
    {
      attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
    }

    /**
     * Returns null for a null binder, the local object when the binder is in-process and already
     * an a, and otherwise a b proxy over the remote binder.
     */
    public static a a(IBinder binder)
    {
      if (binder == null)
      {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if (localInterface instanceof a)
      {
        return (a) localInterface;
      }
      return new b(binder);
    }
  }
}
