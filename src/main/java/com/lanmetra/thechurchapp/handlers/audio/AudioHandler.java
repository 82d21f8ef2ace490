/*
 * Navigation handler that carries an audio playlist and start index, passes them to the
 * AudioPlayer, and travels between activities as a Parcel. If a feed URI is set, loadData pauses
 * current audio and fetches the feed, and FeedLoaded starts playback once data is present. Without
 * a feed URI, it treats the existing playlist as loaded, starts it, and refreshes the fragment.
 * The start index comes from playlistPosition or, when that is negative, from the handler name.
 * writeToParcel and readFromParcel must keep the same field order.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.LangUtil;
import com.lanmetra.util.SharingData;

import java.util.List;

public class AudioHandler extends NavigationHandler {

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String TAG = "AudioHandler";

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Variables
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	// data
	@Expose
	public List<AudioTrack> playlist;
	public boolean autoPlay = false;
	public boolean navigateToDownloads = false;

	/**
	 * Exchanged in JSON as selectedIndex; a value of -1 means unset, and the index is then taken
	 * from the handler name.
	 */
	@Expose
	@SerializedName("selectedIndex")
	public int playlistPosition = -1;
	
	public SharingData sharingData = null;

	/**
	 * A non-negative playlistPosition is used as is. Otherwise the second space-separated word of
	 * the handler name goes through LangUtil.parseIntOrZero, so a name of "Track 3" gives 3. A
	 * null, empty or one-word name gives 0.
	 */
	private int getOriginalPlaylistPosition(){
		int position = 0;
		
		if(playlistPosition >=0){
			position = playlistPosition;
		}else{
			String handlerName = this.getHandlerName();
			if(handlerName != null && !handlerName.equals("")){
				String[] parts = handlerName.split(" ");
				
				if(parts != null && parts.length > 1){
					position = LangUtil.parseIntOrZero(parts[1].trim());
				}
			}
		}
		
		return position;
	}

	//helper objects
    protected HandlerFragment fragment = null;
    
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor & Factory
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	public AudioHandler() {
		this.type = HandlerType.PlayAudio;
	}

	/**
	 * Creates a new {@link AudioHandler} for the currently loaded audio.
	 */
	public static AudioHandler createHandlerForLoadedAudio() {
		// The cast assumes the audio handler type creates an AudioHandler.
		return (AudioHandler) NavigationHandler.CreateHandler("audio", (Uri) null);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Implement Base Functionality
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void FeedLoaded(String result){
    	// super runs first so parsed data is in place before hasData is checked.
    	super.FeedLoaded( result);

    	if (this.hasData()) {
		 this.startPlayingPlaylist();
		}
    }

	@Override
    public ContentParser getParser() {
        return new AudioParser();
    }
	
	@Override
	public Intent getIntent(Context context){
		Intent intent = new Intent(context, NowPlayingActivity.class);
		// The flags reuse an existing NowPlayingActivity instead of stacking a new one. The
		// handler itself is passed as a parcel under keyHandlerParcel.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("keyHandlerParcel", this);
		return intent;
	}
	
	@Override
	public boolean loadData() {
		// The index is fixed before either branch, so the feed path and the local path both start
		// at the same track.
		autoPlay = true;
		playlistPosition = getOriginalPlaylistPosition();
		
		// Feed path: playback starts later in FeedLoaded, once the data has arrived.
		if (feedUri != null) {
	    	//pause any currently playing audio before loading the feed
			AudioPlayer.pause();
	        loadData(feedUri.toString());
	    } else{
	    	//We already have data...
	    	this.dataState = ActionHandler.DataState.DOWNLOAD_COMPLETE;
	    	
	    	// A null or empty playlist skips playback, but the data state is still marked complete
	    	// and the fragment is still refreshed.
	    	if(this.playlist != null && !this.playlist.isEmpty()){
	    		this.startPlayingPlaylist();
	    	}
	    	
	    	HandlerFragment fragment = this.getFragment();
	    	// initializeContent runs only when the fragment already has a view to fill.
	    	if(fragment != null && fragment.getView() != null){
	    		fragment.initializeContent();
	    	}
	    }
	    
	    return true;
	}
	
	/**
	 * Reads in the same order writeToParcel writes: the base fields, two flag bytes, the sharing
	 * string, then the playlist JSON.
	 */
	@Override
	public void readFromParcel(Parcel source) {
		super.readFromParcel(source);
		this.autoPlay = source.readByte() == 1;
		this.navigateToDownloads = source.readByte() == 1;
		
		String sharedDataString = source.readString();
		
		// The string is null when the writer had no sharing data.
		this.sharingData = SharingData.deserialize(sharedDataString);
				
		String playlistString = source.readString();
		
		// Restores the playlist data from the JSON that writeToParcel wrote with toJson.
		parseJson(playlistString);
	}
	
	/**
	 * Hands the playlist to the player even when it is empty, then starts at playlistPosition only
	 * if there is at least one track. Returns false when there are no tracks or no player
	 * instance.
	 */
	public boolean startPlayingPlaylist() {
		int nTracks = this.playlist != null ? this.playlist.size() : 0;
		
		Log.d(TAG, String.format("Tracks: %d, current Track: %d", nTracks, this.playlistPosition));
		
		AudioPlayer player = AudioPlayer.getInstance();
		if(player != null){
			player.setPlaylist(this.playlist);
			
			if(nTracks > 0){
				player.startPlaylistAtPosition(this.playlistPosition, this.sharingData);
		        player.updatePlaylistShuffle();
			}else{
				Log.e(TAG, "this.startPlayingPlaylist(): playlist is empty");
				return false;
			}
		}else{
			Log.e(TAG, "this.startPlayingPlaylist(): no player service");
			return false;
		}
		
		return true;
	}
	
	@Override
	public HandlerFragment getFragment() {

		if (this.fragment == null) {
			this.fragment = new NowPlayingFragment(this);
		}
		return this.fragment;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// super is written first because readFromParcel reads the base fields first.
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (this.autoPlay ? 1 : 0));
		dest.writeByte((byte) (this.navigateToDownloads ? 1 : 0));
		
		// Stays null when there is no sharing data, and the reader handles that case.
		String sharedDataString = null;
		if(this.sharingData != null){
			sharedDataString = SharingData.serialize(this.sharingData);
		}
		
		dest.writeString(sharedDataString);
		dest.writeString(this.toJson());
	}
}
