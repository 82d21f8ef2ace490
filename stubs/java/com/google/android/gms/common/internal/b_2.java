// Stand-in for the obfuscated Google Play services precondition helper com.google.android.gms.common.internal.b_2
// (not served; the basement jar has the same checks as Preconditions, which this hands on to).
package com.google.android.gms.common.internal;

public final class b_2
{
	/** checkState: IllegalStateException if false */
	public static void a(boolean expression, Object message)
	{
		Preconditions.checkState(expression, message);
	}

	/** checkNotNull: NullPointerException if null */
	public static <T> T a(T reference, Object message)
	{
		return Preconditions.checkNotNull(reference, message);
	}
}
