package com.mivorio.dev641155.app653382;

/**
 * States an interstitial helper reports through getState().
 */
final class HelperState {
	static final int IDLE = 0;
	static final int LOADED = 1;
	static final int SHOWING = 2;
	static final int CLOSED = 3;

	private HelperState() {
	}
}
