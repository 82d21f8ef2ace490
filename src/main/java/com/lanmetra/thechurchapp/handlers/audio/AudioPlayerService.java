/*
 * Runs audio playback in the background as a bound and started service that mirrors the
 * AudioPlayer singleton in an ongoing notification with previous, play/pause, next and close
 * buttons. onStartCommand registers the service as a player listener and builds the notification;
 * player state callbacks then post, cancel or tear it down. The notification buttons broadcast
 * media-button key events to AudioIntentReceiver rather than calling the service. Posting is gated
 * by notificationActive, which only a forced startNotification sets and any hide clears, and it is
 * suppressed while casting is active.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.EventLogger;
import com.lanmetra.util.MediaPlayerState;
import com.lanmetra.util.cast.CastUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that provides ongoing audio playback for the platform
 */
public class AudioPlayerService extends Service implements AudioPlayer.AudioPlayerChangedListener {
	private static final String TAG = "AudioPlayerService";
	
	private static final long INTERVAL_IN_MILLIS = 5000;

	// This is the object that receives interactions from clients.
	private final IBinder binder = new LocalBinder();
  private Timer timer = new Timer();
  private NotificationManager notificationMgr;
  private String notificationTitle;
  private String notificationSubtitle;
  
  private Notification notification;
  private PendingIntent contentIntent;
  private Bitmap notificationIcon;
  /**
   * Set only by startNotification(true) and cleared by showNotification(false); while it is false,
   * showNotification(true) posts nothing, so icon updates cannot bring back a notification hidden
   * for casting or stop.
   */
  private boolean notificationActive = false;

	
  /**
   * Class for clients to access.  Because we know this service always
   * runs in the same process as its clients, we don't need to deal with
   * IPC.
   */
  public class LocalBinder extends Binder {
    AudioPlayerService getService() {
          return AudioPlayerService.this;
      }
	}
  
	/**
	 * Send Intent methods
	 */
	private void setContentViewButtonIntent(RemoteViews contentView, Intent intent, int buttonId, int keyCode, int requestCode)
	{
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Each button gets its own request code because intents that differ only in extras would
		// map to one PendingIntent, and FLAG_UPDATE_CURRENT would then overwrite every button's
		// key event with the last one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(TheChurchApp.getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(buttonId, pendingIntent);
	}	
	
