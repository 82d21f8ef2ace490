/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (obfuscated name o). It opens the media as a player would (an http(s)
 * GET, a file path, or a file:///android_asset/ asset) on a loader thread, reads the duration from the media where that
 * is cheap (WAV, constant bit rate MP3, MP4, HLS media playlist; no known length = live) and plays it silently on a clock
 * from SystemClock. Callbacks run on the looper that created the player. A test or the device stand-in may state what
 * a Uri holds through MEDIA; nothing else sets it.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.g.g;
import com.google.android.exoplayer2.j.m;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class o implements e_2
{
	// Test hook: Uri string -> duration in ms, LIVE or FAIL. It is consulted before the media is opened.
	public static final Map<String, Long> MEDIA = new HashMap<String, Long>();
	public static final long LIVE = -1;
	public static final long FAIL = Long.MIN_VALUE;

	private static final int[] KBPS_MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] KBPS_MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	private final Context context;
	private final Handler handler = new Handler();
	private final List<e_2.a_2> listeners = new ArrayList<e_2.a_2>();
	private boolean playWhenReady;
	private int state = 1; // 1 idle, 2 buffering, 3 ready, 4 ended
	private long duration = LIVE;
	private long position;
	private long clockStart;
	private int prepareCount;

	private final Runnable end = new Runnable()
	{
		@Override
		public void run()
		{
			position = duration;
			state = 4;
			tell(4, null);
		}
	};

	o(Context context)
	{
		this.context = context;
	}

	public void a(e_2.a_2 listener)
	{
		listeners.add(listener);
	}

	/**
	 * Listeners hear nothing of this change here, while ExoPlayer reports a playWhenReady change
	 * through onPlayerStateChanged.
	 */
	public void a(boolean playWhenReady)
	{
		position = i();
		clockStart = SystemClock.elapsedRealtime();
		this.playWhenReady = playWhenReady;
		schedule();
	}

	public boolean b()
	{
		return playWhenReady;
	}

	public void a(g source)
	{
		d();
		state = 2;
		post(2);
		final int prepare = prepareCount;
		final Uri uri = source.a;
		final String userAgent = m.a(source.b);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				long length = LIVE;
				IOException failure = null;
				try
				{
					length = open(uri, userAgent);
				}
				catch (Exception e)
				{
					failure = e instanceof IOException ? (IOException) e : new IOException(e);
				}
				final long mediaDuration = length;
				final IOException error = failure;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (prepare != prepareCount)
						{
							return;
						}
						if (error != null)
						{
							state = 1;
							tell(0, new d_2(0, error));
							return;
						}
						duration = mediaDuration;
						position = duration >= 0 ? Math.min(position, duration) : position;
						clockStart = SystemClock.elapsedRealtime();
						state = 3;
						schedule();
						tell(3, null);
					}
				});
			}
		}, "ExoPlayer loader").start();
	}

	public void a(long positionMs)
	{
		position = Math.max(0, duration >= 0 ? Math.min(positionMs, duration) : positionMs);
		clockStart = SystemClock.elapsedRealtime();
		// A seek moves from the ended state straight to ready and reports no state change here,
		// while ExoPlayer passes through buffering after a seek and reports each state.
		if (state == 4)
		{
			state = 3;
		}
		post(0);
		schedule();
	}

	public void a(float volume)
	{
		// Nothing is heard from this stand-in, so the volume has nothing to act on.
	}

	public void d()
	{
		prepareCount++;
		handler.removeCallbacks(end);
		state = 1;
		position = 0;
		duration = LIVE;
	}

	public void e()
	{
		d();
		listeners.clear();
	}

	public long h()
	{
		// An unknown or live duration comes back as -1 here, while ExoPlayer gives C.TIME_UNSET.
		return state >= 3 ? duration : LIVE;
	}

	public long i()
	{
		long now = position + (state == 3 && playWhenReady ? SystemClock.elapsedRealtime() - clockStart : 0);
		return duration >= 0 ? Math.min(now, duration) : now;
	}

	public int k()
	{
		return state >= 3 ? 100 : 0;
	}

	private void schedule()
	{
		handler.removeCallbacks(end);
		if (state == 3 && playWhenReady && duration >= 0)
		{
			handler.postDelayed(end, duration - i());
		}
	}

	private void post(final int playbackState)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				tell(playbackState, null);
			}
		});
	}

	// playbackState 0 with no error is a position discontinuity.
	private void tell(int playbackState, d_2 error)
	{
		for (e_2.a_2 listener : new ArrayList<e_2.a_2>(listeners))
		{
			if (error != null)
			{
				listener.onPlayerError(error);
			}
			else if (playbackState == 0)
			{
				listener.onPositionDiscontinuity();
			}
			else
			{
				listener.onPlayerStateChanged(playWhenReady, playbackState);
			}
		}
	}

	private long open(Uri uri, String userAgent) throws IOException
	{
		Long known = MEDIA.get(uri.toString());
		if (known != null)
		{
			if (known == FAIL)
			{
				throw new IOException("Media cannot be opened: " + uri);
			}
			return known;
		}
		String scheme = uri.getScheme();
		if ("http".equals(scheme) || "https".equals(scheme))
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			if (userAgent != null)
			{
				connection.setRequestProperty("User-Agent", userAgent);
			}
			try
			{
				int code = connection.getResponseCode();
				if (code >= 400)
				{
					throw new IOException("Response code: " + code);
				}
				return duration(connection.getInputStream(), connection.getContentLength());
			}
			finally
			{
				connection.disconnect();
			}
		}
		if (scheme != null && !scheme.equals("file"))
		{
			throw new IOException("Unsupported scheme: " + scheme);
		}
		String path = uri.getPath();
		if (path.startsWith("/android_asset/"))
		{
			AssetFileDescriptor fd = context.getAssets().openFd(path.substring(15));
			InputStream in = fd.createInputStream();
			try
			{
				return duration(in, fd.getLength());
			}
			finally
			{
				in.close();
			}
		}
		File file = new File(path);
		InputStream in = new FileInputStream(file);
		try
		{
			return duration(in, file.length());
		}
		finally
		{
			in.close();
		}
	}

	// The duration in ms read from the start of the media, LIVE when it has no known end.
	private static long duration(InputStream stream, long length) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		byte[] h = new byte[12];
		in.readFully(h, 0, 4);
		String tag = new String(h, 0, 4, "ISO-8859-1");
		if (tag.equals("RIFF"))
		{
			in.readFully(h, 0, 8);
			boolean wave = new String(h, 4, 4, "ISO-8859-1").equals("WAVE");
			long byteRate = 0;
			while (wave)
			{
				in.readFully(h, 0, 8);
				long size = littleEndian(h, 4);
				tag = new String(h, 0, 4, "ISO-8859-1");
				if (tag.equals("data"))
				{
					if (byteRate <= 0)
					{
						break;
					}
					return size == 0 || size == 0xFFFFFFFFL ? LIVE : size * 1000 / byteRate;
				}
				long skip = size + (size & 1);
				if (tag.equals("fmt ") && size >= 12)
				{
					in.readFully(h, 0, 12);
					byteRate = littleEndian(h, 8);
					skip -= 12;
				}
				in.skipBytes((int) skip);
			}
		}
		else if (tag.startsWith("#EXT"))
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			double seconds = 0;
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				if (line.startsWith("#EXTINF:"))
				{
					seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
				}
				else if (line.startsWith("#EXT-X-ENDLIST"))
				{
					return (long) (seconds * 1000);
				}
			}
			return LIVE;
		}
		else if (h[0] == 0)
		{
			// an MP4 (a box size first): the movie header's version, flags, times, timescale and duration
			byte[] boxes = in.readAllBytes();
			int at = new String(boxes, "ISO-8859-1").indexOf("mvhd") + 4;
			java.nio.ByteBuffer mvhd = java.nio.ByteBuffer.wrap(boxes);
			if (at >= 4)
			{
				return boxes[at] == 1 ? mvhd.getLong(at + 24) * 1000 / mvhd.getInt(at + 20) : (mvhd.getInt(at + 16) & 0xffffffffL) * 1000 / mvhd.getInt(at + 12);
			}
		}
		else
		{
			long audioStart = 0;
			if (tag.startsWith("ID3"))
			{
				in.readFully(h, 4, 6);
				audioStart = 10 + (((h[6] & 0x7f) << 21) | ((h[7] & 0x7f) << 14) | ((h[8] & 0x7f) << 7) | (h[9] & 0x7f));
				audioStart += (h[5] & 0x10) != 0 ? 10 : 0;
				in.skipBytes((int) audioStart - 10);
				in.readFully(h, 0, 4);
			}
			// An MPEG audio layer III frame header: sync bits, version, layer, bit rate index.
			if ((h[0] & 0xff) == 0xff && (h[1] & 0xe6) == 0xe2)
			{
				// A variable bit rate file is timed by its first frame's bit rate alone, while
				// ExoPlayer's MP3 extractor reads a Xing or VBRI header for that. Example:
				// 1,601,000 bytes with a 1,000-byte tag at 128 kbps give 1,600,000 * 8 / 128 =
				// 100,000 ms.
				int kbps = (((h[1] >> 3) & 3) == 3 ? KBPS_MPEG1 : KBPS_MPEG2)[((h[2] >> 4) & 0xf) % 15];
				if (kbps > 0)
				{
					return length < 0 ? LIVE : (length - audioStart) * 8 / kbps;
				}
			}
		}
		// Every other format stops here, while ExoPlayer tries further extractors, such as Ogg,
		// Matroska and MPEG-TS, before it throws UnrecognizedInputFormatException.
		throw new IOException("Unrecognized input format");
	}

	private static long littleEndian(byte[] b, int offset)
	{
		return (b[offset] & 0xffL) | (b[offset + 1] & 0xffL) << 8 | (b[offset + 2] & 0xffL) << 16 | (b[offset + 3] & 0xffL) << 24;
	}
}
