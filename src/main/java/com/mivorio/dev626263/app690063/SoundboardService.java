/*
 * Soundboard version of AudioService. It supplies notification ids, action strings and audio-focus
 * handling, and it restarts a sound that is played again. onStartCommand is the entry point: it
 * maps each action string to a base-class method such as play, pause or skip. The playback
 * callbacks are empty, so this class reacts only through play, onPrepared and the noisy-audio
 * receiver. Focus state moves to FOCUSED or UNFOCUSED only when the focus listener reports
 * success.
 */
package com.mivorio.dev626263.app690063;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	@Override	
	final int getNotificationId() {		
		return 1;
	}
	
	@Override	
	final int getErrorNotificationId() {		
		return 2;
	}
	
	@Override
	protected final void onMediaUrlChanged(String url) {
	}
	
	@Override
	protected final void onPaused() {
	}
	
	@Override
	protected final void onProgress(String url, long position) {
	}
	
	@Override
	protected final void onStopped() {
	}
	
	@Override
	protected final void onSkipped() {
	}
	
	@Override
	protected final void onRewound() {
	}
	
	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev626263.app690063.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev626263.app690063.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev626263.app690063.soundboard.action.STOP";
	}
	
	@Override
	public final String getNextAction() {
		return "com.mivorio.dev626263.app690063.soundboard.action.SKIP";
	}
	
	@Override
	public final String getPreviousAction() {
		return "com.mivorio.dev626263.app690063.soundboard.action.REWIND";
	}
	
	/**
	 * Cached so that the request and abandon calls on API 26+ receive the same object.
	 */
	protected AudioFocusRequest focusRequest = null;
	
	@Override
	final AudioFocusRequest buildFocusRequest() {
		if (focusRequest == null) {
			AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			builder.setAudioAttributes(getAudioAttributes());
			builder.setAcceptsDelayedFocusGain(true);
			builder.setWillPauseWhenDucked(true);
			builder.setOnAudioFocusChangeListener(focusListener);
			focusRequest = builder.build();
		}
		return focusRequest;
	}
	
	@Override
	final void requestFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestAudioFocus(buildFocusRequest())) {
				focusState = FocusState.FOCUSED;
			}
		} else if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
			focusState = FocusState.FOCUSED;
		}
	}
	
	@Override
	final void abandonFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonAudioFocus(buildFocusRequest())) {
				focusState = FocusState.UNFOCUSED;
			}
		} else if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonAudioFocus()) {
			focusState = FocusState.UNFOCUSED;
		}
	}
	
	@Override
	final void play(Intent intent) {
		// restart from the beginning when the sound is already playing
		if (playState == PlayState.Playing && controller != null && controller.isCommandAvailable(PlayerCommand.Type.SEEK_TO)) {
			// Seeking before super.play makes the base class continue from position 0 rather than
			// from where the sound was.
			controller.seekTo(0);
		}
		
		super.play(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}
	
	/**
	 * On ACTION_AUDIO_BECOMING_NOISY (for example, headphones unplugged), builds a pause intent
	 * with the ignore-if-stopped extra. The intent is handed straight to onStartCommand rather
	 * than sent through the system.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            	Intent i = new Intent(getPauseAction(), null, context, AudioService.class);
            	i.putExtra("com.mivorio.dev626263.app690063.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };
    
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        try {
        	// The application context is used here and again for unregistering; both must be the
        	// same context for unregistering to match. Failures are swallowed.
        	getApplicationContext().registerReceiver(noisyReceiver, filter);
        } catch (Exception e) {
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
        	// Throws if the receiver was never registered, which is why the exception is
        	// swallowed.
        	getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlayState(PlayState.Playing);
		// The notification shows the title followed by the localized "playing" text in
		// parentheses.
		setNotificationText(getNowPlayingTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// An intent may have been sent to us
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getNextAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getPreviousAction().equals(action)) {
				rewind();
			} else if ("com.mivorio.dev626263.app690063.soundboard.action.URL".equals(action)) {
				loadUrl(intent);
			} else if ("com.mivorio.dev626263.app690063.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev626263.app690063.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		
		// With START_NOT_STICKY, the system does not recreate this service after killing it, and
		// unknown actions fall through with nothing done.
		return START_NOT_STICKY;
	}
}