	private void setContentViewData(RemoteViews contentView) {
		if (contentView != null) {
			contentView.setTextViewText(R.id.track_title, notificationTitle);
			contentView.setTextViewText(R.id.track_subtitle, notificationSubtitle);
			
			if (notificationIcon != null) {
				contentView.setImageViewBitmap(R.id.track_album_art, notificationIcon);
			}
			else {
				contentView.setImageViewResource(R.id.track_album_art, R.mipmap.icon);
			}
			
			// With one track, for example, the size is 1, so this is false and the prev/next
			// buttons are removed; two or more tracks show them.
			boolean showNextPrevious = (AudioPlayer.getInstance().getPlaylist().size() > 1);
			contentView.setViewVisibility(R.id.notification_prev, showNextPrevious ? View.VISIBLE : View.GONE);
			contentView.setViewVisibility(R.id.notification_next, showNextPrevious ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setNotificationData() {
		if (notification != null) {
			notification.tickerText = notificationTitle;
			setContentViewData(notification.contentView);
			setContentViewData(notification.bigContentView);
		}
	}
	
	private void setNotificationPlayIcon(int buttonResource) {
		if (notification != null) {
			if (notification.contentView != null)
				notification.contentView.setImageViewResource(R.id.notification_play, buttonResource);
			
			if (notification.bigContentView != null)
				notification.bigContentView.setImageViewResource(R.id.notification_play, buttonResource);
		}
	}
	
	private RemoteViews setupContentView(int layoutId) {
		RemoteViews contentView = new RemoteViews(AppInfo.getContext().getPackageName(), layoutId);
		
		ComponentName componentName  = new ComponentName(TheChurchApp.getAppContext(), AudioIntentReceiver.class);
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setComponent(componentName);
		
		setContentViewButtonIntent(contentView, intent, R.id.notification_prev, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
		setContentViewButtonIntent(contentView, intent, R.id.notification_play, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2);
		setContentViewButtonIntent(contentView, intent, R.id.notification_next, KeyEvent.KEYCODE_MEDIA_NEXT, 3);
		setContentViewButtonIntent(contentView, intent, R.id.notification_close, KeyEvent.KEYCODE_MEDIA_STOP, 4);
		
		return contentView;
	}
	
	/**
	 * With force false, as when casting is active, the stored title and subtitle are left alone
	 * and showNotification(false) cancels any posted notification; with no current track the timer
	 * is cancelled instead and nothing is shown.
	 */
	private void startNotification(boolean force) {
		AudioTrack audioTrack = AudioPlayer.getInstance().getCurrentAudioTrack();
		if (audioTrack == null) {
			stopService();
		} else {
		    if (force)
		    {
	    		notificationActive = true;
	    		notificationTitle = audioTrack.title;
	    		notificationSubtitle = audioTrack.getSubtitle();
	    		
	    		// The notification and its views are built once and then reused; later calls only
	    		// refresh the text, art and play icon.
	    		if (notification == null) {
	        notification = new Notification();
	        // Ongoing and no-clear stop the user from swiping it away, so it goes away only
	        // through the cancel in showNotification.
	        notification.flags |= Notification.FLAG_NO_CLEAR;
	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        
	        // Setup initial notification icons...
	        notification.icon = AppInfo.getIconResId();
	        
	        Intent openPlaylistIntent = AudioHandler.createHandlerForLoadedAudio().getIntent(this);
	        contentIntent = PendingIntent.getActivity(this, 0, openPlaylistIntent, 0);
	        notification.contentIntent = contentIntent;
	        
	        notification.contentView = setupContentView(R.layout.notification_audio);
	        notification.bigContentView = setupContentView(R.layout.notification_audio_big);
	      }
	    		
	      setNotificationData();
	      // A just-prepared track is shown as playing, so the button offers pause.
	      setNotificationPlayIcon(R.drawable.button_media_pause);
	    }
		  showNotification(force);
		}
	}

	/**
	 * Define timer first
	 */
  private void startService() {
	timer.scheduleAtFixedRate(new TimerTask() {
		public void run() {
		}
	}, 0, INTERVAL_IN_MILLIS);
  }
	
  private void stopService() {
	  if (timer != null) 
		  timer.cancel();
  } 
  
	/**
	 * Service Lifecycle
	 */
	@Override
  	public IBinder onBind(Intent arg0)  {
    	return binder;
  	}
	
	@Override
    public void onBufferedChanged(int percent) { }

	@Override
	public void onCreate() {
		// This must run before any showNotification call; until then notificationMgr is null and
		// both posting and cancelling are skipped.
		notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		startService();
	}

	@Override
	public void onDestroy() {
	  EventLogger.logEvent(TAG, "onDestroy");
	  // Kill audio if the service has been killed
	  AudioPlayer.pause();
	  AudioPlayer.removeAudioPlayerChangedListener(this);
	  showNotification(false);
	  stopService();
	}

	@Override
	public void onLocalAudioTrackDeleted(AudioTrack audioTrack, AudioPlayer audioPlayer) { }

	@Override
    public void onPlaybackComplete(AudioTrack audioTrack) {
		// The service ends only after the last track; when another track follows, the notification
		// stays up for it.
		if (!AudioPlayer.getInstance().hasNextAudioTrack()) {
			this.onStop();
			stopSelf();
		}
	}
	
	@Override
	public void onPlayerStateChanged(MediaPlayerState playerState) {
    if (playerState == MediaPlayerState.Prepared) {
      // Casting suppresses the local notification, because force is false while a cast is active.
      startNotification(!CastUtil.isCastActive());
    } else if (playerState == MediaPlayerState.Error) {
      // A player error hides the notification and stops the service, the same as reaching the end
      // of the playlist.
      this.onStop();
      stopSelf();
    }
  }

	@Override
    public void onPositionChanged(AudioTrack audioTrack, int position, int duration) { }
	
	@Override
	public void onSeekComplete(AudioPlayer audioPlayer) { }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        EventLogger.logEvent(TAG, "onStart");

		// A sticky restart may deliver a null intent; with nothing to resume, the service stops
		// itself instead of re-registering.
		if (intent == null)
		  stopSelf();
		else
		{
			// Start listening for all audio player status changes
			AudioPlayer.addAudioPlayerChangedListener(this);
			startNotification(true);
		}
		return START_STICKY;
	}
	
	public void onStop() {
        EventLogger.logEvent(TAG, "onStop");
		showNotification(false);
		stopService();
	}
 
  public void showNotification(boolean show) {
  	if (show) {
  		if (notification != null && notificationMgr != null && notificationActive)
  		{
  			// The same string resource id is used to post and to cancel, so it must stay identical
  			// in both calls.
  			notificationMgr.notify(R.string.audio_service_started, notification);
  		}
  	}
  	else
  	{
  		if (notificationMgr != null)
  			notificationMgr.cancel(R.string.audio_service_started);
  		notificationActive = false;
  	}
  }
  
  public void showNotificationWithIcon(Bitmap aBitmap) {
  	notificationIcon = aBitmap;
  	setNotificationData();
  	// The new bitmap is stored even while casting, so it appears when the notification is next
  	// posted.
  	showNotification(!CastUtil.isCastActive());
  }
  
  public void showNotificationWithPlayIcon(int resourceId) {
  	setNotificationPlayIcon(resourceId);
  	showNotification(!CastUtil.isCastActive());
  }

}
