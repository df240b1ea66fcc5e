// Stand-in for the AsyncJob library (not served by any registry here): background jobs run on a
// thread of a shared pool, main-thread jobs are posted to the main looper.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncJob {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    public static void doInBackground(final OnBackgroundJob job) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                job.doOnBackground();
            }
        });
    }

    public static void doOnMainThread(final OnMainThreadJob job) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                job.doInUIThread();
            }
        });
    }
}
