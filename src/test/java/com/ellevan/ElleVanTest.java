/*
 * Exercises the mod end to end through the static hooks a host calls. Before each test the shared
 * singletons are reset to a fresh world and onJoin is called. After each test the disconnect hook
 * clears the queues and the default settings are reloaded. Tests check which chunks are uploaded
 * and when, and how relayed tiles are applied, retried, evicted or dropped.
 */
package com.ellevan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.client.apply.PendingApplyQueue;
import com.ellevan.client.upload.SnapshotUploadQueue;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.network.ModNetworking;
import com.ellevan.server.StoredTile;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import journeymap.client.JourneymapClient;
import journeymap.client.cartography.ChunkRenderController;
import journeymap.client.model.chunk.SnapshotChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;
import journeymap.client.model.region.RegionImageCache;
import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the mod through the hooks a host calls, on the stand-in game. ClientSync keeps its known
 * timestamps across tests, so each test uses chunks of its own.
 */
class ElleVanTest {
    private static final Identifier OVERWORLD = new Identifier("minecraft", "overworld");
    private static final Identifier NETHER = new Identifier("minecraft", "the_nether");
    /** Relative to the tests' working directory, target/. */
    private static final Path CONFIG = Path.of("config", "ellevan.properties");

    private final Minecraft mc = Minecraft.getInstance();
    private ClientLevel level;

    @BeforeEach
    void joinWorld() {
        // Empties the cache so the cache lookups in assertions see only this test's chunks.
        JMChunkCache.INSTANCE.clear();
        level = new ClientLevel(new ResourceKey<>(OVERWORLD));
        mc.level = level;
        mc.player = new LocalPlayer(level, new ChunkPos(0, 0));
        // A new connection for each join, so sent() holds only payloads from this join.
        mc.connection = new ClientPacketListener();
        JourneymapClient.getInstance().mapping = true;
        // Some tests swap in a refusing controller; a fresh one also starts with an empty rendered
        // list.
        JourneymapClient.getInstance().chunkRenderController = new ChunkRenderController();
        ElleVan.onJoin();
    }

    @AfterEach
    void leaveWorld() throws IOException {
        // Disconnecting first flushes and clears queued work. Deleting the file and constructing
        // the mod then puts Config's static values back to their defaults for the next test.
        ElleVan.onDisconnect();
        Files.deleteIfExists(CONFIG);
        new ElleVan();
    }

    @Test
    void mappedChunksAroundThePlayerAreUploadedOnce() {
        // With the player at chunk 0,0, the three chunks 8 or less away on each axis are expected
        // to be sent, and 9,0 is not.
        map(snapshot(0, 0, 1), snapshot(8, -8, 2), snapshot(-8, 8, 3), snapshot(9, 0, 4));
        tick(20);

        assertEquals(3, sent().size());
        assertEquals(Set.of(new ChunkPos(0, 0), new ChunkPos(8, -8), new ChunkPos(-8, 8)),
                sent().stream().map(p -> new ChunkPos(p.chunkX(), p.chunkZ())).collect(Collectors.toSet()));
        for (ChunkTileUpdatePayload payload : sent()) {
            assertEquals(OVERWORLD, payload.dimension());
            JMChunkSnapshot decoded = decode(payload.compressedSnapshot());
            // Decompressing and decoding each payload must give back exactly the colours
            // JourneyMap holds for that chunk.
            assertArrayEquals(JMChunkCache.INSTANCE.getMemOnly(decoded.getChunkPos()).colors(), decoded.colors());
        }
    }

