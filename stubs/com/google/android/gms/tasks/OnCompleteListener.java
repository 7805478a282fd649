// Stand-in of the outside library Google Play services tasks (com.google.android.gms.tasks),
// written from the callers.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
