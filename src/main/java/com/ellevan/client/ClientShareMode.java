package com.ellevan.client;

/**
 * Whether the current world shares its map. Set by the join and disconnect hooks, so it stays on
 * through the disconnect flush, after the connection is gone.
 */
public final class ClientShareMode {
    /**
     * Volatile, so a write on one thread is seen by the others.
     */
    private static volatile boolean active;

    private ClientShareMode() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }
}
