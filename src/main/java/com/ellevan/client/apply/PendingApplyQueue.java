/*
 * Buffers incoming shared tiles, one per chunk, and applies them a few per client tick. enqueue
 * keeps only the newest timestamp per chunk. Once Config.maxPendingApplies is exceeded, it drops
 * the chunks farthest from the player. onClientTick removes up to Config.maxAppliesPerTick
 * entries, passes each to JmSnapshotApplier.applyNow and puts RETRY results back with a higher
 * attempt count. Successful renders call markTextureDirty, and the tick turns those marks into one
 * JourneyMap texture update at most once every five ticks.
 */
package com.ellevan.client.apply;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.sync.JourneyMapReady;
import com.ellevan.server.StoredTile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import journeymap.client.model.region.RegionImageCache;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Keeps tile receive cost bounded: a capped queue drained a few applies per tick. */
public final class PendingApplyQueue {
    /**
     * ConcurrentHashMap iterates in hash order, not arrival order, so the drain picks chunks in no
     * particular sequence.
     */
    private static final Map<StoredTile.ChunkKey, PendingApply> QUEUE = new ConcurrentHashMap<>();
    /**
     * Counts renders since the last texture flush; it is reset together with the flush flag and
     * the tick counter.
     */
    private static int textureDirtyChunks;
    private static boolean textureFlushNeeded;
    private static int ticksSinceTextureFlush;

    private PendingApplyQueue() {
    }

    public static void clear() {
        QUEUE.clear();
        textureDirtyChunks = 0;
        textureFlushNeeded = false;
        ticksSinceTextureFlush = 0;
    }

    /** Merges timestamps of still-buffered applies into {@code known}, keeping the larger one. */
    public static void mergeKnownInto(Map<StoredTile.ChunkKey, Long> known) {
        for (Map.Entry<StoredTile.ChunkKey, PendingApply> entry : QUEUE.entrySet()) {
            known.merge(entry.getKey(), entry.getValue().timestamp(), Math::max);
        }
    }

    public static int size() {
        return QUEUE.size();
    }

    public static void enqueue(Identifier dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        StoredTile.ChunkKey key = new StoredTile.ChunkKey(dimension, chunkX, chunkZ);
        // On an equal timestamp the queued entry stays, keeping its attempt count.
        QUEUE.compute(key, (ignored, existing) -> {
            if (existing != null && existing.timestamp() >= timestamp) {
                return existing;
            }
            // A newer tile replaces the entry and starts at 0 attempts.
            return new PendingApply(dimension, chunkX, chunkZ, timestamp, compressedSnapshot, 0);
        });
        // The key just written is exempt from eviction, so a fresh tile is never the one dropped
        // to make room.
        evictIfOverCap(key);
    }

    private static void evictIfOverCap(StoredTile.ChunkKey keep) {
        int max = Config.maxPendingApplies();
        while (QUEUE.size() > max) {
            StoredTile.ChunkKey victim = farthestKey(keep);
            // Only the kept key remains, for instance with a cap of zero, so the queue may stay
            // one over the cap.
            if (victim == null) {
                break;
            }
            QUEUE.remove(victim);
        }
    }

    private static StoredTile.ChunkKey farthestKey(StoredTile.ChunkKey keep) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, every key is scored as same-dimension and measured from chunk 0,0.
        Identifier dim = mc.player != null ? mc.player.level().dimension().identifier() : null;
        int px = mc.player != null ? mc.player.chunkPosition().x() : 0;
        int pz = mc.player != null ? mc.player.chunkPosition().z() : 0;
        StoredTile.ChunkKey best = null;
        int bestScore = -1;
        for (StoredTile.ChunkKey key : QUEUE.keySet()) {
            if (key.equals(keep)) {
                continue;
            }
            int score = 0;
            if (dim != null && !key.dimension().equals(dim)) {
                // A chunk in another dimension outscores every same-dimension chunk closer than a
                // million chunks, so it is evicted first.
                score += 1_000_000;
            }
            // Chessboard distance in chunks: with the player at 0,0, a key at 3,-7 scores 7; on
            // ties the first key found is kept.
            score += Math.max(Math.abs(key.chunkX() - px), Math.abs(key.chunkZ() - pz));
            if (score > bestScore) {
                bestScore = score;
                best = key;
            }
        }
        return best;
    }

    public static void markTextureDirty() {
        textureDirtyChunks++;
        textureFlushNeeded = true;
    }

    public static void onClientTick() {
        if (!Config.enabled || !JourneyMapReady.isReady()) {
            return;
        }
        // Counts every ready tick, so a flush can follow as soon as five ticks have passed since
        // the last one.
        ticksSinceTextureFlush++;

        int budget = Config.maxAppliesPerTick();
        List<PendingApply> retry = new ArrayList<>();
        Iterator<Map.Entry<StoredTile.ChunkKey, PendingApply>> it = QUEUE.entrySet().iterator();
        // The budget counts every apply attempt, whatever its result.
        while (budget > 0 && it.hasNext()) {
            Map.Entry<StoredTile.ChunkKey, PendingApply> entry = it.next();
            PendingApply next = entry.getValue();
            // Removed before applying, so an enqueue that arrives during the apply creates a fresh
            // entry; retries are buffered in a list so this iteration does not meet them again.
            it.remove();

            JmSnapshotApplier.ApplyResult result = JmSnapshotApplier.applyNow(
                    next.dimension(),
                    next.chunkX(),
                    next.chunkZ(),
                    next.timestamp(),
                    next.compressedSnapshot());
            if (result == JmSnapshotApplier.ApplyResult.RETRY) {
                // An entry runs at most 30 applies: attempts goes from 0 to 29, and the 30th RETRY
                // is logged and dropped.
                if (next.attempts() + 1 < 30) {
                    retry.add(new PendingApply(
                            next.dimension(),
                            next.chunkX(),
                            next.chunkZ(),
                            next.timestamp(),
                            next.compressedSnapshot(),
                            next.attempts() + 1));
                } else {
                    ElleVan.LOGGER.warn("Giving up applying shared chunk {},{}", next.chunkX(), next.chunkZ());
                }
            }
            budget--;
        }

        for (PendingApply item : retry) {
            // A newer tile that arrived for the same chunk during the apply is kept; on an equal
            // timestamp the retried entry stays, with its attempt count.
            QUEUE.merge(new StoredTile.ChunkKey(item.dimension(), item.chunkX(), item.chunkZ()), item,
                    (queued, retried) -> queued.timestamp() > retried.timestamp() ? queued : retried);
        }

        int flushInterval = 5;
        if (textureFlushNeeded && textureDirtyChunks > 0 && ticksSinceTextureFlush >= flushInterval) {
            try {
                RegionImageCache.INSTANCE.updateTextures(true, false);
            } catch (Exception e) {
                ElleVan.LOGGER.debug("Texture flush failed", e);
            }
            // State is reset even if the update threw, so a failed flush waits for the next
            // markTextureDirty.
            textureDirtyChunks = 0;
            textureFlushNeeded = false;
            ticksSinceTextureFlush = 0;
        }
    }

    /**
     * attempts counts RETRY results for this timestamp only.
     */
    private record PendingApply(
            Identifier dimension,
            int chunkX,
            int chunkZ,
            long timestamp,
            byte[] compressedSnapshot,
            int attempts
    ) {}
}