    @Test
    void uploadKeepsItsLimits() {
        // At 512 waiting, the oldest is dropped.
        for (int i = 0; i <= 512; i++) {
            // i runs from 0 to 512, so 513 snapshots, one over the 512 limit. Chunk 0 is the
            // oldest and is expected to be dropped, while the flush sends the other 512.
            SnapshotUploadQueue.enqueueSnapshot(snapshot(i, 100, i));
        }
        ElleVan.onDisconnect();
        assertEquals(512, sent().size());
        assertEquals(1, sent().get(0).chunkX());

        joinWorld();
        for (int i = 0; i < 6; i++) {
            SnapshotUploadQueue.enqueueSnapshot(snapshot(i, 200, i));
        }
        // One tick sends four of the six; the other two wait for later ticks.
        tick(1);
        assertEquals(4, sent().size());
        map(snapshot(1, 1, 5));
        tick(11);
        // 7 = 4 + the 2 left over + chunk 1,1.
        assertEquals(7, sent().size());
        // The same content again, and a snapshot over 512 KiB compressed, are not sent, not even by
        // the flush.
        map(snapshot(1, 1, 5), new JMChunkSnapshot(new ChunkPos(2, 2), new Random(1).ints(140_000).toArray()));
        tick(11);
        // Nor is a change that reverts to the sent content while it waits out its debounce.
        map(snapshot(1, 1, 6));
        tick(11);
        map(snapshot(1, 1, 5));
        tick(11);
        // The flush here sends none of these either, so the count stays at 7.
        ElleVan.onDisconnect();
        assertEquals(7, sent().size());
    }

    @Test
    void disconnectFlushesWhatStillWaits() {
        map(snapshot(3, 3, 1));
        tick(11);
        // A change to the sent chunk waits out its debounce; a new chunk is seen on the last tick,
        // the 30th, and not yet queued for upload.
        map(snapshot(3, 3, 2));
        tick(11);
        map(snapshot(3, 4, 3));
        tick(8);
        // The change has now waited 19 ticks and is still unsent.
        assertEquals(1, sent().size());
        ElleVan.onDisconnect();
        assertEquals(3, sent().size());
        // The flush sends the waiting change first, at index 1 with its newest colour, and then
        // the newly seen chunk.
        assertArrayEquals(snapshot(3, 3, 2).colors(), decode(sent().get(1).compressedSnapshot()).colors());

        // Without a connection nothing is sent, but the chunk counts as known; nothing stays queued.
        joinWorld();
        SnapshotUploadQueue.enqueueSnapshot(snapshot(4, 300, 1));
        SnapshotUploadQueue.enqueueSnapshot(snapshot(6, 300, 1));
        // No tick runs, so this relayed tile is still pending when the disconnect hook clears it.
        receive(OVERWORLD, 1, snapshot(5, 300, 1));
        ClientPacketListener lost = mc.connection;
        // With the connection gone before the flush, the two queued uploads have nowhere to go.
        mc.connection = null;
        ElleVan.onDisconnect();
        assertTrue(lost.sent().isEmpty());
        assertEquals(0, PendingApplyQueue.size());
        // Relays at timestamp 1 for the two flushed chunks are not queued. So the flush recorded
        // both as known with a timestamp of at least 1.
        receive(OVERWORLD, 1, snapshot(4, 300, 1));
        receive(OVERWORLD, 1, snapshot(6, 300, 1));
        assertEquals(0, PendingApplyQueue.size());
    }

    @Test
    void relayedTileIsRenderedAndTexturesFlushed() {
        // The flush count is shared across tests, so only the difference is checked.
        int flushes = RegionImageCache.INSTANCE.flushes();
        JMChunkSnapshot tile = snapshot(40, -3, 9);
        // Nothing is known for 40,-3, so timestamp 100 counts as newer and the tile is queued.
        receive(OVERWORLD, 100, tile);
        tick(5);

        assertEquals(1, rendered().size());
        ChunkRenderController.Rendered render = rendered().get(0);
        // Regions are 32 chunks wide: 40 >> 5 = 1 and -3 >> 5 = -1, since the shift rounds down.
        assertEquals(1, render.regionCoord().regionX());
        assertEquals(-1, render.regionCoord().regionZ());
        assertEquals(OVERWORLD, render.mapType().dimension().identifier());
        assertArrayEquals(tile.colors(), render.chunkMD().snapshot().colors());
        assertEquals(flushes + 1, RegionImageCache.INSTANCE.flushes());
    }

