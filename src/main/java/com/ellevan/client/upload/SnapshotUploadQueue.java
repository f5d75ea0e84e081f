/*
 * Turns JourneyMap chunk snapshots into upload payloads and sends them to the server at a bounded
 * rate. enqueueSnapshot encodes and compresses a snapshot outside the lock and adds it to an
 * insertion-ordered pending map. It skips an instance already encoded and content whose
 * fingerprint matches the last upload or the queued entry. onClientTick first ticks
 * NearbySnapshotScanner, which feeds enqueueSnapshot, then sends up to four chunks not sent in the
 * last three seconds. flushAll sends everything at once before disconnect. All four maps are read
 * and written under the class lock.
 */
package com.ellevan.client.upload;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.ClientShareMode;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.network.ModNetworking;
import com.ellevan.server.StoredTile;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

/**
 * Client-side upload dispatcher: encodes a {@link JMChunkSnapshot}, compresses it, and sends it
 * to the server, subject to per-chunk debounce and duplicate suppression.
 *
 * <p>{@link NearbySnapshotScanner} feeds this queue through {@link #enqueueSnapshot} while the
 * player is in a shared world.
 */
public final class SnapshotUploadQueue {
    /**
     * Insertion-ordered, so uploads go out first-queued first, with debounced chunks rotated to
     * the back.
     */
    private static final Map<StoredTile.ChunkKey, PendingSnapshot> pending = new LinkedHashMap<>();
    /**
     * Wall-clock milliseconds of each chunk's last send, used for the 3000 ms debounce.
     */
    private static final Map<StoredTile.ChunkKey, Long> lastUploadMs = new HashMap<>();
    private static final Map<StoredTile.ChunkKey, Integer> lastUploadedFingerprint = new HashMap<>();
    /**
     * The last snapshot instance encoded per chunk, held weakly and compared by identity to skip
     * re-encoding.
     */
    private static final Map<StoredTile.ChunkKey, WeakReference<JMChunkSnapshot>> encodedInstances = new HashMap<>();

    private SnapshotUploadQueue() {
    }

    public static synchronized void clear() {
        pending.clear();
        lastUploadMs.clear();
        lastUploadedFingerprint.clear();
        encodedInstances.clear();
        NearbySnapshotScanner.reset();
    }

