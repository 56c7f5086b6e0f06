/*
 * Uncaught-exception handler that writes the thread and throwable to the shared session's error
 * log when a session exists, stops Service_Pack and finishes the given activity, if there is one.
 */
package com.welteza.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context = null;
    private Activity activity = null;

    CrashHandler(Context context) {
        this.context = context;
        this.activity = null;
    }

    CrashHandler(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * The throwable is not handed on to any other handler; after the cleanup steps the method just
     * returns.
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        if (Service_Pack.session != null) {
            Service_Pack.session.writeErrorLog(thread, ex);
        }

        if (context != null) {
            Intent service = new Intent(context, Service_Pack.class);
            context.stopService(service);
        }

        if (activity != null) {
            activity.finish();
        }
    }
}
