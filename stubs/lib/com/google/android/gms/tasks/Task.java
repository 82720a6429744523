// Stand-in for Google Play services' Tasks API (com.google.android.gms.tasks.Task), which is only
// served built on AndroidX. A task here has already succeeded when it is handed out: a success
// listener added to it is called at once with its result, and a failure listener never is.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {

    private final TResult result;

    private Task(TResult result) {
        this.result = result;
    }

    /**
     * The public API offers this as Tasks.forResult, not on Task.
     */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return this;
    }
}
