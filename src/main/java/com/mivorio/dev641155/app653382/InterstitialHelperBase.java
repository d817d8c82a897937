/*
 * Base for interstitial ad helpers. Subclasses report a state and try to show an ad.
 * showInterstitial keeps a follow-up action and runs it either at once or later from onDismissed
 * or finishAction, then notifies AdManager that the interstitial finished. Static members share
 * one broadcast receiver across the process. When awaitingItem is set, that receiver records the
 * current audio item on the next pause.
 */
package com.mivorio.dev641155.app653382;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	static boolean audioPaused;
	static AudioItem currentItem;
	static boolean awaitingItem;
	private static AudioServiceReceiver stateReceiver;
	static Context context;

	/**
	 * Keeps at most one receiver registered; later calls do nothing until unregisterAudioReceiver
	 * clears it.
	 */
	static void registerAudioReceiver(Context context)
	{
		if (stateReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, f);
		}
	}

	static void unregisterAudioReceiver(Context context)
	{
		// The reference is cleared even when the context rejects the unregister, so a later
		// register call starts fresh.
		if (stateReceiver != null) 
		{
			try {
				context.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException e)
			{
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}


	boolean interstitialEnabled = true;
	/**
	 * Cleared after it runs, so each action handed to showInterstitial runs at most once.
	 */
	private Runnable pendingAction;

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract int getState();

	protected abstract boolean canShow(Activity activity);

	public final boolean showInterstitial(Activity activity, Runnable interstitialAction) {
		pendingAction = interstitialAction;

		// When IDLE, there is no ad to show: the action runs and the finish is reported, once.
		if (getState() == HelperState.IDLE) {
			runPendingAction();
			AdManager.onInterstitialFinished();
			return false;
		}

		// tryShow can change the state, so getState is read again after it.
		boolean shown = tryShow(activity);
		// Run the action right away if nothing was shown or the ad does not wait for dismissal
		if (!shown || getState() == HelperState.LOADED) {
			runPendingAction();
			AdManager.onInterstitialFinished();
		}
		return shown;
	}

	protected abstract boolean isLoaded();

	protected abstract boolean tryShow(Activity activity);

	protected void onPrepare(Activity activity) {}

	/**
	 * Reports the finish in every state but runs the action only when SHOWING or CLOSED.
	 */
	protected final void onDismissed() {
		if (getState() == HelperState.SHOWING || getState() == HelperState.CLOSED) {
			runPendingAction();
		}
		AdManager.onInterstitialFinished();
	}

	/**
	 * Like onDismissed, but runs the action only in the CLOSED state.
	 */
	protected final void finishAction() {
		if (getState() == HelperState.CLOSED) {
			runPendingAction();
		}
		AdManager.onInterstitialFinished();
	}

	// Remembers the item that was current when the audio service reported a pause
	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED".equals(intent.getAction())) {
					String state = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.STATE");
					// Enum.valueOf throws if the state extra is missing or is not a PlayerState
					// constant name.
					switch (AudioService.PlayerState.valueOf(state)) {
						case Paused:
							// Only the first pause after awaitingItem is set is recorded, because
							// the flag is cleared here.
							if (awaitingItem) {
								currentItem = intent.getParcelableExtra("com.mivorio.dev641155.app653382.extra.CURRENT_ITEM");
								awaitingItem = false;
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
