// Plain stand-in for the JourneyMap mod, not its real API: only what this mod calls.
package journeymap.common.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;

/** JourneyMap's in-memory snapshots, one per chunk. */
public final class JMChunkCache {
    public static final JMChunkCache INSTANCE = new JMChunkCache();

    private final Map<ChunkPos, JMChunkSnapshot> snapshots = new ConcurrentHashMap<>();

    private JMChunkCache() {
    }

    public void put(JMChunkSnapshot snapshot, RegistryAccess registryAccess) {
        snapshots.put(snapshot.getChunkPos(), snapshot);
    }

    public JMChunkSnapshot getMemOnly(ChunkPos pos) {
        return snapshots.get(pos);
    }

    /** For the host: a new world starts with nothing mapped. */
    public void clear() {
        snapshots.clear();
    }
}
