// Stand-in for the obfuscated Google Play services task listener entry (package com.google.android.gms.d, not
// served): a queued listener that is told once its task is complete. Implemented by f and g, queued in i.
package com.google.android.gms.d;

interface h<TResult>
{
	void a(d<TResult> task);
}