    @Test
    void staleOtherDimensionAndBrokenTilesAreNotRendered() {
        receive(OVERWORLD, 200, snapshot(60, -1, 1));
        receive(NETHER, 200, snapshot(61, -1, 2));
        // The bytes 1, 2, 3 are not valid deflate data, so decompress gives null.
        receive(OVERWORLD, 62, -1, 200, new byte[] {1, 2, 3});
        // These are valid deflate data for three zero bytes, but decode needs at least twelve
        // bytes (three ints), so it fails.
        receive(OVERWORLD, 63, -1, 200, SnapshotCompression.compress(new byte[3]));
        tick(1);

        // Broken data is skipped, not retried; the other dimension is cached only.
        assertEquals(0, PendingApplyQueue.size());
        assertEquals(1, rendered().size());
        assertArrayEquals(snapshot(61, -1, 2).colors(), JMChunkCache.INSTANCE.getMemOnly(new ChunkPos(61, -1)).colors());
        // Both count as applied: the same timestamp again is dropped.
        receive(OVERWORLD, 200, snapshot(60, -1, 1));
        receive(NETHER, 200, snapshot(61, -1, 2));
        assertEquals(0, PendingApplyQueue.size());
    }

    @Test
    void applyThatCannotCompleteIsRetriedThenDropped() {
        // Without a level the apply cannot complete: after 29 ticks the tile is still queued, and
        // the first tick with the level back renders it.
        mc.level = null;
        receive(OVERWORLD, 1, snapshot(70, -1, 1));
        tick(29);
        assertEquals(1, PendingApplyQueue.size());
        mc.level = level;
        tick(1);
        assertEquals(1, rendered().size());

        // This controller refuses every chunk: 29 failing ticks keep the tile and the 30th drops
        // it, so a tile gets at most 30 tries.
        JourneymapClient.getInstance().chunkRenderController = new ChunkRenderController() {
            @Override
            public boolean renderChunk(RegionCoord regionCoord, MapType mapType, SnapshotChunkMD chunkMD) {
                return false;
            }
        };
        receive(OVERWORLD, 1, snapshot(71, -1, 1));
        tick(29);
        assertEquals(1, PendingApplyQueue.size());
        tick(1);
        assertEquals(0, PendingApplyQueue.size());
    }

    @Test
    void newerTileArrivingDuringARetryIsKept() throws IOException {
        config("maxAppliesPerTick=1\n");
        JourneymapClient.getInstance().chunkRenderController = new ChunkRenderController() {
            private boolean refused;

            @Override
            public boolean renderChunk(RegionCoord regionCoord, MapType mapType, SnapshotChunkMD chunkMD) {
                if (refused) {
                    return super.renderChunk(regionCoord, mapType, chunkMD);
                }
                refused = true;
                // A newer tile for the same chunk arrives in the middle of the refused attempt.
                receive(OVERWORLD, 2, snapshot(72, -1, 2));
                return false;
            }
        };
        receive(OVERWORLD, 1, snapshot(72, -1, 1));
        tick(3);

        assertEquals(1, rendered().size());
        // Only the timestamp-2 colours were drawn, so the newer tile replaced the one being
        // retried and was not lost.
        assertArrayEquals(snapshot(72, -1, 2).colors(), rendered().get(0).chunkMD().snapshot().colors());
    }

    @Test
    void overTheCapTheFarthestOtherDimensionFirstIsEvicted() throws IOException {
        config("maxPendingApplies=2\n");
        receive(OVERWORLD, 1, snapshot(-10, -6, 1));
        receive(NETHER, 1, snapshot(-1, -1, 1));
        receive(OVERWORLD, 1, snapshot(-30, -30, 1));
        receive(OVERWORLD, 1, snapshot(-50, -50, 1));

        // The kept keys trace the eviction. Adding -30,-30 while two are held evicts the Nether
        // tile even though it is nearest. Adding -50,-50 then evicts -30,-30, the farther held
        // overworld tile, and the new tile stays.
        Map<StoredTile.ChunkKey, Long> queued = new HashMap<>();
        PendingApplyQueue.mergeKnownInto(queued);
        assertEquals(Set.of(new StoredTile.ChunkKey(OVERWORLD, -10, -6), new StoredTile.ChunkKey(OVERWORLD, -50, -50)),
                queued.keySet());
    }

