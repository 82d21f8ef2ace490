/*
 * Holds a one-time outcome, either a value or a non-null exception, with flag c marking completion
 * under the lock object a. The completing methods and both listener-adding methods end by calling
 * b.a(this). When a listener is added, f() makes that call only if c is already set, so a listener
 * added after completion is still passed along. Readers take the same lock, and b() throws c
 * wrapping the stored exception when there is one.
 */
package com.google.android.gms.d;

import java.util.concurrent.Executor;

final class j<TResult>
  extends d<TResult>
{
  private boolean c;
  private Exception e;
  private final i<TResult> b = new i<>();
  private final Object a = new Object();
  private TResult d;
  
  private void d()
  {
    com.google.android.gms.common.internal.b_2.a(c, "Task is not yet complete");
  }
  
  private void e()
  {
    com.google.android.gms.common.internal.b_2.a(!c, "Task is already complete");
  }
  
  // Notifies the queued listeners if the task has already completed.
  private void f()
  {
    synchronized (a)
    {
      if (!c) {
        return;
      }
    }
    b.a(this);
  }
  
  @Override
  public d<TResult> a(Executor executor, a_2 listener)
  {
    b.a(new f(executor, listener));
    f();
    return this;
  }
  
  @Override
  public d<TResult> a(Executor executor, b_2<? super TResult> listener)
  {
    b.a(new g(executor, listener));
    f();
    return this;
  }
  
  /**
   * a(Exception) and a(TResult) hand !c to the check in e(), while b(Exception) simply returns
   * false once c is set, so only b tolerates a second completion attempt.
   */
  public void a(Exception exception)
  {
    com.google.android.gms.common.internal.b_2.a(exception, "Exception must not be null");
    synchronized (a)
    {
      e();
      c = true;
      e = exception;
    }
    b.a(this);
  }
  
  public void a(TResult result)
  {
    synchronized (a)
    {
      e();
      c = true;
      d = result;
    }
    b.a(this);
  }
  
  public boolean b(Exception exception)
  {
    boolean success = true;
    com.google.android.gms.common.internal.b_2.a(exception, "Exception must not be null");
    synchronized (a)
    {
      if (c) {
        return false;
      }
      c = true;
      e = exception;
    }
    b.a(this);
    return success;
  }
  
  @Override
  public boolean a()
  {
    synchronized (a)
    {
      // A completed task with a null result still counts here, because only e is tested, not d.
      return c && e == null;
    }
  }
  
  @Override
  public Exception c()
  {
    synchronized (a)
    {
      return e;
    }
  }
  
  @Override
  public TResult b()
  {
    synchronized (a)
    {
      d();
      if (e != null) {
        throw new c(e);
      }
      return d;
    }
  }
}
