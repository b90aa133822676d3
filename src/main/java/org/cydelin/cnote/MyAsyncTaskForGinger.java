/*
 * Wraps an android.os.AsyncTask in a private Worker and forwards each worker callback to the
 * same-named method here. executeOnExecutor starts the worker. getStatus, cancel and isCancelled
 * read or act on the worker. publishProgress reaches the worker's progress channel through
 * Worker.publish.
 */
package org.cydelin.cnote;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * An AsyncTask-shaped base. Subclasses override either the AsyncTask set (onPreExecute,
 * doInBackground, onProgressUpdate, onPostExecute) or the page set (prepareHtmlLoad,
 * buildHtmlRows, updateProgress, showLoadedPage); by default the first set calls the second, so
 * neither is abstract. The work runs on android.os.AsyncTask.
 */
public abstract class MyAsyncTaskForGinger<Params, Progress, Result> {
    /**
     * The shared pool of AsyncTask, offered to callers of executeOnExecutor.
     */
    public static final Executor THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * There is one worker per instance, so, as with AsyncTask, a second executeOnExecutor on the
     * same instance throws.
     */
    private final Worker worker = new Worker();

    private class Worker extends AsyncTask<Params, Progress, Result> {
        @Override
        protected void onPreExecute() {
            MyAsyncTaskForGinger.this.onPreExecute();
        }

        @SafeVarargs
        @Override
        protected final Result doInBackground(Params... params) {
            return MyAsyncTaskForGinger.this.doInBackground(params);
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(Progress... values) {
            MyAsyncTaskForGinger.this.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Result result) {
            MyAsyncTaskForGinger.this.onPostExecute(result);
        }

        /**
         * Lets the outer class reach AsyncTask.publishProgress, which it cannot call on the worker
         * directly because that method is protected.
         */
        void publish(Progress[] values) {
            publishProgress(values);
        }
    }

    protected void onPreExecute() {
        prepareHtmlLoad();
    }

    @SuppressWarnings("unchecked")
    protected Result doInBackground(Params... params) {
        return buildHtmlRows(params);
    }

    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(Progress... values) {
        updateProgress(values);
    }

    protected void onPostExecute(Result result) {
        showLoadedPage(result);
    }

    protected void prepareHtmlLoad() {
    }

    @SuppressWarnings("unchecked")
    protected Result buildHtmlRows(Params... params) {
        return null;
    }

    @SuppressWarnings("unchecked")
    protected void updateProgress(Progress... values) {
    }

    protected void showLoadedPage(Result result) {
    }

    @SafeVarargs
    public final MyAsyncTaskForGinger<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // Returns this rather than the worker, so callers only ever see the wrapper.
        worker.executeOnExecutor(exec, params);
        return this;
    }

    public final Status getStatus() {
        // Maps the AsyncTask status one to one, with PENDING as the default branch.
        switch (worker.getStatus()) {
            case RUNNING:
                return Status.RUNNING;
            case FINISHED:
                return Status.FINISHED;
            default:
                return Status.PENDING;
        }
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return worker.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return worker.isCancelled();
    }

    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        worker.publish(values);
    }
}
