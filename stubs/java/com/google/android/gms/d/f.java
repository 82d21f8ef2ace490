// Stand-in for the obfuscated Google Play services class com.google.android.gms.d.f (not served): a queued failure
// listener, run on its executor with the exception when the task failed.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

final class f<TResult> implements h<TResult>
{
	private final Executor executor;
	private final a_2 listener;

	f(Executor executor, a_2 listener)
	{
		this.executor = executor;
		this.listener = listener;
	}

	@Override
	public void a(final d<TResult> task)
	{
		if (task.c() != null)
		{
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					listener.a(task.c());
				}
			});
		}
	}
}
