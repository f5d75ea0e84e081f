package com.ellevan;

import com.ellevan.client.ClientShareMode;
import com.ellevan.client.apply.PendingApplyQueue;
import com.ellevan.client.upload.SnapshotUploadQueue;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's main class. The host (the game's mod loader) creates it once, then calls the static
 * hooks below.
 */
public final class ElleVan {
    public static final String MOD_ID = "ellevan";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Loads the settings from the game folder, which is the working directory. */
    public ElleVan() {
        // A relative path, resolved against the process's working directory when it is opened.
        Config.load(Path.of("config", MOD_ID + ".properties"));
    }

    /** The player joined a world: sharing starts. */
    public static void onJoin() {
        ClientShareMode.setActive(true);
    }

    /** Called at the end of every client tick. */
    public static void onClientTick() {
        // Both queues get one step per tick.
        SnapshotUploadQueue.onClientTick();
        PendingApplyQueue.onClientTick();
    }

    /**
     * The player left the world. The flush runs first, while the share mode is still on; the
     * known timestamps in ClientSync stay, so flushed chunks still count as known.
     */
    public static void onDisconnect() {
        SnapshotUploadQueue.flushAll();
        // Cleared after the flush, so nothing queued in this world carries over to the next.
        SnapshotUploadQueue.clear();
        PendingApplyQueue.clear();
        // Last, because the flush above needs sharing still active.
        ClientShareMode.setActive(false);
    }
}
