/*
 * Holds the state a mediated ad exposes: a video controller, two flags with final setters, a
 * Bundle created empty in the constructor, and two views. The View-taking methods and e() are
 * empty and not final, so a subclass can override them.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.internal.bcv;

@bcv
public class f {
  protected View d;
  private VideoController f;
  protected Bundle c;
  private boolean g;
  protected boolean a;
  protected boolean b;
  private View e;

  public f()
  {
    // c starts as an empty Bundle, so c() never returns null unless a subclass reassigns the
    // protected field.
    this.c = new Bundle();
  }

  public final VideoController g()
  {
    return this.f;
  }

  public boolean h()
  {
    return this.g;
  }

  public final boolean a()
  {
    return this.a;
  }

  public final boolean b()
  {
    return this.b;
  }

  public final Bundle c()
  {
    return this.c;
  }

  public final View f()
  {
    return this.e;
  }

  public final void a(VideoController value)
  {
    this.f = value;
  }

  public final void a(boolean value)
  {
    this.a = value;
  }

  public final void b(boolean value)
  {
    this.b = value;
  }

  public void a(View view)
  {
  }

  public void b(View view)
  {
  }

  public void c(View view)
  {
  }

  public void e()
  {
  }

  public View d()
  {
    return this.d;
  }
}
