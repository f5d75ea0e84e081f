// Plain stand-in for the JourneyMap mod, not its real API: only what this mod calls.
package journeymap.client.model.chunk;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.multiplayer.ClientLevel;

/** A snapshot made ready for rendering. */
public final class SnapshotChunkMD {
    private final JMChunkSnapshot snapshot;

    public SnapshotChunkMD(ClientLevel level, JMChunkSnapshot snapshot, boolean flag) {
        this.snapshot = snapshot;
    }

    public JMChunkSnapshot snapshot() {
        return snapshot;
    }
}
