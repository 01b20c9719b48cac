package com.dalretia.utility;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs blocks of code on a small pool of named background threads.
 */
public class AsyncGentleman {
    private static final String TAG = AsyncGentleman.class.getSimpleName();

    public interface CodeBlockExecution {
        Object call() throws Exception;
    }

    public interface CodeBlockCallback {
        void callbackCall(Object result);
    }

    private final String name;
    private ExecutorService executor;

    public AsyncGentleman(String name) {
        this.name = name;
    }

    /**
     * Starts the worker threads. Adding work starts them too when this was not called.
     */
    public synchronized void start() {
        if (executor != null) {
            return;
        }

        final AtomicInteger threadCount = new AtomicInteger();
        executor = Executors.newFixedThreadPool(Constants.MAX_THREAD_POOL, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "AsyncGentleman-" + name + "-" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Runs execution on a worker thread; its result goes to onResult, an exception it throws to onError.
     * @param callbackOnMainThread call the callbacks on the main thread instead of the worker thread
     */
    public void addCallable(final CodeBlockExecution execution, final boolean callbackOnMainThread,
                            final CodeBlockCallback onResult, final CodeBlockCallback onError) {
        start();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                CodeBlockCallback callback;
                try {
                    result = execution.call();
                    callback = onResult;
                } catch (Exception e) {
                    Log.e(TAG, name + ": code block failed", e);
                    result = e;
                    callback = onError;
                }

                if (callback != null) {
                    deliver(callback, result, callbackOnMainThread);
                }
            }
        });
    }

    private void deliver(final CodeBlockCallback callback, final Object result, boolean onMainThread) {
        if (onMainThread) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.callbackCall(result);
                }
            });
        } else {
            callback.callbackCall(result);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
