// Stand-in for ExoPlayer 2's DefaultLoadControl (obfuscated name c_2): the app only creates one and hands it to f_2.
package com.google.android.exoplayer2;

public final class c_2
{
}
