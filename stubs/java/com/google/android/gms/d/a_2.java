// Stand-in for the obfuscated Google Play services task failure listener com.google.android.gms.d.a_2 (not served).
package com.google.android.gms.d;

public interface a_2
{
	void a(Exception exception);
}
