package com.mivorio.dev396765.app379971;

import android.os.AsyncTask;

/**
 * A background task that reads information about a track; a screen keeps the running one so it
 * can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
