package jp.obnotia.vamp.log;

import android.os.AsyncTask;

/**
 * Starts the SDK's network tasks on the shared thread pool, so several requests run at once
 * rather than one after another on the serial executor.
 */
public final class HttpExecutor {
    private HttpExecutor() {
    }

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
