package com.ellevan.server;

import net.minecraft.resources.Identifier;

/** A shared map tile, named by its chunk. */
public final class StoredTile {
    private StoredTile() {
    }

    /**
     * Equality covers all three fields, so the same x,z in two dimensions are two keys.
     */
    public record ChunkKey(Identifier dimension, int chunkX, int chunkZ) {}
}
