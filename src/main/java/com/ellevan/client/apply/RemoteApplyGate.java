package com.ellevan.client.apply;

/** Marks the time spent applying another player's tile, so that it can be told from local mapping. */
public final class RemoteApplyGate {
    private static volatile boolean applyingRemote;

    private RemoteApplyGate() {
    }

    /** Runs the action at once, on the calling thread. */
    public static void runApplyingRemote(Runnable action) {
        applyingRemote = true;
        try {
            action.run();
        } finally {
            // In finally, so an exception thrown by the action does not leave the flag set.
            applyingRemote = false;
        }
    }

    public static boolean isApplyingRemote() {
        return applyingRemote;
    }
}
