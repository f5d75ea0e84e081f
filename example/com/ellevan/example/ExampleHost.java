/*
 * Runs a scripted session through the mod's hooks and prints what comes out. It creates the mod so
 * settings load, then fills the shared Minecraft singleton with a level, a player at chunk 0,0 and
 * a connection, and turns JourneyMap's mapping flag on before calling onJoin. Three phases follow:
 * local uploads, relayed tiles being applied, and a change that ends in the disconnect flush.
 */
package com.ellevan.example;

import com.ellevan.ElleVan;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.network.ModNetworking;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.util.Arrays;

import journeymap.client.JourneymapClient;
import journeymap.client.cartography.ChunkRenderController;
import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;

/**
 * Plays the host's part that a mod loader would: loads the mod, puts the stand-in game into a
 * world, calls the mod's hooks and prints what reached the server and JourneyMap.
 */
public final class ExampleHost {
    private static final Identifier OVERWORLD = new Identifier("minecraft", "overworld");
    private static final Identifier NETHER = new Identifier("minecraft", "the_nether");

    private ExampleHost() {
    }

    public static void main(String[] args) {
        // Loads config/ellevan.properties from the working directory, where a missing file keeps
        // every default. It runs first so the hooks see the loaded values.
        new ElleVan();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(new ResourceKey<>(OVERWORLD));
        mc.level = level;
        mc.player = new LocalPlayer(level, new ChunkPos(0, 0));
        mc.connection = new ClientPacketListener();
        // JourneyMapReady reports ready only while this flag is true.
        JourneymapClient.getInstance().mapping = true;
        ElleVan.onJoin();

        System.out.println("== The player explores: JourneyMap maps chunks, the mod uploads them");
        // Three chunks, x from -1 to 1 at z 2, each with its own colour, e.g. 0x3F7F3F - 1 =
        // 0x3F7F3E for x = -1.
        for (int x = -1; x <= 1; x++) {
            JMChunkCache.INSTANCE.put(snapshot(x, 2, 0x3F7F3F + x), level.registryAccess());
        }
        tick(20);
        printSent(0);

        System.out.println("== The server relays tiles from another player");
        // A current-time timestamp is newer than anything known for chunk 40,-3, so the tile is
        // not dropped as stale. It falls in region 40>>5 = 1, -3>>5 = -1.
        ModNetworking.handleChunkTileUpdate(new ChunkTileUpdatePayload(
                OVERWORLD, 40, -3, System.currentTimeMillis(), compressed(snapshot(40, -3, 0x2040A0))));
        // ElleVanTest expects a tile for another dimension than the player's level to be cached
        // but not rendered. So only the overworld tile should print as rendered, while both print
        // true below.
        ModNetworking.handleChunkTileUpdate(new ChunkTileUpdatePayload(
                NETHER, -20, 7, System.currentTimeMillis(), compressed(snapshot(-20, 7, 0x802020))));
        tick(5);
        // The controller keeps every chunk it drew; the first four of each tile's 256 colours are
        // enough to tell tiles apart.
        for (ChunkRenderController.Rendered r : JourneymapClient.getInstance().getChunkRenderController().rendered()) {
            JMChunkSnapshot s = r.chunkMD().snapshot();
            System.out.printf("rendered chunk %s in region %d,%d of %s, colours %s%n", s.getChunkPos(),
                    r.regionCoord().regionX(), r.regionCoord().regionZ(), r.mapType(),
                    Arrays.toString(Arrays.copyOf(s.colors(), 4)));
        }
        for (ChunkPos pos : new ChunkPos[] {new ChunkPos(40, -3), new ChunkPos(-20, 7)}) {
            System.out.println("JourneyMap's cache holds " + pos + ": " + (JMChunkCache.INSTANCE.getMemOnly(pos) != null));
        }

        System.out.println("== A chunk changes, waits out its debounce, and the player leaves");
        // Chunk 0,2 was uploaded with colour 0x3F7F3F, so a white snapshot is a change that has to
        // wait out its debounce.
        JMChunkCache.INSTANCE.put(snapshot(0, 2, 0xFFFFFF), level.registryAccess());
        int before = mc.connection.sent().size();
        tick(11);
        // With ElleVanTest's timing a change is still unsent after 19 ticks, so it is expected to
        // go out only with the disconnect flush below.
        System.out.println("sent while waiting: " + (mc.connection.sent().size() - before));
        ElleVan.onDisconnect();
        printSent(before);
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ElleVan.onClientTick();
        }
    }

    /**
     * Lists the payloads from index from to the end of the connection's sent list, each cast to a
     * tile update.
     */
    private static void printSent(int from) {
        var sent = Minecraft.getInstance().getConnection().sent();
        for (CustomPacketPayload payload : sent.subList(from, sent.size())) {
            ChunkTileUpdatePayload p = (ChunkTileUpdatePayload) payload;
            System.out.printf("sent %s chunk %d,%d at %d, %d bytes compressed%n",
                    p.dimension(), p.chunkX(), p.chunkZ(), p.timestamp(), p.compressedSnapshot().length);
        }
    }

    /** A chunk whose 16x16 columns all have one colour. */
    private static JMChunkSnapshot snapshot(int chunkX, int chunkZ, int color) {
        // 256 = 16 x 16 columns, one colour each.
        int[] colors = new int[256];
        Arrays.fill(colors, color);
        return new JMChunkSnapshot(new ChunkPos(chunkX, chunkZ), colors);
    }

    /** Encodes and compresses a snapshot as another player's upload is. */
    private static byte[] compressed(JMChunkSnapshot snapshot) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Writes the position and colours as ints, copies the readable bytes out, and releases the
        // buffer before deflating them.
        snapshot.encode(buf);
        byte[] raw = new byte[buf.readableBytes()];
        buf.readBytes(raw);
        buf.release();
        return SnapshotCompression.compress(raw);
    }
}
