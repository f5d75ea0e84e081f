/*
 * Turns a compressed chunk snapshot shared by the server into a JourneyMap map tile on the client.
 * apply drops tiles that ClientSync.isNewer rejects and hands the rest to PendingApplyQueue, whose
 * tick later calls applyNow. applyNow decompresses the snapshot, decodes it against the current
 * ClientLevel and puts it into JourneyMap's chunk cache. For the level's own dimension it also
 * renders the chunk into its region before marking it in ClientSync. The OK, RETRY or SKIP result
 * tells the queue whether to drop the entry or try again later.
 */
package com.ellevan.client.apply;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.client.sync.JourneyMapReady;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.io.File;

import journeymap.client.JourneymapClient;
import journeymap.client.cartography.ChunkRenderController;
import journeymap.client.io.FileHandler;
import journeymap.client.model.chunk.SnapshotChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;
import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Client-side: decodes shared snapshots and asks JourneyMap to rebuild tiles.
 */
public final class JmSnapshotApplier {
    private JmSnapshotApplier() {
    }

    /**
     * Decoding is deferred to the queue's per-tick drain, so a burst of incoming tiles is only
     * filtered and buffered here.
     */
    public static void apply(Identifier dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        if (!Config.enabled) {
            return;
        }
        if (!ClientSync.isNewer(dimension, chunkX, chunkZ, timestamp)) {
            return;
        }
        PendingApplyQueue.enqueue(dimension, chunkX, chunkZ, timestamp, compressedSnapshot);
    }

    public static ApplyResult applyNow(Identifier dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return ApplyResult.RETRY;
        }
        ClientLevel level = mc.level;
        // Checked again because a newer tile for the same chunk may have been applied and marked
        // while this one waited in the queue.
        if (!ClientSync.isNewer(dimension, chunkX, chunkZ, timestamp)) {
            return ApplyResult.SKIP;
        }
        if (!JourneyMapReady.isReady()) {
            return ApplyResult.RETRY;
        }

        byte[] raw = SnapshotCompression.decompress(compressedSnapshot);
        // Bytes that cannot be decompressed, or that decompress to nothing, will never become
        // valid, so they are dropped rather than retried.
        if (raw == null || raw.length == 0) {
            return ApplyResult.SKIP;
        }

        JMChunkSnapshot snapshot;
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(raw));
            snapshot = JMChunkSnapshot.decode(buf, level);
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to decode JMChunkSnapshot for {} @ {},{}", dimension, chunkX, chunkZ, e);
            return ApplyResult.SKIP;
        }
        if (snapshot == null) {
            return ApplyResult.SKIP;
        }

        try {
            // A lambda can only capture effectively final locals, so the outcome comes back
            // through a one-element array that starts as OK.
            ApplyResult[] result = { ApplyResult.OK };
            RemoteApplyGate.runApplyingRemote(() -> {
                JMChunkCache.INSTANCE.put(snapshot, level.registryAccess());
                // Chunks for another dimension are only cached, not rendered.
                if (!level.dimension().identifier().equals(dimension)) {
                    ClientSync.mark(dimension, chunkX, chunkZ, timestamp);
                    return;
                }

                JourneymapClient jm = JourneymapClient.getInstance();
                SnapshotChunkMD chunkMD = new SnapshotChunkMD(level, snapshot, true);
                MapType mapType = MapType.day(level.dimension());
                File worldDir = FileHandler.getJMWorldDir(mc);
                // With no JourneyMap world directory yet, the snapshot is already cached but the
                // chunk stays unmarked, so a later retry renders it.
                if (worldDir == null) {
                    result[0] = ApplyResult.RETRY;
                    return;
                }
                RegionCoord regionCoord = RegionCoord.fromChunkPos(worldDir, mapType, chunkX, chunkZ);
                ChunkRenderController controller = jm.getChunkRenderController();
                if (controller == null) {
                    controller = new ChunkRenderController();
                }
                // A false from renderChunk leaves the chunk unmarked, so the queue will call
                // again.
                if (!controller.renderChunk(regionCoord, mapType, chunkMD)) {
                    result[0] = ApplyResult.RETRY;
                    return;
                }

                // The mark is placed only after a successful render, and the texture update is
                // left to PendingApplyQueue's batched tick.
                ClientSync.mark(dimension, chunkX, chunkZ, timestamp);
                PendingApplyQueue.markTextureDirty();
            });
            return result[0];
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to apply shared JM chunk {},{}", chunkX, chunkZ, e);
            return ApplyResult.RETRY;
        }
    }

    /**
     * OK means rendered or cached, RETRY means re-queue with one more attempt, and SKIP means drop
     * without retrying.
     */
    public enum ApplyResult {
        OK,
        RETRY,
        SKIP
    }
}
