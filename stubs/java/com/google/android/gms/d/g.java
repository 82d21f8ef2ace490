// Stand-in for the obfuscated Google Play services class com.google.android.gms.d.g (not served): a queued success
// listener, run on its executor with the result when the task succeeded.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

final class g<TResult> implements h<TResult>
{
	private final Executor executor;
	private final b_2<? super TResult> listener;

	g(Executor executor, b_2<? super TResult> listener)
	{
		this.executor = executor;
		this.listener = listener;
	}

	@Override
	public void a(final d<TResult> task)
	{
		if (task.a())
		{
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					listener.a(task.b());
				}
			});
		}
	}
}