    @Test
    void mergeKnownKeepsTheLargerTimestamp() {
        receive(OVERWORLD, 400, snapshot(80, -1, 1));
        receive(OVERWORLD, 300, snapshot(81, -1, 1));
        StoredTile.ChunkKey older = new StoredTile.ChunkKey(OVERWORLD, 80, -1);
        StoredTile.ChunkKey newer = new StoredTile.ChunkKey(OVERWORLD, 81, -1);
        // Known 500 beats the queued 400 for 80,-1, and the queued 300 beats known 100 for 81,-1.
        Map<StoredTile.ChunkKey, Long> known = new HashMap<>(Map.of(older, 500L, newer, 100L));

        PendingApplyQueue.mergeKnownInto(known);
        assertEquals(Map.of(older, 500L, newer, 300L), known);
    }

    @Test
    void disabledInConfigStopsUploadAndApply() throws IOException {
        // Loaded after onJoin, so only the hooks called after this see the setting.
        config("enabled=false\n");
        map(snapshot(0, 1, 1));
        receive(OVERWORLD, 1, snapshot(90, -1, 1));
        tick(20);

        assertTrue(sent().isEmpty());
        assertEquals(0, PendingApplyQueue.size());
        assertTrue(rendered().isEmpty());
    }

    /** Loads settings as the start does, from the config file in the working directory. */
    private static void config(String text) throws IOException {
        // Writes the file where ElleVan's constructor reads it. Constructing the mod reloads every
        // setting, and unset keys go back to their defaults.
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, text);
        new ElleVan();
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ElleVan.onClientTick();
        }
    }

    private void map(JMChunkSnapshot... snapshots) {
        for (JMChunkSnapshot snapshot : snapshots) {
            // Puts each snapshot into JourneyMap's cache, replacing any snapshot at the same
            // position.
            JMChunkCache.INSTANCE.put(snapshot, level.registryAccess());
        }
    }

    private static JMChunkSnapshot snapshot(int chunkX, int chunkZ, int color) {
        int[] colors = new int[256];
        Arrays.fill(colors, color);
        return new JMChunkSnapshot(new ChunkPos(chunkX, chunkZ), colors);
    }

    /** A tile relayed by the server, encoded and compressed as another player uploads it. */
    private static void receive(Identifier dimension, long timestamp, JMChunkSnapshot snapshot) {
        // Encodes the snapshot as another player's client uploads it, copies the readable bytes
        // out and deflates them. The chunk position comes from the snapshot.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        snapshot.encode(buf);
        byte[] raw = new byte[buf.readableBytes()];
        buf.readBytes(raw);
        ChunkPos pos = snapshot.getChunkPos();
        receive(dimension, pos.x(), pos.z(), timestamp, SnapshotCompression.compress(raw));
    }

    private static void receive(Identifier dimension, int chunkX, int chunkZ, long timestamp, byte[] compressed) {
        ModNetworking.handleChunkTileUpdate(new ChunkTileUpdatePayload(dimension, chunkX, chunkZ, timestamp, compressed));
    }

    private JMChunkSnapshot decode(byte[] compressed) {
        byte[] raw = SnapshotCompression.decompress(compressed);
        // Null here would mean the payload was not valid deflate data.
        assertNotNull(raw);
        return JMChunkSnapshot.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(raw)), level);
    }

    private List<ChunkTileUpdatePayload> sent() {
        return mc.connection.sent().stream().map(ChunkTileUpdatePayload.class::cast).toList();
    }

    private static List<ChunkRenderController.Rendered> rendered() {
        return JourneymapClient.getInstance().getChunkRenderController().rendered();
    }
}
