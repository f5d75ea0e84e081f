package com.ellevan.client.sync;

import com.ellevan.server.StoredTile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * The newest known timestamp of each chunk's tile, whether applied from the server or uploaded by
 * this player. Kept across worlds, so a flushed upload still counts as known.
 */
public final class ClientSync {
    private static final Map<StoredTile.ChunkKey, Long> KNOWN = new ConcurrentHashMap<>();

    private ClientSync() {
    }

    /**
     * An unknown chunk counts as newer. An equal timestamp does not, so a repeat of the same tile
     * is dropped.
     */
    public static boolean isNewer(Identifier dimension, int chunkX, int chunkZ, long timestamp) {
        Long known = KNOWN.get(new StoredTile.ChunkKey(dimension, chunkX, chunkZ));
        return known == null || timestamp > known;
    }

    /** Records a tile applied from the server, keeping the larger timestamp. */
    public static void mark(Identifier dimension, int chunkX, int chunkZ, long timestamp) {
        // Math::max means an older mark never lowers a known timestamp. Merge on the concurrent
        // map is atomic per key.
        KNOWN.merge(new StoredTile.ChunkKey(dimension, chunkX, chunkZ), timestamp, Math::max);
    }

    /** Records this player's own upload, so the server's echo of it is not newer. */
    public static void markLocal(Identifier dimension, int chunkX, int chunkZ, long timestamp) {
        mark(dimension, chunkX, chunkZ, timestamp);
    }
}
