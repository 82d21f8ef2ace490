// Stand-in for the obfuscated Google Play services class com.google.android.gms.d.i (not served): the queue of a
// task's listeners; each queued listener is told once, on the first flush after it was queued.
package com.google.android.gms.d;

import java.util.ArrayDeque;
import java.util.Queue;

final class i<TResult>
{
	private final Queue<h<TResult>> queue = new ArrayDeque<>();

	/** enqueue */
	public void a(h<TResult> entry)
	{
		synchronized (queue)
		{
			queue.add(entry);
		}
	}

	/** flush: tells every queued listener of the completed task */
	public void a(d<TResult> task)
	{
		while (true)
		{
			h<TResult> entry;
			synchronized (queue)
			{
				entry = queue.poll();
			}
			if (entry == null)
			{
				return;
			}
			entry.a(task);
		}
	}
}
