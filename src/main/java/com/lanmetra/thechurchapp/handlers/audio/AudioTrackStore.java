/*
 * Round-trips track lists. serialize writes one Base64 line per track; deserialize splits on
 * newlines, decodes each line, rebuilds the track and drops any line that fails.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a list of {@link AudioTrack}s as one String. Each track is written with {@link AudioTrack#serialize} (a
 * whole XML document of its own), Base64-encoded on one line, so the items never mix with each other.
 */
public class AudioTrackStore
{
	private static final String TAG = "AudioTrackStore";

	public static String serializeAudioTrackArrayList(List<AudioTrack> audioTracks)
	{
		StringBuilder builder = new StringBuilder();
		// A null list gives an empty string, which reads back as an empty list.
		for (int i = 0; audioTracks != null && i < audioTracks.size(); i++)
		{
			String xml = AudioTrack.serialize(audioTracks.get(i));
			// NO_WRAP keeps each encoded track on a single line, which the newline split below
			// depends on.
			builder.append(Base64.encodeToString(xml.getBytes(), Base64.NO_WRAP)).append('\n');
		}
		return builder.toString();
	}

	public static ArrayList<AudioTrack> deserializeAudioTrackArrayList(String serialized)
	{
		ArrayList<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
		// Splitting an empty string gives one empty item and a trailing newline adds none, so the
		// length check below covers both cases.
		for (String item : (serialized != null ? serialized : "").split("\n"))
		{
			AudioTrack audioTrack = null;
			try
			{
				audioTrack = item.length() > 0 ? AudioTrack.deserialize(new String(Base64.decode(item, Base64.DEFAULT))) : null;
			}
			catch (IllegalArgumentException e)
			{
				Log.d(TAG, "Skipping a stored track that is not Base64: " + e);
			}
			if (audioTrack != null)
			{
				audioTracks.add(audioTrack);
			}
		}
		return audioTracks;
	}
}
