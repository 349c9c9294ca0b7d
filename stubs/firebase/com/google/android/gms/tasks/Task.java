// Stand-in for Firebase Messaging's Task (Google Play services), which needs Google Play services
// and Google's servers that these machines lack. Only what the app calls: a finished task.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final boolean successful;
    private final TResult result;

    Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    public static <TResult> Task<TResult> finished(TResult result) { return new Task<>(true, result); }

    public boolean isSuccessful() { return successful; }

    public TResult getResult() { return result; }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
