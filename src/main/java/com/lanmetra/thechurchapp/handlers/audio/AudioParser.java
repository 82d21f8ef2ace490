/*
 * Builds the AudioHandler's playlist from an XML feed with a data root, an optional header title
 * and a required songs list, using android.sax element listeners. One mutable AudioTrack gathers
 * each song's child text; at the end of each song it is copied into the playlist and reset by
 * reuse for the next one.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;

public class AudioParser implements ContentParser {

	private final static String TAG = "AudioParser";

	private static final String DATA = "data";
	private static final String HEADER = "header";
	static final String DOUBLE_NAMESPACE = "http://dashboard.example/platform/feeds/schemas/double/";
	private static final String SONGS = "songs";
	private static final String SONG = "song";
	private static final String TITLE = "title";
	private static final String NAME = "name";
	private static final String LINK = "link";
	private static final String ALBUM_ART = "albumart";
	private static final String DURATION = "duration";
	private static final String ARTIST = "artist";
	private static final String DOWNLOADABLE = "downloadable";

	public String getIdentity() {
		return "AudioParser";
	}

	@Override
	public void parse(String rawXml, ActionHandler actionHandler) {
		// parse needs an AudioHandler; each call replaces its playlist with a new empty list.
		final AudioHandler aH = (AudioHandler) actionHandler;
		aH.playlist = new ArrayList<AudioTrack>();
		final AudioTrack song = new AudioTrack();

		RootElement rootElement = new RootElement(DATA);
		Element headerElm = rootElement.getChild(HEADER);
		// A required element missing from the feed fails the parse, and the catch below rethrows
		// it as a RuntimeException.
		Element songsElm = rootElement.requireChild(SONGS);
		Element songElm = songsElm.getChild(SONG);

		Element headerTitleElm = headerElm.getChild(TITLE);
		headerTitleElm.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// A new Header is created each time a header title ends.
				aH.header = new Header();
				aH.header.title = body;
			}
		});

		Element songName = songElm.requireChild(NAME);
		songName.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				song.title = StringUtils.sanitizeTitle(TAG, body);
			}
		});
		Element songArtist = songElm.getChild(ARTIST);
		songArtist.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				song.artist = StringUtils.sanitizeText(TAG, body);
			}
		});
		Element songUrl = songElm.getChild(LINK);
		songUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				song.setAudioUrl(StringUtils.parseUrl(TAG, body));
			}
		});
		Element songAlbum = songElm.getChild(ALBUM_ART);
		songAlbum.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				song.albumArtUrl = StringUtils.parseUrl(TAG, body);
			}
		});
		// The plain and namespaced album art elements both set the same field, so whichever ends
		// last in a song wins.
		Element songAlbumDouble = songElm.getChild(DOUBLE_NAMESPACE, ALBUM_ART);
		songAlbumDouble.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Catches the album art element when it is namespaced
				song.albumArtUrl = StringUtils.parseUrl(TAG, body);
			}
		});
		Element songDuration = songElm.getChild(DURATION);
		songDuration.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				song.duration = StringUtils.parseDuration(TAG, body);
			}
		});
		
		Element songDownloadable = songElm.getChild(DOWNLOADABLE);
		songDownloadable.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// An empty body leaves the field as it is; parseBoolean gives true only for "true"
				// in any case, so "yes" gives false.
				if (StringUtils.isNotEmpty(body)) {
					song.downloadable = Boolean.parseBoolean(body);
				}
			}
		});
	

		songElm.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// ONLINE_FILE is the one state AudioLibrary.downloadTrack accepts for queuing.
				if(song.downloadState == AudioTrack.DownloadState.UNKNOWN) {
					song.downloadState = AudioTrack.DownloadState.ONLINE_FILE;
				}
				// A copy is stored because song is reused, so list entries do not share its
				// fields.
				aH.playlist.add(song.copy());
				Log.i(TAG, "Added to playlist: " + song.title);
				song.reuse();
			}
		});

		try {
			Xml.parse(rawXml, rootElement.getContentHandler());
			Log.i(TAG, "Parsed");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
