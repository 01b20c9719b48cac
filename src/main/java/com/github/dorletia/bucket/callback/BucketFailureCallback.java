package com.github.dorletia.bucket.callback;

/**
 * BucketFailureCallback.
 *
 */
public interface BucketFailureCallback {

    /**
     * onFailure.
     *
     * @param throwable
     *            thrown Throwable | Exception
     */
    void onFailure(Throwable throwable);
}
