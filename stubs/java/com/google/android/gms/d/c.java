// Stand-in for the obfuscated Google Play services task exception com.google.android.gms.d.c (not served): wraps
// the failure of a task whose result is read.
package com.google.android.gms.d;

public class c extends RuntimeException
{
	public c(Exception cause)
	{
		super(cause);
	}
}
