package com.ellevan.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One chunk's map tile: a player's upload to the server, and the same tile as the server relays it
 * to the other players.
 */
public record ChunkTileUpdatePayload(
        Identifier dimension,
        int chunkX,
        int chunkZ,
        long timestamp,
        byte[] compressedSnapshot
) implements CustomPacketPayload {}
