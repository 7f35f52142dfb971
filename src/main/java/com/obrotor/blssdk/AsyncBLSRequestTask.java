package com.obrotor.blssdk;

import android.os.AsyncTask;

/**
 * One request to a BLS service: its parameters go to doInBackground off the UI thread, and the
 * answer's text comes back to onPostExecute on it.
 */
public abstract class AsyncBLSRequestTask extends AsyncTask<String, Void, String> {
}
