/*
 * Runs caller-supplied CodeBlocks on the main looper, on a new thread, or after a delay. Main and
 * delayed posts call run, while the new thread calls runOnThread, so subclasses override the hook
 * matching how they are scheduled.
 */
package com.dalretia.utility;

import android.os.Handler;

import com.dalretia.ProtaApplication;

public class ThreadHelper {
    public static void runOnMain(CodeBlock codeBlock) {
        Handler handler = new Handler(ProtaApplication.getSharedInstance().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                codeBlock.run();
            }
        });
    }

    public static void runOnThread(CodeBlock codeBlock) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                codeBlock.runOnThread();
            }
        });

        thread.start();
    }

    public static void runDelay(CodeBlock codeBlock, int delayMilliSecs) {
        // The no-argument Handler uses the calling thread's looper, so the block runs on that
        // thread, which must have a looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                codeBlock.run();
            }
        }, delayMilliSecs);
    }

    public abstract static class CodeBlock {
        protected void runOnThread() {

        }

        public void run() {

        }
    }

    public abstract static class CompleteCallBackCodeBlock<T> {

        public void onComplete(T response) {

        }

        public void onError(Exception e) {

        }
    }
}
