/*
 * Uses CastUtil and CastSessionListener directly while a cast session is running. Metadata made by
 * buildMetadata is loaded on the receiver and read back into an audio or video handler, the sender
 * UID decides isOwnSender, and the error code decides whether a try-again dialog appears. session
 * must run first so that a remote media client exists to load into.
 */
package com.lanmetra.util.cast;

import android.app.AlertDialog;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.lanmetra.host.Device;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.audio.AudioHandler;
import com.lanmetra.thechurchapp.handlers.audio.AudioTrack;
import com.lanmetra.thechurchapp.handlers.video.VideoHandler;
import com.lanmetra.util.SharingData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the cast jobs rest on, with a session on the receiver device. */
@RunWith(RobolectricTestRunner.class)
public class CastRulesTest
{
	private static final String SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

	private final Device device = new Device(false);

	private void session()
	{
		device.launch();
		device.step("cast:on");
	}

	private static void load(String url, MediaMetadata metadata)
	{
		// Every load uses the same content type and stream type, so only the URL and the metadata
		// vary from case to case.
		CastUtil.getRemoteMediaClient().a(new MediaInfo.Builder(url).a("audio/wav").a(metadata).a(MediaInfo.STREAM_TYPE_BUFFERED).a(), false, 0);
	}

	@Test
	public void theReceiversMetadataRebuildsTheTrackOrTheVideoAndTellsWhoseItIs() throws Exception
	{
		session();
		ImageSet images = new ImageSet();
		// The art is given a width of 600, which the read-back request for width 600 then matches.
		images.addItem(new URL("http://church.example/audio/art.png"), 600, null);
		PlayTrackingData tracking = new PlayTrackingData();
		tracking.playId = "play-7";
		SharingData sharing = new SharingData();
		sharing.setDefaultUrl("http://church.example/share");
		load("http://church.example/audio/guest.wav", CastUtil.buildMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK, "Guest", "Visiting Pastor", images, tracking, sharing));
		// Metadata made by CastUtil carries this app's sender UID, so the media counts as its own.
		assertTrue(CastUtil.isOwnSender());
		AudioHandler audio = (AudioHandler) CastUtil.buildHandlerFromCast();
		AudioTrack track = audio.playlist.get(0);
		assertEquals("Guest", track.title);
		assertEquals("Visiting Pastor", track.artist); // written as the artist, read back as the artist
		assertEquals("http://church.example/audio/guest.wav", track.getAudioUrlString());
		assertEquals("http://church.example/audio/art.png", track.media.getAudioMediaItem().images.getOptimalUrlForWidth(600).toString());
		assertEquals("play-7", track.playTrackingData.playId);
		assertEquals("http://church.example/share", audio.sharingData.getDefaultUrl());

		MediaMetadata movie = CastUtil.buildMetadata(MediaMetadata.MEDIA_TYPE_MOVIE, "Welcome", "Riverside", null, null, null);
		// Overwriting sapSenderUID makes the media belong to another sender, yet a movie still
		// rebuilds into a VideoHandler.
		movie.a("sapSenderUID", "another-app");
		load("http://church.example/video/media/welcome.mp4", movie);
		assertFalse(CastUtil.isOwnSender());
		VideoHandler video = (VideoHandler) CastUtil.buildHandlerFromCast();
		// For a movie the second text comes back as the subtitle, whereas for a music track it
		// came back as the artist.
		assertEquals("Riverside", video.getCastMediaMetadata().a(SUBTITLE));

		load("http://church.example/audio/guest.wav", new MediaMetadata(0)); // neither music nor a movie
		// Type 0 is neither music nor a movie, so no handler is built.
		assertNull(CastUtil.buildHandlerFromCast());
	}

	@Test
	public void onlyTheKnownErrorCodesOfferToTryAgainAndOnlyToAPlayerOfTheCastMedia()
	{
		session();
		// This tracker agrees to show dialogs; the default CastTracker at the end never asks, so
		// it shows none.
		CastSessionListener player = new CastSessionListener(new CastTracker()
		{
			@Override
			public boolean onCastErrorWillShowDialog()
			{
				return true;
			}
		});
		String shown = "";
		// The first nine codes are expected to show a dialog and the last four not to.
		for (int code : new int[] {7, 8, 13, 15, 2001, 2003, 2006, 2007, 2100, 0, 14, 2004, 2005})
		{
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			player.a(null, code);
			// The latest dialog is compared by reference, so only a newly created dialog adds the
			// code to the list.
			shown += ShadowAlertDialog.getLatestAlertDialog() != before ? code + " " : "";
		}
		assertEquals("7 8 13 15 2001 2003 2006 2007 2100 ", shown);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		new CastSessionListener(new CastTracker()).a(null, 15); // the tracker never asks
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
	}
}
