package com.ixlelix.lagunikeardilaoffline;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs off the main thread and reports its result on it. The screen keeps
 * the running one to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
