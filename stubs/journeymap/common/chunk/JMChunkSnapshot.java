// Plain stand-in for the JourneyMap mod, not its real API: only what this mod calls.
package journeymap.common.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;

/** A mapped chunk: its position and the colour of each of its columns. */
public final class JMChunkSnapshot {
    private final ChunkPos chunkPos;
    private final int[] colors;

    public JMChunkSnapshot(ChunkPos chunkPos, int[] colors) {
        this.chunkPos = chunkPos;
        this.colors = colors;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public int[] colors() {
        return colors;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(chunkPos.x());
        buf.writeInt(chunkPos.z());
        buf.writeInt(colors.length);
        for (int color : colors) {
            buf.writeInt(color);
        }
    }

    /** Throws when the bytes run out before the snapshot does. */
    public static JMChunkSnapshot decode(FriendlyByteBuf buf, ClientLevel level) {
        ChunkPos pos = new ChunkPos(buf.readInt(), buf.readInt());
        int[] colors = new int[buf.readInt()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = buf.readInt();
        }
        return new JMChunkSnapshot(pos, colors);
    }
}
