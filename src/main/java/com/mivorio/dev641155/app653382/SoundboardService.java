/*
 * Adapts the shared AudioService playback engine for soundboard clips by supplying its own action
 * strings, source type and notification id. onStartCommand matches each incoming intent's action
 * and calls the corresponding base-class playback method. Most lifecycle hooks are empty, so
 * pauses, completion, progress, errors and queue changes do nothing here. Only preparation updates
 * the player state, the notification and the listeners. A play request that arrives while audio is
 * playing rewinds the current player to zero before the base class handles the intent.
 */
package com.mivorio.dev641155.app653382;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	protected final void onPlaybackPaused() {
		// Do nothing
	}

	@Override
	protected final void onPlaybackComplete() {
		// Do nothing
	}

	@Override
	protected final void onQueueChanged() {
		// Do nothing
	}
	
	/**
	 * onStartCommand compares the incoming action against these exact strings, so the action a
	 * sender uses must match one of them.
	 */
	@Override
	public final String playAction() {
		return "com.mivorio.dev641155.app653382.soundboard.action.PLAY";
	}

	@Override
	public final String pauseAction() {
		return "com.mivorio.dev641155.app653382.soundboard.action.PAUSE";
	}
	
	@Override
	public final String stopAction() {
		return "com.mivorio.dev641155.app653382.soundboard.action.STOP";
	}
	
	@Override
	public final String skipAction() {
		return "com.mivorio.dev641155.app653382.soundboard.action.SKIP";
	}
	
	@Override
	public final String rewindAction() {
		return "com.mivorio.dev641155.app653382.soundboard.action.REWIND";
	}

	@Override
	final void requestAudioFocus() {
		// Focus is requested only while not yet focused and only when an audioFocus helper exists.
		// A refused request leaves focusState unchanged, so the next call tries again.
		if (focusState != FocusState.Focused && audioFocus != null) {
			if (audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.Focused;
			}
		}
	}
	
	@Override
	final int getSourceType() {
		return 1;
	}

	@Override
	final int getNotificationId() {
		return 2;
	}
	
	@Override
	final void playFromIntent(Intent intent) {
		// Restart from the beginning if something is already playing
		if (playerState == PlayerState.Playing && mediaPlayer != null) {
			if (mediaPlayer.supportsCommand(MediaCommand.Command.SEEK_TO)) {
				mediaPlayer.seekTo(0);
			}
		}
		
		super.playFromIntent(intent);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set before the notification and the listener call, so both see Playing. The
		// notification text is the title followed by the playing string in parentheses.
		setPlayerState(PlayerState.Playing);
		
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		
		notifyStateChanged();
	}
	
	@Override
	protected final void onPlaybackStopped() {
		// Do nothing
	}
	
	@Override
	protected final void onTrackProgress(String currentMediaUrl, long currentPosition) {
		// Do nothing
	}
	
	@Override
	protected final void onTrackError(String errorMessage) {
		// Do nothing
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored and the method goes straight to the return.
		if (intent != null){
			String action = intent.getAction();
			
			// Calling equals on the constant action means a null action matches no branch and
			// needs no separate check.
			if (playAction().equals(action)) {
				playFromIntent(intent);
			} else if (pauseAction().equals(action)) {
				pausePlayback(true);
			} else if (skipAction().equals(action)) {
				skipToNext();
			} else if (stopAction().equals(action)) {
				stopPlayback();
			} else if (rewindAction().equals(action)) {
				skipToPrevious();
			} else if ("com.mivorio.dev641155.app653382.soundboard.action.URL".equals(action)) {
				handleUrlIntent(intent);
			} else if ("com.mivorio.dev641155.app653382.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev641155.app653382.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				resumeIfPaused(intent);
			}
		}
		
		// START_NOT_STICKY tells the system not to recreate the service after it is killed unless
		// intents are still pending.
		return START_NOT_STICKY;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<SoundboardService>(this);
	}
	
}
