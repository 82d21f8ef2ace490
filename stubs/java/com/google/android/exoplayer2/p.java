// Stand-in for ExoPlayer 2's Timeline (obfuscated name p): only a type in the listener's onTimelineChanged.
package com.google.android.exoplayer2;

/**
 * The class is empty here, while ExoPlayer's Timeline declares the window and period queries.
 */
public abstract class p
{
}
