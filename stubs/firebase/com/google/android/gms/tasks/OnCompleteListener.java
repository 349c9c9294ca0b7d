// Stand-in for Firebase Messaging's OnCompleteListener (Google Play services), which needs Google
// Play services and Google's servers that these machines lack.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
