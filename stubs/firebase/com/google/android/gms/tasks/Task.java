// Stand-in for Firebase Messaging's Task (Google Play services), which needs Google Play services
// and Google's servers that these machines lack. Only what the app calls: a finished task.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    private Task(TResult result) { this.result = result; }

    public static <TResult> Task<TResult> finished(TResult result) { return new Task<>(result); }

    public boolean isSuccessful() { return true; }

    public TResult getResult() { return result; }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
