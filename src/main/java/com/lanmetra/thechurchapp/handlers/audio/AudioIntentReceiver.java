package com.lanmetra.thechurchapp.handlers.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Reacts to headphones being unplugged and to media button broadcasts by driving the shared
 * AudioPlayer.
 */
public class AudioIntentReceiver extends BroadcastReceiver {

	private void playPause(int keyCode) 
	{
		
		AudioPlayer player = AudioPlayer.getInstance();
		// Only pause and play key codes do anything here; any other value is ignored.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) 
		{
			player.trackAnalyticsEvent("pause");
			//********* Check to see if the file is still downloading
        	if(player.getDuration()<0)
        	{
        		player.stop();
        	} else {
        		//TODO: make sure pause is being called on the owner of the audio player
        		AudioPlayer.pause();
        	}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) 
		{
				player.trackAnalyticsEvent("play");
				//TODO: make sure this is being called on the same one that was paused
				player.resumeCurrentTrack();
		}
	}

	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		String sAction = intent.getAction();
		//BELOW - we handle the special situation where the headphones get pulled out while the MP3 is playing
		//**** First - if the Intent is the audio becoming noisy (meaning headphones are being pulled out) - and the mp3 is playing - pause the mp3
		if (sAction.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
		{
			// Unplugging pauses only when audio is actually playing.
			if (AudioPlayer.getInstance().isPlaying()){
				 playPause(KeyEvent.KEYCODE_MEDIA_PAUSE);
			}
		//********* Check to see if the keycode is the headset button
		}else if (sAction.equals(Intent.ACTION_MEDIA_BUTTON))
		{
			KeyEvent event = (KeyEvent ) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			
			// Only key-down events act, so one press is not handled twice on down and up.
			if (event.getAction() != KeyEvent.ACTION_DOWN){
				return;
			}
			
			AudioPlayer audioPlayer = AudioPlayer.getInstance();
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: 
					// The hook and play/pause keys toggle based on the player's current state.
					playPause(audioPlayer.isPlaying() ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY);
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					// Stop dismisses the notification and pauses rather than stopping playback.
					audioPlayer.dismissNotification();
					if(audioPlayer.isPlaying()){
						playPause(KeyEvent.KEYCODE_MEDIA_PAUSE);
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:	// next audio track  (not next episode)
					audioPlayer.playNextAudioTrack();
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:	// previous audio track  (not previous episode)
					audioPlayer.playPreviousAudioTrack();
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE: 
					playPause(KeyEvent.KEYCODE_MEDIA_PAUSE);
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY: 
					playPause(KeyEvent.KEYCODE_MEDIA_PLAY);
					break;
				
			}
		}
	}
	

}
