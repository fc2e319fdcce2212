/*
 * Wraps a remote IBinder as an a, passing aei the IObjectWrapper descriptor.
 */
package com.google.android.gms.b;

import android.os.IBinder;

import com.google.android.gms.internal.aei;

public final class b extends aei
  implements a
{
  b(IBinder binder)
  {
    super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
  }
}
