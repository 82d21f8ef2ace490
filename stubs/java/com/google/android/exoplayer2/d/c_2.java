// Stand-in for ExoPlayer 2's DefaultExtractorsFactory (obfuscated name d.c_2): the player stand-in o reads the
// formats itself, so this only marks an extractor source.
package com.google.android.exoplayer2.d;

public final class c_2
{
}
