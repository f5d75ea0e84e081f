package com.ellevan.network;

import com.ellevan.client.apply.JmSnapshotApplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The mod's side of the game connection. */
public final class ModNetworking {
    private ModNetworking() {
    }

    /** Callers check first that a connection is there. */
    public static void sendToServer(CustomPacketPayload payload) {
        // A null connection throws NullPointerException here.
        Minecraft.getInstance().getConnection().send(payload);
    }

    /** Client handler that the host calls for each tile the server relays. */
    public static void handleChunkTileUpdate(ChunkTileUpdatePayload payload) {
        // This method checks nothing itself: staleness, broken bytes and dimension are handled
        // after the fields are passed on.
        JmSnapshotApplier.apply(
                payload.dimension(),
                payload.chunkX(),
                payload.chunkZ(),
                payload.timestamp(),
                payload.compressedSnapshot());
    }
}
