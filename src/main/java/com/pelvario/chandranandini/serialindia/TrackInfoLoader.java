package com.pelvario.chandranandini.serialindia;

import android.os.AsyncTask;

/**
 * Common type of the track info tasks (StreamInfoTask, AssetInfoTask, ArtworkTask): a screen
 * keeps the running one in a field so it can cancel it.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