    /**
     * Drain the pending upload queue <em>synchronously</em> before disconnect. Every flushed chunk
     * is recorded via {@link ClientSync#markLocal}; it is also sent to the server while a
     * connection is still present.
     */
    public static void flushAll() {
        if (!Config.enabled || !ClientShareMode.isActive()) {
            clear();
            return;
        }

        // Force-drain any snapshots the scanner observed but hadn't yet been queued.
        NearbySnapshotScanner.flushPending();

        List<PendingSnapshot> toSend;
        synchronized (SnapshotUploadQueue.class) {
            // Copied and cleared under the lock so that sending happens without holding it.
            toSend = new ArrayList<>(pending.values());
            pending.clear();
        }

        if (toSend.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Without a connection, chunks are only marked locally, not sent.
        boolean canUpload = mc.getConnection() != null;
        long now = System.currentTimeMillis();
        for (PendingSnapshot next : toSend) {
            // Each payload gets its own fresh timestamp, while the debounce map records the single
            // start time now.
            long timestamp = System.currentTimeMillis();
            // The chunk is marked before the send, and also when the send fails or cannot happen.
            ClientSync.markLocal(next.dimension(), next.chunkX(), next.chunkZ(), timestamp);
            if (!canUpload) {
                continue;
            }
            try {
                ModNetworking.sendToServer(new ChunkTileUpdatePayload(
                        next.dimension(),
                        next.chunkX(),
                        next.chunkZ(),
                        timestamp,
                        next.compressedSnapshot()));
            } catch (Exception e) {
                // A failed send records no time or fingerprint, so the same content is not treated
                // as already uploaded.
                ElleVan.LOGGER.debug("Failed to flush upload {},{}", next.chunkX(), next.chunkZ(), e);
                continue;
            }
            StoredTile.ChunkKey key = new StoredTile.ChunkKey(next.dimension(), next.chunkX(), next.chunkZ());
            synchronized (SnapshotUploadQueue.class) {
                lastUploadMs.put(key, now);
                lastUploadedFingerprint.put(key, next.fingerprint());
            }
        }
        ElleVan.LOGGER.info(
                "Flushed {} pending map uploads before disconnect{}",
                toSend.size(),
                canUpload ? "" : " (known-only, no connection)");
    }

    public static void enqueueSnapshot(JMChunkSnapshot snapshot) {
        if (!Config.enabled || !ClientShareMode.isActive()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getConnection() == null) {
            return;
        }
        // The dimension comes from the current level, not from the snapshot.
        Identifier dimension = mc.level.dimension().identifier();
        ChunkPos pos = snapshot.getChunkPos();
        StoredTile.ChunkKey key = new StoredTile.ChunkKey(dimension, pos.x(), pos.z());

        synchronized (SnapshotUploadQueue.class) {
            // A quick identity check under the lock; the costly encode below runs outside it.
            WeakReference<JMChunkSnapshot> seen = encodedInstances.get(key);
            if (seen != null && seen.get() == snapshot) {
                return;
            }
        }

        byte[] compressed = encodeCompressed(snapshot, pos);
        if (compressed == null) {
            return;
        }
        // The fingerprint is computed over the compressed bytes, so duplicates are judged by what
        // would actually be sent.
        int fingerprint = SnapshotCompression.fingerprint(compressed);

        synchronized (SnapshotUploadQueue.class) {
            // Recorded even when the content turns out to be a duplicate, so the same instance is
            // not encoded again.
            encodedInstances.put(key, new WeakReference<>(snapshot));
            Integer lastFp = lastUploadedFingerprint.get(key);
            if (lastFp != null && lastFp == fingerprint) {
                // Same content already sent: a change still queued is now stale.
                pending.remove(key);
                return;
            }
            PendingSnapshot existing = pending.get(key);
            // The same content is already queued, so the existing entry keeps its place in line.
            if (existing != null && existing.fingerprint() == fingerprint) {
                return;
            }
            // At 512 entries the oldest entry is dropped only to make room for a new chunk; an
            // update to a queued chunk replaces it in place.
            if (pending.size() >= 512 && !pending.containsKey(key)) {
                Iterator<StoredTile.ChunkKey> it = pending.keySet().iterator();
                if (it.hasNext()) {
                    it.next();
                    it.remove();
                }
            }
            pending.put(key, new PendingSnapshot(dimension, pos.x(), pos.z(), compressed, fingerprint));
        }
    }

    private static byte[] encodeCompressed(JMChunkSnapshot snapshot, ChunkPos pos) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(4096));
        try {
            snapshot.encode(buf);
            byte[] raw = new byte[buf.readableBytes()];
            buf.readBytes(raw);
            byte[] compressed = SnapshotCompression.compress(raw);
            // Compressed payloads over 524288 bytes (512 KiB) are dropped, not sent.
            if (compressed.length > 524288) {
                ElleVan.LOGGER.warn(
                        "Skipping oversized snapshot {} bytes at {},{}",
                        compressed.length,
                        pos.x(),
                        pos.z());
                return null;
            }
            return compressed;
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to encode JMChunkSnapshot at {},{}", pos.x(), pos.z(), e);
            return null;
        } finally {
            // Released on every path, including the oversized and failed ones.
            buf.release();
        }
    }

    public static void onClientTick() {
        if (!Config.enabled || !ClientShareMode.isActive()) {
            return;
        }
        // The scanner is ticked from here, so it runs behind the same enabled and share-mode gate.
        NearbySnapshotScanner.onClientTick();

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getConnection() == null || mc.player == null) {
            return;
        }

        // At most four sends per tick, each for a chunk not sent in the last 3000 ms.
        int budget = 4;
        long now = System.currentTimeMillis();
        int debounce = 3000;
        while (budget > 0) {
            PendingSnapshot next;
            synchronized (SnapshotUploadQueue.class) {
                if (pending.isEmpty()) {
                    return;
                }
                // Returns null when every queued chunk is still inside its debounce window, which
                // ends this tick's sends.
                next = pollEligible(now, debounce);
                if (next == null) {
                    return;
                }
            }
            long timestamp = System.currentTimeMillis();
            ClientSync.markLocal(next.dimension(), next.chunkX(), next.chunkZ(), timestamp);
            ModNetworking.sendToServer(new ChunkTileUpdatePayload(
                    next.dimension(),
                    next.chunkX(),
                    next.chunkZ(),
                    timestamp,
                    next.compressedSnapshot()));
            StoredTile.ChunkKey key = new StoredTile.ChunkKey(next.dimension(), next.chunkX(), next.chunkZ());
            synchronized (SnapshotUploadQueue.class) {
                lastUploadMs.put(key, now);
                lastUploadedFingerprint.put(key, next.fingerprint());
            }
            budget--;
        }
    }

    /**
     * The caller must hold the class lock. Each call looks at every entry at most once: an entry
     * still in its window moves to the tail and the loop retakes the head. With A sent 1 s ago
     * queued before B, which was never sent, A is moved behind B and B is returned. If all entries
     * must wait, the map ends in its starting order.
     */
    private static PendingSnapshot pollEligible(long now, int debounce) {
        int size = pending.size();
        for (int scanned = 0; scanned < size; scanned++) {
            // A fresh iterator is taken on each pass, since the put below changes the map.
            var it = pending.entrySet().iterator();
            if (!it.hasNext()) {
                return null;
            }
            Map.Entry<StoredTile.ChunkKey, PendingSnapshot> entry = it.next();
            Long last = lastUploadMs.get(entry.getKey());
            if (last == null || now - last >= debounce) {
                it.remove();
                return entry.getValue();
            }
            // Rotate so other chunks get a turn while this one waits out its debounce window.
            it.remove();
            pending.put(entry.getKey(), entry.getValue());
        }
        return null;
    }

    /**
     * fingerprint is compared against both the queued entry and the last upload.
     */
    private record PendingSnapshot(
            Identifier dimension,
            int chunkX,
            int chunkZ,
            byte[] compressedSnapshot,
            int fingerprint
    ) {}
}
