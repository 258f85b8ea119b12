// Stand-in for Play Core's tasks.OnCompleteListener: called once a Task has finished.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
