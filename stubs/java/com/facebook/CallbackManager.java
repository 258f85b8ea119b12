// Stand-in for the social SDK's CallbackManager: holds results of login / share flows until the
// host activity forwards onActivityResult, then hands them to the registered callbacks.
package com.facebook;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CallbackManager {

    private final List<Runnable> pending = new ArrayList<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Used by LoginManager and ShareDialog: queues a result to deliver on onActivityResult. */
    public synchronized void addPendingResult(Runnable delivery) {
        pending.add(delivery);
    }

    public synchronized boolean hasPendingResult() {
        return !pending.isEmpty();
    }

    /**
     * Delivers every queued result (whatever the request code) to its callback.
     * Returns true if at least one result was delivered.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Runnable> toRun;
        synchronized (this) {
            toRun = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
        return !toRun.isEmpty();
    }
}
