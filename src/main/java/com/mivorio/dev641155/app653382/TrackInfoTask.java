package com.mivorio.dev641155.app653382;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (live-stream status, asset tags, remote-file tags). A screen
 * keeps the running one while its "getting track info" dialog is up, so that it can cancel it;
 * a cancelled lookup calls no listener. Listeners are called on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
