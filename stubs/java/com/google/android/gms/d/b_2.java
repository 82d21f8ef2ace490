// Stand-in for the obfuscated Google Play services task success listener com.google.android.gms.d.b_2 (not served).
package com.google.android.gms.d;

public interface b_2<TResult>
{
	void a(TResult result);
}
