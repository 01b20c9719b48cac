package com.github.dorletia.bucket.callback;

/**
 * BucketGetCallback.
 *
 * @param <T>
 *            object type
 */
public interface BucketGetCallback<T> extends BucketFailureCallback {

    /**
     * onSuccess.
     *
     * @param t
     *            object
     */
    void onSuccess(T t);
}
