// Stand-in for the obfuscated Google Play services task class com.google.android.gms.d.d (not served): a result that
// completes later, with failure (a_2) and success (b_2) listeners run on an executor. Implemented by j.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

public abstract class d<TResult>
{
	/** addOnFailureListener */
	public abstract d<TResult> a(Executor executor, a_2 listener);

	/** addOnSuccessListener */
	public abstract d<TResult> a(Executor executor, b_2<? super TResult> listener);

	/** isSuccessful */
	public abstract boolean a();

	/** getResult */
	public abstract TResult b();

	/** getException */
	public abstract Exception c();
}
