package com.mivorio.dev614087.app1011310;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so a screen keeps the one running in a single field and
 * can cancel it. A cancelled task delivers nothing to its callback.
 */
public abstract class InfoTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
