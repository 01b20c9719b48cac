package com.github.dorletia.bucket.callback;

/**
 * BucketCallback.
 *
 */
public interface BucketCallback extends BucketFailureCallback {

    /**
     * onSuccess.
     */
    void onSuccess();
}
