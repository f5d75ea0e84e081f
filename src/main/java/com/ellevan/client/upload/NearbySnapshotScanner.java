/*
 * State moves in two stages. scan records each newly seen snapshot instance in seen and pending.
 * drain runs on every active tick before the scan check and moves entries from pending to
 * SnapshotUploadQueue.enqueueSnapshot in first-seen order. Both maps are keyed by a packed chunk
 * position, so each slot holds only the latest instance. Turning sharing or the mod off clears
 * everything through reset.
 */
package com.ellevan.client.upload;

import com.ellevan.Config;
import com.ellevan.client.ClientShareMode;
import com.ellevan.client.sync.JourneyMapReady;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Walks JourneyMap's in-memory snapshot cache and queues nearby chunks for upload while
 * {@link ClientShareMode#isActive()}.
 *
 * <p>Scanning is limited to {@link #SCAN_RADIUS_CHUNKS} around the local player, runs every
 * {@link #SCAN_INTERVAL_TICKS} ticks, skips any chunk instance already observed, and drains at
 * most {@link #ENCODES_PER_TICK} encodes per tick into the upload queue.
 */
public final class NearbySnapshotScanner {
    private static final int SCAN_RADIUS_CHUNKS = 8;
    private static final int SCAN_INTERVAL_TICKS = 10;
    private static final int ENCODES_PER_TICK = 1;
    /**
     * Once seen holds more entries than this, entries outside the scan square are pruned before
     * the next scan.
     */
    private static final int SEEN_EVICT_THRESHOLD = 2048;

    /**
     * Weak references let JourneyMap discard snapshots; a cleared reference never matches, so a
     * reloaded chunk is picked up again.
     */
    private static final Map<Long, WeakReference<JMChunkSnapshot>> seen = new HashMap<>();
    /**
     * LinkedHashMap keeps first-seen order; putting to an existing slot swaps in the new instance
     * without moving it.
     */
    private static final Map<Long, JMChunkSnapshot> pending = new LinkedHashMap<>();

    private static int tickCounter;

    private NearbySnapshotScanner() {
    }

    public static void reset() {
        seen.clear();
        pending.clear();
        tickCounter = 0;
    }

    /** Flush all observed-but-not-yet-enqueued snapshots synchronously (disconnect flush). */
    public static void flushPending() {
        for (JMChunkSnapshot snapshot : pending.values()) {
            SnapshotUploadQueue.enqueueSnapshot(snapshot);
        }
        pending.clear();
    }

    public static void onClientTick() {
        if (!Config.enabled || !ClientShareMode.isActive()) {
            reset();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.getConnection() == null) {
            return;
        }
        if (!JourneyMapReady.isReady()) {
            return;
        }

        drain();

        // Scans happen on every tenth active tick, while drain runs on every tick.
        if ((++tickCounter) % SCAN_INTERVAL_TICKS != 0) {
            return;
        }
        scan(player.chunkPosition());
    }

    private static void scan(ChunkPos origin) {
        if (seen.size() > SEEN_EVICT_THRESHOLD) {
            evictFar(origin);
        }
        JMChunkCache cache = JMChunkCache.INSTANCE;
        int originX = origin.x();
        int originZ = origin.z();
        // Covers a 17 by 17 square of 289 positions, reading only the in-memory cache.
        for (int dx = -SCAN_RADIUS_CHUNKS; dx <= SCAN_RADIUS_CHUNKS; dx++) {
            for (int dz = -SCAN_RADIUS_CHUNKS; dz <= SCAN_RADIUS_CHUNKS; dz++) {
                int x = originX + dx;
                int z = originZ + dz;
                long packed = pack(x, z);
                JMChunkSnapshot snapshot = cache.getMemOnly(new ChunkPos(x, z));
                if (snapshot == null) {
                    continue;
                }
                WeakReference<JMChunkSnapshot> previous = seen.get(packed);
                // The check uses identity, not equality, so a new instance for the same chunk
                // counts as a change.
                if (previous != null && previous.get() == snapshot) {
                    continue;
                }
                seen.put(packed, new WeakReference<>(snapshot));
                pending.put(packed, snapshot);
            }
        }
    }

    private static void drain() {
        Iterator<JMChunkSnapshot> it = pending.values().iterator();
        int budget = ENCODES_PER_TICK;
        while (budget > 0 && it.hasNext()) {
            SnapshotUploadQueue.enqueueSnapshot(it.next());
            it.remove();
            budget--;
        }
    }

    private static long pack(int x, int z) {
        // The low 32 bits hold x and the high 32 hold z. x=-1, z=2 packs to 0x00000002FFFFFFFF,
        // and unpackX and unpackZ recover -1 and 2 through the int cast and the sign-extending
        // shift.
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    private static int unpackX(long packed) {
        return (int) packed;
    }

    private static int unpackZ(long packed) {
        return (int) (packed >> 32);
    }

    private static void evictFar(ChunkPos origin) {
        int originX = origin.x();
        int originZ = origin.z();
        // Only seen is pruned; pending entries outside the square are still uploaded.
        seen.entrySet().removeIf(entry -> {
            int x = unpackX(entry.getKey());
            int z = unpackZ(entry.getKey());
            return Math.abs(x - originX) > SCAN_RADIUS_CHUNKS
                    || Math.abs(z - originZ) > SCAN_RADIUS_CHUNKS;
        });
    }
}
