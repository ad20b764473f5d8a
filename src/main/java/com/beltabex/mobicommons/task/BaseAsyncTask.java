package com.beltabex.mobicommons.task;

public abstract class BaseAsyncTask<Progress, Result> {

    public abstract void execute();

    public void onPreExecute() {
    }

    public Result doInBackground() {
        // Default result is null, so a subclass that doesn't override this yields null.
        return null;
    }

    public void onProgress(Progress progress) {
    }

    /**
     * Empty here, so progress reaches onProgress only if a subclass forwards it.
     */
    public void publishProgress(Progress progress) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }
}
